/*
 * A group header view that inflates the header layout into itself and keeps its title TextView,
 * whose text setTitle sets.
 */
package com.fenvidex.businesscardreader.recycleswipendrag;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvidex.businesscardreader.R;

public class SettingTextView extends LinearLayout {
    TextView sectionTitle;

    public SettingTextView(Context context) {
        super(context);
        inflate(context, R.layout.cust_field_item_ilstview_header, this);
        sectionTitle  = (TextView) findViewById(R.id.titleGroup);

    }
    public void setTitle(String title){
        sectionTitle.setText(title);
    }
    public void setBColor( int color){

    }

}
