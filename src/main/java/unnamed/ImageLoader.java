/*
 * A process-wide loader is created lazily from the application context and holds a pool of three
 * worker threads plus a weak map from each ImageView to its latest action. into() shows the
 * placeholder, builds a Request and enqueues an ImageViewAction. enqueue cancels any earlier
 * action for the same view and decodes the bitmap on a worker: asset requests go through
 * AssetRequestHandler, and http and https requests go through ImageDownloader. The result is then
 * posted to the main thread, where the action sets the bitmap or the error image unless it has
 * been cancelled.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.ReferenceQueue;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Loads an image into an ImageView off the main thread:
// ImageLoader.with(context).load(url).placeholder(res).error(res).into(imageView)
public class ImageLoader {

    public enum LoadedFrom { MEMORY, DISK, NETWORK }

    public enum Priority { LOW, NORMAL, HIGH }

    private static ImageLoader singleton;

    final ReferenceQueue<Object> referenceQueue = new ReferenceQueue<Object>();

    private final AssetRequestHandler assetHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * The map is keyed weakly by view, so an ImageView the UI no longer holds can be collected
     * even if its load is still pending.
     */
    private final Map<ImageView, ImageAction<ImageView>> targetActions = new WeakHashMap<ImageView, ImageAction<ImageView>>();

    private ImageLoader(Context context) {
        assetHandler = new AssetRequestHandler(context);
    }

    /**
     * The lock keeps two threads from creating two loaders. Only the first caller's context is
     * used, and only its application context is kept, so the singleton holds no Activity.
     */
    public static ImageLoader with(Context context) {
        synchronized (ImageLoader.class) {
            if (singleton == null) {
                singleton = new ImageLoader(context.getApplicationContext());
            }
        }
        return singleton;
    }

    public RequestCreator load(String path) {
        return new RequestCreator(this, path);
    }

    private void enqueue(final ImageAction<ImageView> action) {
        // When a recycled row view is given a new image, the older load for that view is cancelled
        // so its late bitmap cannot overwrite the new one.
        ImageAction<ImageView> previous = targetActions.put(action.getTarget(), action);
        if (previous != null) {
            previous.cancel();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // An action cancelled before its turn skips the load, and the main-thread check
                // below drops its result.
                final Bitmap bitmap = action.isCancelled() ? null : loadBitmap(action.getRequest());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread because cancel can arrive while the
                        // worker is still decoding.
                        if (action.isCancelled()) {
                            return;
                        }
                        ImageView target = action.getTarget();
                        // The entry is removed only if the map still points to this action; a
                        // newer action for the same view must stay registered so that it can be
                        // cancelled later.
                        if (target != null && targetActions.get(target) == action) {
                            targetActions.remove(target);
                        }
                        if (bitmap != null) {
                            action.complete(bitmap, fromOf(action.getRequest()));
                        } else {
                            action.fail();
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns null for a scheme that is neither asset-handled nor http/https, and for any
     * exception; a null result leads to fail(), which shows the error image.
     */
    private Bitmap loadBitmap(Request request) {
        try {
            if (assetHandler.canHandleRequest(request)) {
                InputStream stream = assetHandler.load(request, 0).getStream();
                try {
                    return BitmapFactory.decodeStream(stream);
                } finally {
                    stream.close();
                }
            }
            String scheme = request.uri.getScheme();
            if ("http".equals(scheme) || "https".equals(scheme)) {
                return ImageDownloader.downloadBitmap(request.uri.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private LoadedFrom fromOf(Request request) {
        // DISK is reported for asset requests and NETWORK for everything else, worked out again
        // from the request rather than taken from the handler's Result.
        return assetHandler.canHandleRequest(request) ? LoadedFrom.DISK : LoadedFrom.NETWORK;
    }

    public static class RequestCreator {
        private final ImageLoader loader;
        private final String path;
        private int placeholderResId;
        private int errorResId;

        RequestCreator(ImageLoader loader, String path) {
            this.loader = loader;
            this.path = path;
        }

        public RequestCreator placeholder(int placeholderResId) {
            this.placeholderResId = placeholderResId;
            return this;
        }

        public RequestCreator error(int errorResId) {
            this.errorResId = errorResId;
            return this;
        }

        public void into(ImageView target) {
            // A value of 0 means no placeholder. The placeholder is set at once, before the
            // asynchronous load, so a recycled view does not keep showing its previous image.
            if (placeholderResId != 0) {
                target.setImageResource(placeholderResId);
            }
            // A null or empty path is parsed as "", because Uri.parse throws on null.
            Request request = new Request(Uri.parse(TextUtils.isEmpty(path) ? "" : path), Priority.NORMAL);
            loader.enqueue(new ImageViewAction(loader, target, request, errorResId, path));
        }
    }

    static class ImageViewAction extends ImageAction<ImageView> {

        ImageViewAction(ImageLoader loader, ImageView target, Request request, int errorResId, String key) {
            super(loader, target, request, 0, 0, errorResId, null, key, null, false);
        }

        @Override
        void complete(Bitmap result, LoadedFrom from) {
            ImageView target = getTarget();
            if (target != null) {
                target.setImageBitmap(result);
            }
            // The complete flag is set even when the view has already been collected.
            complete = true;
        }

        @Override
        void fail() {
            ImageView target = getTarget();
            // With errorResId 0 the view keeps its placeholder after a failure.
            if (target != null && errorResId != 0) {
                target.setImageResource(errorResId);
            }
        }
    }
}
