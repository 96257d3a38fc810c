// Stand-in for the support library's GridLayoutManager (android.support.v7.widget), which no
// registry here serves: it keeps the span count, set through setSpanCount as the real one does.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        // This accepts values below 1, which the support library rejects.
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }
}
