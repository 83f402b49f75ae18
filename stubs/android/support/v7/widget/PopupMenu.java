// Stand-in for the Android support library's PopupMenu: hands on to the framework's android.widget.PopupMenu.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class PopupMenu extends android.widget.PopupMenu {

    public PopupMenu(Context context, View anchor) {
        super(context, anchor);
    }

    /**
     * Menu item click listener of this library (callers import it by this name).
     */
    public interface OnMenuItemClickListener extends android.widget.PopupMenu.OnMenuItemClickListener {
    }
}
