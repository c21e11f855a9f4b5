/*
 * A RecyclerView that gives up its adapter when it is detached from a window, so a list that
 * leaves the screen holds no adapter; in every other way it behaves as the base class.
 */
package com.mivorio.dev665279.app798772;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the base detach; passing true to swapAdapter removes and recycles the views
        // that are still attached instead of keeping them for the next adapter.
        swapAdapter(null, true);
    }
}
