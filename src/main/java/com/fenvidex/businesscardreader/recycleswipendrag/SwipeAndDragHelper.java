/*
 * An ItemTouchHelper callback that turns drag and swipe gestures on the list into calls on an
 * ActionCompletionContract. Section headers get no movement. Other rows can be dragged up or down,
 * and can be swiped left unless the contract disables swipe for that position. Long-press drag is
 * off, so a drag begins only when other code starts it on the ItemTouchHelper. While a row is
 * being swiped, onChildDraw fades it and paints a coloured strip with a white delete icon in the
 * space it uncovers; those drawables are created on the first swipe frame.
 */
package com.fenvidex.businesscardreader.recycleswipendrag;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvidex.businesscardreader.R;

public class SwipeAndDragHelper extends ItemTouchHelper.Callback  {

    private ActionCompletionContract contract; // to communicate with our adapter
    Context context;
    Drawable background;
    Drawable xMark;
    int xMarkMargin;
    boolean initiated;
    /**
     * All positions passed through the contract are adapter positions; disableSwipe is asked again
     * each time movement flags are requested for a row.
     */
    public interface ActionCompletionContract {
        void onViewMoved(int oldPosition, int newPosition);
        void onViewSwiped(int position);
        boolean disableSwipe(int position);
    }
    /**
     * Lazy setup called from onChildDraw on the first swipe frame; it needs the context's
     * resources and sets initiated so it runs once per helper.
     */
    private void init() {
        background = new ColorDrawable(context.getResources().getColor(R.color.normalStartColor));
        xMark = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_delete);
        // SRC_ATOP tints only the icon's opaque pixels white and keeps its shape.
        xMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        xMarkMargin = (int) context.getResources().getDimension(R.dimen.ic_clear_margin);
        initiated = true;
    }



    public SwipeAndDragHelper(Context context, ActionCompletionContract contract) {
       this.context=context;
        this.contract = contract;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Returning 0 means a header row can be neither dragged nor swiped.
        if (viewHolder instanceof SectionHeaderViewHolder) return 0;
        int adapterPos=viewHolder.getAdapterPosition();
        // When disableSwipe is true the swipe flags become UP|DOWN instead of LEFT, so no
        // horizontal swipe is accepted for that row.
        int swipeFlags = contract.disableSwipe(adapterPos) ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : ItemTouchHelper.LEFT;
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Returning true reports each step as done, so a long drag arrives as a series of one-step
        // moves, for example 2 to 3 and then 3 to 4.
        contract.onViewMoved(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Only the position is reported; removing the row and updating the data are left to the
        // contract.
        contract.onViewSwiped(viewHolder.getAdapterPosition());
    }
    @Override
    public boolean isItemViewSwipeEnabled() {
        return super.isItemViewSwipeEnabled();
    }
   @Override
   public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        int position=viewHolder.getAdapterPosition();
       // -1 is RecyclerView.NO_POSITION; returning before super skips even the row's translation
       // for this frame.
       if(position==-1)return;

       if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
           // dX is negative for a left swipe. With a width of 1000 and dX of -250, alpha is 0.75,
           // and it reaches 0 at a full-width swipe.
           float alpha = 1.0f-Math.abs(dX)/recyclerView.getWidth();
           viewHolder.itemView.setAlpha(alpha);
           View itemView =viewHolder.itemView;
           int itemPosition = viewHolder.getAdapterPosition();
           if (itemPosition == -1) {
               // holder is no longer bound to an adapter position
               return;
           }

           if (!initiated){
               init();
           }

           // draw background
           background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
           background.draw(canvas);

           // draw x mark
           int itemHeight = itemView.getBottom() - itemView.getTop();
           int intrinsicWidth = xMark.getIntrinsicWidth();
           int intrinsicHeight = xMark.getIntrinsicWidth();

           // The icon is pinned xMarkMargin in from the row's right edge whatever dX is, so the
           // growing strip reveals it.
           int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth ;
           int xMarkRight = itemView.getRight() - xMarkMargin;
           // This centres the icon vertically; a row 150 tall with a 48-pixel icon gives top + 51.
           int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight)/2;
           int xMarkBottom = xMarkTop + intrinsicHeight;
           xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

           xMark.draw(canvas);


       }

       // super applies the dX/dY translation to the row itself; the background and icon above are
       // drawn beneath it.
       super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY,
               actionState, isCurrentlyActive);

   }
}
