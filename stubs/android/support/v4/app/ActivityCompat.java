// Stand-in for the Android support library's ActivityCompat: hands on to Activity.requestPermissions.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Always the framework call. Below API 23 the library reports results itself.
        activity.requestPermissions(permissions, requestCode);
    }
}
