/*
 * A RecyclerView that drops its adapter when it is removed from its window, so a detached list no
 * longer keeps the adapter or its item views attached.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true as the second argument makes swapAdapter remove and recycle the views
        // already shown before the null adapter takes over.
        swapAdapter(null, true);
    }
}
