/*
 * Posts one ongoing notification for a video and, when tapped, opens the floating webview
 * activity. All posts and cancel share one fixed id, so each post overwrites the previous one.
 * show fetches the thumbnail on its own thread, with the launcher icon as fallback. It then
 * chooses the custom RemoteViews layout on Jelly Bean or newer, or the standard layout plus an
 * icon-only close action before that. The close control just broadcasts a custom action string.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.gartevo.player3.MainActivityFloatingWebview;
import com.gartevo.player3.R;
import com.gartevo.player3.object.VideoObject;

public class NotificationHelperWebview {
	private Context context;
	private NotificationManager notificationManager;
	/**
	 * This id is the same one NotificationHelper uses, so in one app a post from either helper
	 * overwrites the other's.
	 */
	private static int NOTIFICATION_ID = 1;
	/**
	 * show sets this to true; this class never sets it back.
	 */
	public static boolean running = false;
	private Bitmap defaultIcon;

	public NotificationHelperWebview(Context context) {
		// Holding the application context avoids keeping the calling activity or service alive.
		this.context = context.getApplicationContext();
		notificationManager = (NotificationManager) this.context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		defaultIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_launcher);

	}

	public void show(final VideoObject video, final boolean isError) {
		running = true;
		// Downloading the thumbnail is network work, which Android does not allow on the main
		// thread. The download and the notify therefore run on a separate thread, and show returns
		// at once.
		new Thread(new Runnable() {
			@Override
			public void run() {

				Bitmap icon = ImageDownloader.downloadBitmap(video.getThumbnailUrl());
				// A failed or null download falls back to the bundled launcher icon.
				if (icon == null) {
					icon = BitmapFactory.decodeResource(
							context.getResources(), R.drawable.ic_launcher);
				}
				// From Jelly Bean on, the custom layout is used; earlier versions get the standard
				// layout and an action button.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					showRemoteNotification(video, icon, isError);
				} else {
					showNotification(video, icon, isError);

				}
			}
		}).start();

	}

	public void showNotification(VideoObject video, Bitmap icon, boolean isError) {
		String videoTitle;
		if (isError) {
			videoTitle = context.getResources().getString(R.string.oops_message);
		} else {
			videoTitle = video.getTitle();
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context).setSmallIcon(R.drawable.ic_24px).setTicker(videoTitle)
				.setContentTitle(videoTitle).setLargeIcon(icon)
				.setPriority(Notification.PRIORITY_MAX);
		Intent notificationIntent = new Intent(context,
				MainActivityFloatingWebview.class);

		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Code 100 plus FLAG_UPDATE_CURRENT updates one shared PendingIntent on every post rather
		// than creating more.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 100,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.addAction(
				R.drawable.abc_ic_clear_mtrl_alpha,
				"",
				PendingIntent.getBroadcast(context, 1, new Intent(
						"action.it.com.notification.close"),
						PendingIntent.FLAG_UPDATE_CURRENT));
		builder.setContentIntent(contentIntent);
		Notification notification = builder.build();
		// Adds the ongoing flag on top of whatever the builder set, which stops the user from
		// dismissing it by swipe.
		notification.flags = notification.flags
				| Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(NOTIFICATION_ID, notification);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void showRemoteNotification(VideoObject video, Bitmap icon,
			boolean isError) {

		String videoTitle = "";
		if (isError) {
			videoTitle = context.getResources().getString(R.string.oops_message);
		} else {
			videoTitle = video.getTitle();
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context).setSmallIcon(R.drawable.ic_24px).setTicker(videoTitle)
				.setLargeIcon(icon).setContentTitle(videoTitle)
				.setAutoCancel(false).setPriority(Notification.PRIORITY_MAX);

		Intent notificationIntent = new Intent(context,
				MainActivityFloatingWebview.class);

		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 100,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent closeNotification = new Intent("action.it.com.notification.close");

		PendingIntent pendingCloseNotification = PendingIntent.getBroadcast(
				context, 1, closeNotification,
				PendingIntent.FLAG_UPDATE_CURRENT);
		RemoteViews remoteView = new RemoteViews(context.getPackageName(),
				R.layout.notification);

		// If no bitmap is given, imageView1 keeps the image from the layout.
		if (icon != null) {
			remoteView.setImageViewBitmap(R.id.imageView1, icon);
		}
		remoteView.setTextViewText(R.id.tvTitle, videoTitle);
		remoteView.setOnClickPendingIntent(R.id.btnClose,
				pendingCloseNotification);

		builder.setContentIntent(contentIntent);
		Notification notification = builder.build();
		// Set after build, so the custom layout becomes the collapsed view. The builder's fields
		// still supply the ticker text.
		notification.contentView = remoteView;
		notification.flags = notification.flags
				| Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(NOTIFICATION_ID, notification);
	}

	public void cancel() {
		notificationManager.cancel(NOTIFICATION_ID);

	}
}
