/*
 * Pauses Picasso requests tagged with TAG while a RecyclerView is dragged and resumes them when it
 * comes to rest. The static field holds one Picasso built from the application context, shared by
 * every listener. During a fling, resuming is scheduled 500 ms ahead instead of waiting for idle.
 */
package com.alnevex.songspk.listener;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.squareup.picasso.Picasso;

public class PicassoOnScrollListener extends RecyclerView.OnScrollListener {

    public static final Object TAG = new Object();
    private static Picasso picasso = null;
    private Runnable resumeRunnable = null;

    public PicassoOnScrollListener(Context context) {
        if (picasso == null) {
            picasso = Picasso.with(context.getApplicationContext());
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            // Reaching idle first drops the pending fling runnable so it does not resume a second
            // time.
            recyclerView.removeCallbacks(resumeRunnable);
            picasso.resumeTag(TAG);
        } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
            resumeRunnable = new Runnable () {

                @Override
                public void run() {
                    picasso.resumeTag(TAG);
                }
            };
            recyclerView.postDelayed(resumeRunnable, 500);
        } else {
            // Any other state, in practice dragging, pauses the tagged requests.
            picasso.pauseTag(TAG);
        }
    }
}
