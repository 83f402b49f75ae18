// Stand-in for the Android support library's Fragment: hands on to the framework's android.app.Fragment.
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
