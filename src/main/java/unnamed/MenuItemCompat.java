/*
 * Wraps a caller's expand/collapse listener in the platform MenuItem listener and passes each
 * callback, with its boolean result, through unchanged.
 */
package unnamed;

import android.view.MenuItem;

public class MenuItemCompat {

    public static void setOnActionExpandListener(MenuItem item, final OnActionExpandListener listener) {
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return listener.onMenuItemActionExpand(menuItem);
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                return listener.onMenuItemActionCollapse(menuItem);
            }
        });
    }

    /**
     * Each returned boolean goes straight back to the menu item, which expands or collapses only
     * when it is true.
     */
    public interface OnActionExpandListener {
        boolean onMenuItemActionExpand(MenuItem item);

        boolean onMenuItemActionCollapse(MenuItem item);
    }
}
