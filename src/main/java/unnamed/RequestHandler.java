/*
 * An abstract image source: canHandleRequest decides whether a handler serves a given Request, and
 * load returns a Result that pairs an InputStream with where the data came from.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

// a source of images that ImageLoader can read a Request from
abstract class RequestHandler {

    public static final class Result {
        private final InputStream stream;
        private final ImageLoader.LoadedFrom loadedFrom;

        public Result(InputStream stream, ImageLoader.LoadedFrom loadedFrom) {
            this.stream = stream;
            this.loadedFrom = loadedFrom;
        }

        /**
         * The caller owns this stream; ImageLoader closes it in a finally block after decoding.
         */
        public InputStream getStream() {
            return stream;
        }

        public ImageLoader.LoadedFrom getLoadedFrom() {
            return loadedFrom;
        }
    }

    public abstract boolean canHandleRequest(Request data);

    public abstract Result load(Request request, int networkPolicy) throws IOException;
}
