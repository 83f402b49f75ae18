/*
 * Holds one pending image load: the request, its memory and network policies, the error fallback,
 * a weakly held target, and cancelled and complete flags. The target is wrapped in an
 * ActionReference registered on the loader's reference queue. When the target is collected, that
 * queue yields the reference together with its action. Subclasses supply complete and fail.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

abstract class ImageAction<T> {
	final ImageLoader picasso;
	final Request request;
	final WeakReference<T> target;
	final boolean noFade;
	final int memoryPolicy;
	final int networkPolicy;
	final int errorResId;
	final Drawable errorDrawable;
	final String key;
	final Object tag;

	boolean cancelled;
	boolean complete;

	ImageAction(ImageLoader picasso, T target, Request data, int memoryPolicy,
			int networkPolicy, int errorResId, Drawable errorDrawable,
			String key, Object tag, boolean noFade) {
		this.picasso = picasso;
		this.request = data;
		// A null target is left null rather than wrapped, so getTarget returns null both for no
		// target and for a collected one.
		this.target = target == null ? null : new ActionReference<T>(this,
				target, picasso.referenceQueue);
		this.memoryPolicy = memoryPolicy;
		this.networkPolicy = networkPolicy;
		this.noFade = noFade;
		this.errorResId = errorResId;
		this.errorDrawable = errorDrawable;
		this.key = key;
		// Without a caller tag the action uses itself as its tag, so getTag never returns null.
		this.tag = (tag != null ? tag : this);
	}

	abstract void complete(Bitmap result, ImageLoader.LoadedFrom from);

	abstract void fail();

	void cancel() {
		cancelled = true;
	}

	Request getRequest() {
		return request;
	}

	T getTarget() {
		return target == null ? null : target.get();
	}

	String getKey() {
		return key;
	}

	boolean isCancelled() {
		return cancelled;
	}

	boolean isComplete() {
		return complete;
	}

	int getMemoryPolicy() {
		return memoryPolicy;
	}

	int getNetworkPolicy() {
		return networkPolicy;
	}

	ImageLoader getPicasso() {
		return picasso;
	}

	ImageLoader.Priority getPriority() {
		return request.priority;
	}

	Object getTag() {
		return tag;
	}

	/**
	 * Lets whoever polls the reference queue get from a collected target back to the action that
	 * owned it.
	 */
	static class ActionReference<M> extends WeakReference<M> {
		final ImageAction action;

		public ActionReference(ImageAction action, M referent,
				ReferenceQueue<? super M> q) {
			super(referent, q);
			this.action = action;
		}
	}
}
