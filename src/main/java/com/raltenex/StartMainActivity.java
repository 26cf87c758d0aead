/*
 * Start screen that prepares local state and then moves on to MainActivity. onCreate adds a
 * home-screen shortcut if the launcher has none with the app name, logs SIM details, opens the
 * SQLite file in the app's files directory, and makes sure four tables exist; the UserInfo check
 * also restores a saved login into the application object. onStart refreshes the network flag on
 * the application object and, when it is set and the date check passes, starts a thread that opens
 * MainActivity after 1500 ms. The static shortcut helpers find the launcher's favourites content
 * URI and query it by title.
 */
package com.raltenex;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.util.SIMCardInfo;
import com.util.StrUtil;

import java.util.List;

import net.tsz.afinal.FinalHttp;

/**
 * @ClassName StartMainActivity 功能：初始化，
 */
@TargetApi(Build.VERSION_CODES.DONUT)
public class StartMainActivity extends Activity {
	/**
	 * Appended to getFilesDir(), so the database lives in the app's private files directory.
	 */
	public static String dbName = "/raltenex.db3";
	private Applicationi app;
	/**
	 * Opened in onCreate before any table check uses it, and closed in onDestroy.
	 */
	SQLiteDatabase db;
	/**
	 * Reused by each table check, which closes it before the next check reassigns it.
	 */
	private Cursor curdows = null;
	FinalHttp fh = new FinalHttp();
	/**
	 * Both dates are passed to StrUtil.secondsBetweenTwoDate in onStart to decide whether to
	 * continue to MainActivity.
	 */
	private String sdate = "";
	private String edate = "";
	public final static String ACTION_ADD_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	public final static String ACTION_REMOVE_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";

