/*
 * Base for the app's fragments. onCreateView first restores a saved Bundle if there is one, then
 * inflates the subclass's layout without attaching it to the container, and finally passes the
 * root view to initViews.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {

	protected Activity activity;

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		}
		View rootView = inflater.inflate(getLayoutId(), container, false);
		initViews(rootView);

		return rootView;
	}

	@Override public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Kept for subclasses' initViews to use, since onAttach runs before onCreateView.
		this.activity = activity;
	}

	protected void restoreState(Bundle saved){

	}

	protected abstract int getLayoutId();

	protected abstract void initViews(View view);

	
}
