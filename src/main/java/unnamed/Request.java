package unnamed;

import android.net.Uri;

// one image to load, as ImageLoader hands it to its actions and request handlers
final class Request {
    final Uri uri;
    final ImageLoader.Priority priority;

    Request(Uri uri, ImageLoader.Priority priority) {
        this.uri = uri;
        this.priority = priority;
    }
}
