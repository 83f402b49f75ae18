// Stand-in for the Android support library's SearchView: hands on to the framework's android.widget.SearchView.
package android.support.v7.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

public class SearchView extends android.widget.SearchView {

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The query field carries the support library's merged id, as in the library's own layout.
        findViewById(Resources.getSystem().getIdentifier("search_src_text", "id", "android"))
                .setId(com.gartevo.player3.R.id.search_src_text);
    }
}
