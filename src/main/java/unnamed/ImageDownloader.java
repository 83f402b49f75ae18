/*
 * Fetches an image over HTTP with the Apache client and decodes it to a Bitmap. Any failure along
 * the way returns null.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageDownloader {
	public static final Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
	public static Bitmap downloadBitmap(String imageUrl) {
		Bitmap bm = null;
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			// A malformed URL or a URI syntax error goes to the catch block and yields null.
			URL aURL = new URL(imageUrl);
			URI uri = aURL.toURI();
			HttpGet request = new HttpGet(uri);
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			// The whole response body is buffered before it is decoded.
			BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);
			InputStream in = bufferedEntity.getContent();
			// decodeStream returns null when the bytes are not an image it can decode, so callers
			// must handle null here as well.
			bm = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on success and on failure, so the client created for each call is always shut
			// down.
			client.getConnectionManager().shutdown();
		}
		return bm;
	}

}
