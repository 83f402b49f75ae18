/*
 * Thin wrappers that call Context.getColor and Context.checkSelfPermission directly; both of those
 * Context methods exist only from API 23 on.
 */
package unnamed;

import android.content.Context;

public class ColorCompat {

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
