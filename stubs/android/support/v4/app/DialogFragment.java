// Stand-in for the Android support library's DialogFragment: hands on to the framework's android.app.DialogFragment.
package android.support.v4.app;

public class DialogFragment extends android.app.DialogFragment {

    public void show(FragmentManager manager, String tag) {
        show(manager.fragmentManager, tag);
    }
}
