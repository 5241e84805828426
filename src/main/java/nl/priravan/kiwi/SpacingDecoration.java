/*
 * Adds a fixed gap of the given size below each list item except the last, and finds the last item
 * from the adapter's item count.
 */
package nl.priravan.kiwi;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public SpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    // Adds bottom spacing to every item except the last one
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int sizeOfAdapter = parent.getAdapter().getItemCount();
        int position = parent.getChildAdapterPosition(view);
        // With three items, positions 0 and 1 get the gap and position 2 gets none. The other
        // sides of outRect stay unchanged.
        if (position != sizeOfAdapter - 1) {
            outRect.bottom = spacing;
        }
    }
}
