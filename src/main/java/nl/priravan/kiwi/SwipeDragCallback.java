/*
 * Connects a list's ItemTouchHelper to an ItemTouchListener: it allows vertical dragging started
 * by a long press, and passes each move and swipe to the listener as adapter positions.
 */
package nl.priravan.kiwi;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class SwipeDragCallback extends ItemTouchHelper.Callback {

    private final ItemTouchListener listener;

    public SwipeDragCallback(ItemTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Swipe flags are 0, so no swipe gestures are accepted; onSwiped is never reached by a
        // user swipe here.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        listener.onItemSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning true tells the helper the move happened, so it keeps dragging from the target
        // position; the listener must move the item in its adapter for that to hold.
        listener.onItemMove(viewHolder.getAdapterPosition(),target.getAdapterPosition());
        return true;
    }
}
