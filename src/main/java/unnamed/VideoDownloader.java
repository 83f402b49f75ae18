/*
 * Caches one video at a time to external storage on a single background thread. startDownload
 * records the current video and starts the thread only while it is still new. run keeps calling
 * downloadVideo while downloading is set, and each branch of downloadVideo clears that flag, so
 * the loop ends after one attempt unless the flag is set again. downloadFile streams the URL to a
 * file named after the video id and broadcasts percent progress. It stops and deletes the partial
 * file if downloading is cleared or currentVideo changes. On success the repository is updated and
 * the local path is broadcast.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.gartevo.player3.object.VideoObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class VideoDownloader extends Thread {

	/**
	 * A Thread can be started only once, so run clears this at the end and the next getInstance
	 * builds a fresh downloader.
	 */
	private static volatile VideoDownloader instance;
	private Context context;
	private VideoRepository database;
	private volatile boolean downloading = false;
	private volatile VideoObject currentVideo;
	public String localPath = "";
	AppSettings settings;

	public VideoDownloader(Context context) {
		this.context = context;
		database = new VideoRepository(this.context);
		settings = new AppSettings(this.context);

	}

	public static synchronized VideoDownloader getInstance(Context context) {
		if (instance == null) {
			instance = new VideoDownloader(context);
		}

		return instance;
	}

	@Override
	public void run() {
		super.run();
		while (downloading && currentVideo != null) {
			downloadVideo(currentVideo);
		}
		instance = null;
	}

	private void downloadVideo(VideoObject video) {
		// When both source URLs are empty there is nothing to fetch. Clearing the flag ends the
		// run loop.
		if (video.getSourceUrl().equals("") && video.getAlternateSourceUrl().equals("")) {
			downloading = false;
		} else {
			String sourceUrl = AppUtils.getStreamUrl(video);
			if (downloadFile(video, sourceUrl)) {
				video.setCacheStatus(1);
				// Saves the path that downloadFile filled in, together with the new cache status,
				// before the repository update and the success broadcast.
				video.setLocalPath(localPath);
				database.updateCache(video);
				Intent intent = new Intent("action.it.com.download.video.success");
				intent.putExtra("youtubeId", video.getYoutubeId());
				intent.putExtra("urlLocal", localPath);
				context.sendBroadcast(intent);
				downloading = false;
				Intent returnMessage = new Intent("action.it.com.show.message");
				returnMessage.putExtra("show", "Cached");
				returnMessage.putExtra("name", video.getTitle());
				context.sendBroadcast(returnMessage);
			} else {
				downloading = false;
			}
		}
	}

	private boolean downloadFile(VideoObject video, String streamUrl) {
		// Reset first, so a failure before the file is named leaves the path empty for the cleanup
		// and for callers.
		localPath = "";
		try {
			// Checked before connecting, so an attempt for a video that is no longer current never
			// opens a connection.
			if (downloading && video.getYoutubeId().equals(currentVideo.getYoutubeId())) {
				int count;
				AppUtils.createAppFolder();

				URL url = new URL(streamUrl);
				URLConnection connection = url.openConnection();
				connection.connect();
				int contentLength = connection.getContentLength();
				InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);
				String saveFileName = video.getYoutubeId();

				File videoFile = new File(
						Environment.getExternalStorageDirectory().getPath()
								+ "/PlayCacher/" + saveFileName + ".mp4");
				localPath = videoFile.getAbsolutePath();
				OutputStream output = new FileOutputStream(
						videoFile.getAbsolutePath());
				byte data[] = new byte[1024];
				long total = 0;
				int percent = 1;
				// Each chunk re-checks the flag and the current video id. Either change deletes
				// the partial file and returns false.
				while ((count = input.read(data)) != -1) {
					// stop when caching was cancelled or another video was selected
					if (downloading && video.getYoutubeId().equals(currentVideo.getYoutubeId())) {
						total += count;
						// Multiplying before dividing keeps whole percents: with contentLength
						// 2000000 and total 500000, 100 * 500000 / 2000000 gives 25.
						int progress = (int) (100L * total / contentLength);

						// percent is the next threshold and rises by one per broadcast, so at most
						// one progress broadcast is sent per chunk read.
						if (progress >= percent) {
							percent++;
							Intent intent = new Intent(
									"action.it.com.update.seekbar");
							intent.putExtra("percen", progress);
							context.sendBroadcast(intent);
						}
						output.write(data, 0, count);
					} else {
						AppUtils.deleteFile(localPath);
						output.flush();
						output.close();
						input.close();
						return false;
					}
				}

				output.flush();
				output.close();
				input.close();
				return true;
			} else {
				return false;
			}

		} catch (Exception ex) {
			// Any failure deletes whatever file localPath names at that moment and reports false.
			AppUtils.deleteFile(localPath);
			ex.printStackTrace();
			return false;

		}
	}

	public void setDownloading(boolean status) {
		downloading = status;
	}

	public void startDownload(VideoObject video) {
		currentVideo = video;
		downloading = true;
		// Only a new thread is started. If the thread is already running, the call just swaps
		// currentVideo and sets the flag, and the loop in downloadFile sees the id change.
		if (instance.getState() == Thread.State.NEW) {
			Intent intent = new Intent("action.it.com.show.message");
			intent.putExtra("show", "Start caching");
			intent.putExtra("name", video.getTitle());
			context.sendBroadcast(intent);
			instance.start();
		}
	}

}
