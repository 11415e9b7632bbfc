/*
 * Holds the title TextView of a section header row, found by id once; SwipeAndDragHelper gives
 * these holders no drag or swipe.
 */
package com.fenvidex.businesscardreader.recycleswipendrag;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvidex.businesscardreader.R;

public class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
    TextView sectionTitle;

    public SectionHeaderViewHolder(View view) {
        super(view);
        sectionTitle  = (TextView) view.findViewById(R.id.titleGroup);
    }

}
