/*
 * An abstract CursorAdapter base that only passes the context, cursor and flags to CursorAdapter;
 * subclasses supply the row views.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;

public abstract class BaseCursorAdapter extends CursorAdapter {

    public BaseCursorAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }
}
