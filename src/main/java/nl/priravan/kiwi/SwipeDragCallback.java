package nl.priravan.kiwi;

import android.support.v7.widget.RecyclerView;

public class SwipeDragCallback extends android.support.v7.widget.a.a_2.a_3 {

    private final ItemTouchListener listener;

    public SwipeDragCallback(ItemTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public int a(RecyclerView recyclerView, RecyclerView.w viewHolder) {
        return b(3, 0);
    }

    @Override
    public void a(RecyclerView.w viewHolder, int i) {
        listener.onItemSwiped(viewHolder.e());
    }

    @Override
    public boolean a() {
        return true;
    }

    @Override
    public boolean b(RecyclerView recyclerView, RecyclerView.w viewHolder, RecyclerView.w target) {
        listener.onItemMove(viewHolder.e(),target.e());
        return true;
    }
}
