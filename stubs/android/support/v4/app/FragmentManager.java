// Stand-in for the Android support library's FragmentManager: wraps the activity's framework FragmentManager.
package android.support.v4.app;

public class FragmentManager {
    final android.app.FragmentManager fragmentManager;

    public FragmentManager(android.app.FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }
}
