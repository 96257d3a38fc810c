package com.brarevio.vf7myapp;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager which can calculate the span count for a predefined or optimal column width
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * RecyclerView holding the ListItems this GridLayoutManager is responsible for.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * The previously requested span count
     */
    protected int spanCount;

    protected final class SpanCountListener
            implements
            ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        //region OnGlobalLayoutListener implementation
        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // The listener removes itself first so the span is computed only once;
            // removeGlobalOnLayoutListener is the only variant before API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            //the view has been laid out now, so the span count can be computed from its width
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
        //endregion
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Compute the span count of the implicit GridLayoutManager. The given default span count is returned if the
     * RecyclerView is not available or not laid out yet (a layout listener recomputes it later in that case).
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) return defaultSpanCount;
        // A width of 0 means the view has not been laid out yet. The default is used for now, and
        // the listener recomputes once the view is laid out.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return defaultSpanCount;
        }
        Context context = recyclerView.getContext();

        if (DisplayUtils.isLargeScreen(context)) {
            final int screenWidth = DisplayUtils.getScreenWidth(context);
            // This searches from defaultSpanCount up to defaultSpanCount + 8 for the column count
            // whose item width is closest to screenWidth / defaultSpanCount. Example: a width of
            // 1200, a screen of 800 and a default of 2 give a target of 400. With 2 columns the
            // error is 200, with 3 it is 0 and with 4 it is 100, so the search stops there and
            // returns 3.
            int minError = Integer.MAX_VALUE, error = Integer.MAX_VALUE, bestcols = defaultSpanCount;
            // try from defaultSpanCount up to defaultSpanCount + 8 columns, stopping once the fit gets worse
            for (int i = 0; i < 9; i++) {
                int cols = i + defaultSpanCount;
                int itemwidth = recyclerView.getWidth() / cols;
                error = Math.abs(itemwidth - screenWidth / defaultSpanCount);
                if (error < minError) {
                    minError = error;
                    bestcols = cols;
                } else if (error > minError)
                    break;
            }
            return bestcols;
        } else {
            return defaultSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // The reference is weak so this manager does not keep a detached RecyclerView alive;
        // onDetachedFromWindow clears it.
        recyclerViewRef = new WeakReference<>(recyclerView);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The last requested count is remembered as the default for later recomputations.
        this.spanCount = spanCount;
    }
}
