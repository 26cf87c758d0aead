/*
 * Downloads an installer package in the background and shows its progress in a notification.
 * onStartCommand reads the app name and URL from the intent extras, posts an ongoing notification
 * and starts DownRunnable on a new thread. The thread writes the file under the app's external
 * files directory and sends progress, success or failure messages to the main-looper handler. The
 * handler updates the shared RemoteViews and re-posts the notification. On success it opens the
 * installer and stops the service; on failure it marks the notification failed and stops.
 */
package com.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.RemoteViews;

import com.raltenex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 新版本下载服务：下载 Key_Down_Url 指向的安装包，通知栏显示进度，下载完成后提示安装。
 */
public class UpDateService extends Service {
	private static final int NOTIFICATION_ID = 0x1f0;
	private static final String CHANNEL_ID = "update";
	private static final int DOWN_PROGRESS = 1;
	private static final int DOWN_OK = 2;
	private static final int DOWN_ERROR = 3;

	private String appName;
	private String downUrl;
	private File updateFile;
	private NotificationManager notificationManager;
	private Notification.Builder builder;
	private RemoteViews contentView;
	/**
	 * While this is true, later start commands are ignored, so a second request does not start a
	 * second download into the same file.
	 */
	private boolean downing = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (downing) {
			// START_NOT_STICKY means the system does not restart the service with a null intent
			// after killing it, so the extras below come only from a real start.
			return START_NOT_STICKY;
		}
		appName = intent.getStringExtra("Key_App_Name");
		downUrl = intent.getStringExtra("Key_Down_Url");
		downing = true;
		createNotification();
		// The file is named after the URL's last path segment, so ".../app-2.apk" becomes
		// "app-2.apk"; an existing file of that name is overwritten, since the stream below opens
		// without append.
		updateFile = new File(getExternalFilesDir(null), Uri.parse(downUrl).getLastPathSegment());
		new Thread(new DownRunnable()).start();
		return START_NOT_STICKY;
	}

	// 通知栏：应用图标、标题、百分比和进度条
	private void createNotification() {
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist from API 26, and the channel must be created before a
		// builder that names it.
		if (Build.VERSION.SDK_INT >= 26) {
			notificationManager.createNotificationChannel(new NotificationChannel(
					CHANNEL_ID, appName, NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		contentView = new RemoteViews(getPackageName(), R.layout.notification_item);
		contentView.setImageViewResource(R.id.notificationImage, R.drawable.ic_launcher);
		contentView.setTextViewText(R.id.notificationTitle, appName + getString(R.string.is_downing));
		contentView.setTextViewText(R.id.notificationPercent, "0%");
		contentView.setProgressBar(R.id.notificationProgress, 100, 0, false);
		builder.setSmallIcon(R.drawable.ic_launcher).setTicker(getString(R.string.is_downing))
				.setContent(contentView).setOngoing(true);
		notificationManager.notify(NOTIFICATION_ID, builder.build());
	}

	/**
	 * The handler runs on the main looper, so the notification updates and startActivity happen on
	 * the main thread while the download runs on its own thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_PROGRESS:
				// arg1 carries the percent, from 0 to 100.
				contentView.setTextViewText(R.id.notificationPercent, msg.arg1 + "%");
				contentView.setProgressBar(R.id.notificationProgress, 100, msg.arg1, false);
				notificationManager.notify(NOTIFICATION_ID, builder.build());
				break;
			case DOWN_OK:
				// 下载完成，点击通知安装
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(Uri.fromFile(updateFile),
						"application/vnd.android.package-archive");
				// An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK.
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent pendingIntent = PendingIntent.getActivity(UpDateService.this, 0,
						install, PendingIntent.FLAG_IMMUTABLE);
				contentView.setTextViewText(R.id.notificationTitle,
						appName + getString(R.string.down_sucess));
				contentView.setTextViewText(R.id.notificationPercent, "100%");
				contentView.setProgressBar(R.id.notificationProgress, 100, 100, false);
				// The finished notification can be swiped away and, when tapped, opens the same
				// install intent again.
				builder.setOngoing(false).setAutoCancel(true).setContentIntent(pendingIntent)
						.setTicker(getString(R.string.down_sucess));
				notificationManager.notify(NOTIFICATION_ID, builder.build());
				// The installer is opened at once, as well as being offered through the
				// notification.
				startActivity(install);
				stopSelf();
				break;
			case DOWN_ERROR:
				contentView.setTextViewText(R.id.notificationTitle,
						appName + getString(R.string.down_fail));
				builder.setOngoing(false).setAutoCancel(true)
						.setTicker(getString(R.string.down_fail));
				notificationManager.notify(NOTIFICATION_ID, builder.build());
				stopSelf();
				break;
			}
		}
	};

	/**
	 * 后台线程下载文件
	 */
	private class DownRunnable implements Runnable {
		public void run() {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(downUrl).openConnection();
				// The connection times out after 10 s, and a read fails after 20 s with no data.
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(20000);
				// Any status other than 200, including a redirect, is treated as a failure.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new Exception("HTTP " + conn.getResponseCode());
				}
				// getContentLength gives -1 when the size is unknown; percent then stays 0 and no
				// progress message is sent.
				long total = conn.getContentLength();
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(updateFile, false);
				byte[] buffer = new byte[4096];
				long count = 0;
				int lastPercent = 0;
				int len;
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					count += len;
					int percent = total > 0 ? (int) (count * 100 / total) : 0;
					// Progress is posted only at steps of at least 5 points: for a 1,000,000-byte
					// file the first post comes at about 50,000 bytes (5%), the next at 10%.
					if (percent >= lastPercent + 5) {
						lastPercent = percent;
						handler.obtainMessage(DOWN_PROGRESS, percent, 0).sendToTarget();
					}
				}
				// Both streams are closed before DOWN_OK is sent, so the installer reads a
				// complete file.
				fos.close();
				is.close();
				handler.sendEmptyMessage(DOWN_OK);
			} catch (Exception e) {
				e.printStackTrace();
				// The partial file is deleted on any failure so that no incomplete package is left
				// behind.
				updateFile.delete();
				handler.sendEmptyMessage(DOWN_ERROR);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}
}
