/*
 * Holds the views of one field row: a title, an editable text box, a tappable value label and an
 * icon button. The text listener is attached once here and stays with the holder as it is
 * recycled; RowEditListAdapter gives it a new position key on each bind.
 */
package com.fenvidex.businesscardreader.recycleswipendrag;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvidex.businesscardreader.R;

public class RowEditViewHolder extends RecyclerView.ViewHolder {

    public RowEditListAdapter.MyCustomEditTextListener myCustomEditTextListener;
    EditText itemEdit;
    TextView itemNameTitle;
    TextView itemTV;
    Button itemNameBtn;

    public RowEditViewHolder(View itemView, RowEditListAdapter.MyCustomEditTextListener myCustomEditTextListener) {
        super(itemView);
        this.myCustomEditTextListener = myCustomEditTextListener;

        itemNameTitle = (TextView) itemView.findViewById(R.id.itemNameTitle);
        itemTV = (TextView) itemView.findViewById(R.id.itemTV);
        itemEdit = (EditText) itemView.findViewById(R.id.itemEdit);
        itemNameBtn = (Button) itemView.findViewById(R.id.itemNameBtn);

        itemEdit.addTextChangedListener(myCustomEditTextListener);
    }
}
