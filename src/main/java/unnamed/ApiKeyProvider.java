package unnamed;

import android.content.Context;

public class ApiKeyProvider {

    // one key for every caller: the one kept in the settings
    public static String loadApiKey(Context context) {
        return new AppSettings(context).getYoutubeApiKey();
    }
}
