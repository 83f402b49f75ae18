/*
 * A thread that runs doWork once on itself and then, unless it was cancelled or given a null
 * context, posts onFinished to the main thread. cancel() sets a flag that is checked before
 * doWork, before posting and again on the main thread, and it interrupts the thread so that
 * blocking calls inside doWork can end early.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

// LoadTask for a Service: onFinished() is posted to the main looper instead of an Activity's UI thread
public abstract class WorkerThread extends Thread {

    private Context context;
    private boolean cancelled = false;

    public WorkerThread(Context context) {
        super();
        this.context = context;
        cancelled = false;
    }

    @Override
    public void run() {
        // Thread.run does nothing here because no Runnable was passed to the constructor.
        super.run();
        if (!cancelled) {
            doWork();
        }

        if (!cancelled && context != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because cancel() can come after the post but before the main
                    // thread runs it.
                    if (!cancelled) {
                        onFinished();
                    }
                }
            });
        }
    }

    /**
     * Does nothing by default; override it to use the result on the main thread.
     */
    protected void onFinished() {
    }

    public void cancel() {
        cancelled = true;
        this.interrupt();
    }

    protected abstract void doWork();
}
