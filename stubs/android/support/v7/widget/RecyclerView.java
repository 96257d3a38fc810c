// Stand-in for the support library's RecyclerView (android.support.v7.widget), which no registry
// here serves: a ViewGroup that holds a LayoutManager and tells it when it is attached to or
// detached from a window. It lays out no items.
package android.support.v7.widget;

import android.content.Context;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {
    public static abstract class LayoutManager {
        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }
    }

    public final class Recycler {
    }

    private final Recycler recycler = new Recycler();
    private LayoutManager layout;

    public RecyclerView(Context context) {
        super(context);
    }

    public void setLayoutManager(LayoutManager layout) {
        // A manager set while the view is attached gets no attach call here; the support library
        // notifies it.
        this.layout = layout;
    }

    public LayoutManager getLayoutManager() {
        return layout;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layout != null) {
            layout.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layout != null) {
            layout.onDetachedFromWindow(this, recycler);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
