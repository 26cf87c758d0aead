package com.raltenex;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import io.rong.imkit.RongIM;

/**
 * 全局会话：当前用户、网络状态、服务器地址。
 */
public class Applicationi extends Application {
	/** Manifest meta-data holding the app server's address. */
	public static final String SERVER_URL = "com.raltenex.SERVER_URL";

	private String userId = "";
	private String userName = "";
	private String gid = "";
	private String token = "";
	private String userlogin = "";
	private boolean islogin = false;
	private boolean network_state = false;
	private String network_stateinfo = "";
	private String guestbookvalue = "";
	private String sendMessValue = "";
	private String webUrl = "";

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			String url = info.metaData == null ? null : info.metaData.getString(SERVER_URL);
			webUrl = url == null ? "" : url.trim().replaceAll("/+$", "");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		RongIM.init(this);
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}

	public String getDbName() {
		return "/raltenex.db3";
	}

	public String getAppName() {
		return getString(getApplicationInfo().labelRes);
	}

	public int getVersionCode() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/** The server's address without a trailing slash. */
	public String getWebUrl() {
		return webUrl;
	}

	/** The server's address with a trailing slash. */
	public String getJumpUrl() {
		return webUrl + "/";
	}

	public String getCurrentUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = text(userId);
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = text(userName);
	}

	public String getGid() {
		return gid;
	}

	public void setGid(String gid) {
		this.gid = text(gid);
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = text(token);
	}

	public String getUserlogin() {
		return userlogin;
	}

	public void setUserlogin(String userlogin) {
		this.userlogin = text(userlogin);
	}

	public boolean getIslogin() {
		return islogin;
	}

	public void setIslogin(boolean islogin) {
		this.islogin = islogin;
	}

	public boolean isNetwork_state() {
		return network_state;
	}

	public void setNetwork_state(boolean network_state) {
		this.network_state = network_state;
	}

	public String getNetwork_stateinfo() {
		return network_stateinfo;
	}

	public void setNetwork_stateinfo(String network_stateinfo) {
		this.network_stateinfo = text(network_stateinfo);
	}

	public void setGuestbookvalue(String guestbookvalue) {
		this.guestbookvalue = text(guestbookvalue);
	}

	public void setSendMessValue(String sendMessValue) {
		this.sendMessValue = text(sendMessValue);
	}
}
