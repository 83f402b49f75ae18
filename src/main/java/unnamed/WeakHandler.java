/*
 * Handler that holds its referent only weakly; getReference returns null once the referent is
 * collected.
 */
package unnamed;

import android.os.Handler;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {
	private WeakReference<T> reference;

	public WeakHandler(T referent) {
		this.reference = new WeakReference<T>(referent);
	}

	public T getReference() {
		return reference.get();
	}
}