	/**
	 * Read only in onStart; while false it does not block the move to MainActivity.
	 */
	boolean isupdate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_main);
		app = (Applicationi) getApplication();
		// 产生快捷键 ;
		
		if (!isShortCutExist(this, app.getAppName())) {
			addShortcut(app.getAppName());
		}
		
		SIMCardInfo siminfo = new SIMCardInfo(this);
		Log.i("tag", "~~~~服务商~~~~" + siminfo.getProvidersName());
		Log.i("tag", "~~~~~号码~~~~~" + siminfo.getNativePhoneNumber());
		try {
			// If opening fails with SQLException, all four table checks are skipped.
			db = SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString()
					+ dbName, null);
			Log.i("DatefileUrl:", getFilesDir().toString() + dbName);
			StartabArtInfo();
			StartabUserInfo();
			StarttabQunInfo();//客服群聊
			StartUserUpPhotos();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (db != null) {
			db.close();
		}
		if (curdows != null) {
			curdows.close();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Must run first, because the next line reads the flag that Network_state has just
		// written.
		Network_state(this);
		if (app.isNetwork_state()) {
			// MainActivity opens only when the network is up, the seconds between sdate and edate
			// are below 1500, and isupdate is false.
			if (StrUtil.secondsBetweenTwoDate(sdate, edate) < 1500
					&& (!isupdate)) {
				StartThread();
			}
		} else {
			// Without a network the screen stays here and shows the message in textView1 as well
			// as a toast.
			TextView mTxt = (TextView) findViewById(R.id.textView1);
			mTxt.setText("您好，需要连网才可以打开本软件");
			Toast.makeText(StartMainActivity.this, "您好，需要连网才可以打开本软件！",
					Toast.LENGTH_LONG).show();
		}

	}

	// 查询是否有数据库表ArtInfo，如果没有则新建一个
	public void StartabArtInfo() {
		// The select fails when the table is missing, and the catch then creates it; any other
		// exception also leads to the CREATE attempt.
		try {
			curdows = db.rawQuery("select * from ArtInfo", null);
			curdows.close();
		} catch (Exception e) {
			e.printStackTrace();
			db.execSQL("CREATE TABLE ArtInfo(_id integer primary key autoincrement, ArtId varchar(80),cid varchar(80),columnname varchar(80),ArtTitle varchar(200),artSummary varchar(300),showNum integer,artcontent varchar(11000),artphoto varchar(200),isargu varchar(2),AddTime varchar(30))");

		}
	}

	// 查询是否有数据库表UserInfo，如果没有则新建一个
	public void StartabUserInfo() {
		try {
			curdows = db
					.rawQuery(
							"select UserId,UserName,UserLoginName,UserLoginPass,User_photo,addTime,Usertoken,UserGid from UserInfo where User_type='1' order by addTime desc",
							null);
			// Only the first row is read, which is the newest User_type '1' row by addTime; a
			// non-blank password in column 3 restores the id, name, token and gid and marks the
			// user as logged in.
			if (curdows.moveToNext()) {
				if (!curdows.getString(3).trim().equals("")) {
					app.setUserId(curdows.getString(0));
					app.setUserName(curdows.getString(1));
					app.setToken(curdows.getString(6));
					app.setGid(curdows.getString(7));
					app.setUserlogin("ok");
					app.setIslogin(true);
				}

			}
			curdows.close();
		} catch (Exception e) {
			e.printStackTrace();
			db.execSQL("CREATE TABLE UserInfo(_id integer primary key autoincrement,UserId varchar(80), UserName varchar(20),UserLoginName varchar(50),UserLoginPass varcher(80),User_sex varcher(5), User_Birthday varchar(30),User_photo varchar(100),User_type varchar(80),User_Mobile varchar(20),User_Addr varchar(100),User_QQ varchar(50),addTime varchar(30),netId varchar(80),Usertoken varchar(80),Usermoney varchar(10),UserGid varchar(80))");
		}
	}
	
	// 查询是否有数据库表QunUserInfo，如果没有则新建一个
	public void StarttabQunInfo() {
		try {
			curdows = db
					.rawQuery(
							"select UserId,UserName,UserRName,User_photo,usertype from QunUserInfo",
							null);
			// The row result is ignored; the query only shows whether the table and its columns
			// exist.
			if (curdows.moveToNext()) {

			}
			curdows.close();
		} catch (Exception e) {
			e.printStackTrace();
			db.execSQL("CREATE TABLE QunUserInfo(_id integer primary key autoincrement,UserId varchar(80), UserName varchar(80),UserRName varchar(80),User_photo varchar(100),usertype varchar(80))");
		}
	}

	// 查询是否有数据库表UserUpPhotos，如果没有则新建一个
	public void StartUserUpPhotos() {
		try {
			curdows = db
					.rawQuery(
							"select UserId,Title,User_photo,orderbynum from UserUpPhotos order by orderbynum",
							null);
			if (curdows.moveToNext()) {

			}
			curdows.close();
		} catch (Exception e) {
			e.printStackTrace();
			db.execSQL("CREATE TABLE UserUpPhotos(_id integer primary key autoincrement,UserId varchar(80), Title varchar(80),User_photo varchar(100),orderbynum int(2),AddTimeDate varchar(20))");

		}
	}

	/**
	 * 功能：隔几秒后到第二界面
	 */
	public void StartThread() {
		// The sleep runs on a background thread so the start screen stays visible for 1500 ms,
		// after which this activity finishes.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(1500);
					Intent intent = new Intent();
					intent.setClass(StartMainActivity.this, MainActivity.class);
					startActivity(intent);
					StartMainActivity.this.finish();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}.start();
	}

	/**
	 * Codes set by Network_state; 0 means that none of them matched.
	 */
	public static final int NETTYPE_WIFI = 0x01;
	public static final int NETTYPE_CMWAP = 0x02;
	public static final int NETTYPE_CMNET = 0x03;

	@SuppressLint("DefaultLocale")
	public void Network_state(Context context) {
		try {
			ConnectivityManager connectivity = null;
			connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo info = null;
				info = connectivity.getActiveNetworkInfo();
				// With no active network the flag is false.
				if (info == null) {
					app.setNetwork_state(false);
				} else if (info != null && info.isConnected()) {
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						int nType = info.getType();
						int netType = 0;
						// Mobile with extra info "cmnet" (any case) maps to CMNET, other non-empty
						// extra info maps to CMWAP, and empty extra info stays 0 and gets the last
						// label; Wi-Fi maps to WIFI.
						if (nType == ConnectivityManager.TYPE_MOBILE) {
							String extraInfo = info.getExtraInfo();
							if (!TextUtils.isEmpty(extraInfo)) {
								if (extraInfo.toLowerCase().equals("cmnet")) {
									netType = NETTYPE_CMNET;
								} else {
									netType = NETTYPE_CMWAP;
								}
							}
						} else if (nType == ConnectivityManager.TYPE_WIFI) {
							netType = NETTYPE_WIFI;
						}
						if (netType == NETTYPE_WIFI) {
							app.setNetwork_stateinfo("WIFI网络");
						} else if (netType == NETTYPE_CMWAP) {
							app.setNetwork_stateinfo("WAP网络");
						} else if (netType == NETTYPE_CMNET) {
							app.setNetwork_stateinfo("NET网络");
						} else {
							app.setNetwork_stateinfo("非WIFI网络");
						}
						// Any connected network sets the flag to true, whatever its type label.
						app.setNetwork_state(true);
					} else {
						app.setNetwork_state(false);
					}
				} else {
					app.setNetwork_state(false);
				}
			}
		} catch (Exception e) {
			// On an exception the flag keeps whatever value it had before.
			Log.v("Net——error", e.toString());
		}
	}
	// ********************************************************************************快捷方式***************************************************************************************
	/** 为程序创建桌面快捷方式 */
	private void addShortcut(String name) {
		// Broadcasts the launcher install action with duplicate=false, the name, the launcher icon
		// and a main/launcher intent for StartMainActivity.
		android.content.Intent addShortcutIntent = new android.content.Intent(
				ACTION_ADD_SHORTCUT);
		// 不允许重复创建
		addShortcutIntent.putExtra("duplicate", false);
		addShortcutIntent
				.putExtra(android.content.Intent.EXTRA_SHORTCUT_NAME, name);
		Parcelable icon = android.content.Intent.ShortcutIconResource
				.fromContext(this, R.drawable.ic_launcher);
		addShortcutIntent
				.putExtra(android.content.Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
						icon);
		// 设置关联程序
		android.content.Intent launcherIntent = new android.content.Intent(
				Intent.ACTION_MAIN);
		launcherIntent.setClass(this, StartMainActivity.class);
		launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		addShortcutIntent.putExtra(android.content.Intent.EXTRA_SHORTCUT_INTENT,
				launcherIntent);
		// 发送广播
		sendBroadcast(addShortcutIntent);
	}

	/** 移除快捷方式 **/
	private void removeShortcut(String name) {
		// Builds the uninstall broadcast with the same name, but its intent points at
		// MainActivity.
		Intent shortcut = new Intent(ACTION_REMOVE_SHORTCUT);
		// 快捷方式名称
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		Intent intent = new Intent(this, MainActivity.class)
				.setAction(Intent.ACTION_MAIN);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		sendBroadcast(shortcut);
	}

	/**
	 * Filled lazily by isShortCutExist and reused while non-empty; it holds the full favourites
	 * content URI.
	 */
	private static String AUTHORITY = null;

	public static String getAuthorityFromPermissionDefault(Context context) {
		return getThirdAuthorityFromPermission(context,
				"com.android.launcher.permission.READ_SETTINGS");
	}

	/**
	 * Returns the first provider authority whose read or write permission equals the given
	 * permission and which contains ".launcher.settings"; it returns "" for an empty permission,
	 * for no match, or on an exception.
	 */
	public static String getThirdAuthorityFromPermission(Context context,
			String permission) {
		if (TextUtils.isEmpty(permission)) {
			return "";
		}
		try {
			List<PackageInfo> packInfos = context.getPackageManager()
					.getInstalledPackages(PackageManager.GET_PROVIDERS);
			if (packInfos == null) {
				return "";
			}
			for (PackageInfo info : packInfos) {
				ProviderInfo[] providers = info.providers;
				if (providers != null) {
					for (ProviderInfo provider : providers) {
						if (permission.equals(provider.readPermission)
								|| permission.equals(provider.writePermission)) {
							if (!TextUtils.isEmpty(provider.authority)
									&& provider.authority
											.contains(".launcher.settings")) {
								return provider.authority;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	// /如果有多个，那么就拿默认的那个,理论上不行
	public static String getCurrentLauncherPackageName(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// Resolves the default home activity; the package "android" means no default was chosen,
		// so "" is returned.
		ResolveInfo res = context.getPackageManager().resolveActivity(intent, 0);
		if (res == null || res.activityInfo == null) {
			// should not happen. A home is always installed, isn't it?
			return "";
		}
		if (res.activityInfo.packageName.equals("android")) {
			// No default selected
			return "";
		} else {
			return res.activityInfo.packageName;
		}
	}

	public static String getAuthorityFromPermission(Context context) {
		String authority = getAuthorityFromPermissionDefault(context);
		if (authority == null || authority.trim().equals("")) {
			String packageName = getCurrentLauncherPackageName(context);
			packageName += ".permission.READ_SETTINGS";
			authority = getThirdAuthorityFromPermission(context, packageName);
		}
		if (TextUtils.isEmpty(authority)) {
			int sdkVersion = Build.VERSION.SDK_INT;
			if (sdkVersion < 8) {
				authority = "com.android.launcher.settings";
			} else if (sdkVersion < 19) {
				authority = "com.android.launcher2.settings";
			} else {
				authority = "com.android.launcher3.settings";
			}
		}
		return ("content://" + authority + "/favorites?notify=true");
	}

	/**
	 * Returns false for a null context or an empty title; otherwise it returns true when the
	 * favourites query for that title returns any rows.
	 */
	public static boolean isShortCutExist(Context context, final String title) {
		boolean isInstallShortcut = false;
		if (context == null || TextUtils.isEmpty(title)) {
			return isInstallShortcut;
		}
		if (TextUtils.isEmpty(AUTHORITY)) {
			AUTHORITY = getAuthorityFromPermission(context);
		}
		ContentResolver cr = context.getContentResolver();
		if (!TextUtils.isEmpty(AUTHORITY)) {
			try {
				final Uri CONTENT_URI = Uri.parse(AUTHORITY);
				Cursor c = cr.query(CONTENT_URI, new String[] { "title",
						"iconResource" }, "title=?", new String[] { title },
						null);
				if (c != null && c.getCount() > 0) {
					isInstallShortcut = true;
				}
				if (c != null && !c.isClosed()) {
					c.close();
				}
			} catch (Exception e) {
				// A failed query is logged, and false is returned.
				android.util.Log.e("isShortCutExist", e.getMessage());
			}
		}
		return isInstallShortcut;
	}
}
