// Stand-in for the Android support library's PagerAdapter: hands on to the framework's internal PagerAdapter.
package android.support.v4.view;

public abstract class PagerAdapter extends com.android.internal.widget.PagerAdapter {
}
