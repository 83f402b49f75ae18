/*
 * Serves image requests whose URI points into the app's bundled assets. canHandleRequest accepts a
 * file URI whose first path segment is android_asset, and load opens that asset as a stream,
 * reported as loaded from disk.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

class AssetRequestHandler extends RequestHandler {
	private static final int ASSET_PREFIX_LENGTH = "file:///android_asset/".length();

	private final AssetManager assets;

	public AssetRequestHandler(Context context) {
		assets = context.getAssets();
	}

	@Override
	public boolean canHandleRequest(Request data) {
		Uri uri = data.uri;
		return ("file".equals(uri.getScheme())
				&& !uri.getPathSegments().isEmpty() && "android_asset"
					.equals(uri.getPathSegments().get(0)));
	}

	@Override
	public Result load(Request request, int networkPolicy) throws IOException {
		InputStream is = assets.open(getAssetPath(request));
		return new Result(is, ImageLoader.LoadedFrom.DISK);
	}

	static String getAssetPath(Request request) {
		return request.uri.toString().substring(ASSET_PREFIX_LENGTH);
	}
}
