package com.drabenor.checkout.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its listener when a scroll begins and once it has stopped.
 */
public class EnhancedScrollView extends ScrollView {

    /**
     * Listener for the start and the end of a scroll.
     */
    public interface OnScrollListener {
        void onStartScroll();

        void onEndScroll();
    }

    /** A scroll has stopped when it has not moved for this long. */
    private static final long SCROLL_END_DELAY_MS = 100;

    private OnScrollListener onScrollListener;

    /**
     * True from the first scroll change until endScroll runs, so onStartScroll fires once per
     * scroll.
     */
    private boolean scrolling = false;

    private final Runnable endScroll = new Runnable() {
        @Override
        public void run() {
            // Cleared before the listener is called, so a scroll begun from onEndScroll reports a
            // new start.
            scrolling = false;
            if (onScrollListener != null) {
                onScrollListener.onEndScroll();
            }
        }
    };

    public EnhancedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (!scrolling) {
            scrolling = true;
            if (onScrollListener != null) {
                onScrollListener.onStartScroll();
            }
        }
        // Each move drops the pending end and posts it again. onEndScroll therefore fires 100 ms
        // after the last move, not the first.
        removeCallbacks(endScroll);
        postDelayed(endScroll, SCROLL_END_DELAY_MS);
    }
}
