package com.daimajia.swipe.a;

import android.support.v7.widget.RecyclerView;

/**
 * Stand-in for the swipe library's RecyclerView adapter base (the library is not served here):
 * an adapter whose items are SwipeLayouts, each naming its SwipeLayout's id through b(position).
 */
public abstract class a_2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public abstract int b(int position);
}
