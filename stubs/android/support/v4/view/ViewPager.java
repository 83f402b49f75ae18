// Stand-in for the Android support library's ViewPager: hands on to the framework's internal ViewPager.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

public class ViewPager extends com.android.internal.widget.ViewPager {

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Page change listener under its short library name: b(int) = page selected, a(int, float, int) = page
     * scrolled, a(int) = scroll state changed. It is also an OnPageChangeListener, so it can be handed to
     * setOnPageChangeListener.
     */
    public interface e extends OnPageChangeListener {
        void b(int position);

        void a(int position, float positionOffset, int positionOffsetPixels);

        void a(int state);

        @Override
        default void onPageSelected(int position) {
            b(position);
        }

        @Override
        default void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            a(position, positionOffset, positionOffsetPixels);
        }

        @Override
        default void onPageScrollStateChanged(int state) {
            a(state);
        }
    }
}
