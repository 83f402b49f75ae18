/*
 * A thread that runs doInBackground and then posts onPostExecute to the activity's UI thread.
 * cancel sets a volatile flag that is checked before each step.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

public abstract class LoadTask extends Thread {

	private Context context;
	private volatile boolean cancelled = false;

	public LoadTask(Activity context) {
		super();
		this.context = context;
		cancelled = false;
	}

	@Override
	public void run() {
		super.run();
		if (!cancelled){
			doInBackground();
		}

		if (!cancelled && context != null) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Checked again because cancel may happen after the post but before the UI
					// thread runs it.
					if (!cancelled) {
						onPostExecute();
					}
				}
			});
		}
	}

	protected void onPostExecute() {
	}

	public void cancel() {
		cancelled = true;
		this.interrupt();
	}

	protected abstract void doInBackground();
}
