package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.gartevo.player3.R;

import java.net.URLEncoder;

import org.json.JSONArray;

/**
 * Cursor adapter that fills search suggestions from the suggestion service. Each row holds an
 * "_id" and a "name" column.
 */
public class SuggestionAdapter extends BaseCursorAdapter {

    private Context context;
    private AppSettings settings;

    public SuggestionAdapter(Context context) {
        super(context, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        this.context = context;
        this.settings = new AppSettings(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (cursor != null){
            String name = cursor.getString(cursor.getColumnIndex("name"));

            ((TextView)view.findViewById(R.id.tvSuggestion)).setText(name);
        }

    }

    @SuppressLint("InflateParams")
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.item_menu_windows, null);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // Runs off the main thread, so the network fetch below is allowed here. An empty
        // constraint returns null and no request is made.
        return TextUtils.isEmpty(constraint) ? null : querySuggestions(this.context, constraint.toString());
    }

    private Cursor querySuggestions(Context context, String query){
        // CursorAdapter requires an "_id" column; the row index is used as its value.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "name"});
        String json;

        String q = null;
        try {
            // The query is encoded as UTF-8 so spaces and symbols survive in the URL.
            q = URLEncoder.encode(query, "UTF-8");
            String format = "http://suggestqueries.google.com/complete/search?hl=en&ds=yt&client=youtube&hjson=t&cp=1&q=%s&key=%s&format=5&alt=json";
            String url = String.format(format, q, this.settings.getYoutubeApiKey());

            json = HttpUtils.fetchText(url);

            // The response is a JSON array whose element 1 is an array of entries. The first
            // string of each entry is the suggestion, HTML-decoded before display.
            JSONArray resultArray = new JSONArray(json);
            JSONArray arrJson = resultArray.getJSONArray(1);

            for (int i = 0; i < arrJson.length(); i++) {
                JSONArray arr = arrJson.getJSONArray(i);

                cursor.addRow(new String[]{i+"", Html.fromHtml(arr.getString(0)).toString()});
            }
        }catch (Exception e) {
            // Any failure returns the cursor with the rows added so far, possibly none, and never
            // null.
            e.printStackTrace();
        }

        return cursor;
    }
}
