// Stand-in for the Android support library's RecyclerView: hands on to the framework's internal RecyclerView
// (Adapter and LayoutManager are its nested types).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class RecyclerView extends com.android.internal.widget.RecyclerView {

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * View holder of this library (callers import it by this name).
     */
    public abstract static class ViewHolder extends com.android.internal.widget.RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Scroll listener whose callback takes this RecyclerView type.
     */
    public abstract static class OnScrollListener extends com.android.internal.widget.RecyclerView.OnScrollListener {

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }

        /**
         * Only onScrolled is bridged. The library also calls onScrollStateChanged with its own
         * RecyclerView.
         */
        @Override
        public final void onScrolled(com.android.internal.widget.RecyclerView recyclerView, int dx, int dy) {
            onScrolled((RecyclerView) recyclerView, dx, dy);
        }
    }
}
