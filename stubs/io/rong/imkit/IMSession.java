// Part of the stand-in for the RongCloud IM kit (the SDK and its cloud cannot be had): the state of
// the connection (context, token, user) and the calls to the IM actions of the app server stand-in
// (index.php?c=im&a=..., see README.md), which keeps the messages. Requests run off the
// main thread; answers are handed back on the main looper.
package io.rong.imkit;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.rong.imlib.model.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class IMSession {
	/** Manifest meta-data that holds the app server's address. */
	static final String SERVER_URL = "com.raltenex.SERVER_URL";

	static Context context;
	static String token;
	static String userId;
	static final Map<String, UserInfo> users = new HashMap<String, UserInfo>();
	private static final List<Runnable> onConnected = new ArrayList<Runnable>();

	/** The answer of one IM call: the server's JSON, or null when it could not be had. */
	public interface Answer {
		void onAnswer(JSONObject json);
	}

	static void reset(Context ctx) {
		context = ctx;
		token = null;
		userId = null;
		users.clear();
		onConnected.clear();
	}

	/** The connected token, or null before a connect succeeded. */
	public static String getToken() {
		return token;
	}

	public static String getUserId() {
		return userId;
	}

	/** The display name kept by refreshUserInfoCache for this user, or the given fallback. */
	public static String nameOf(String id, String fallback) {
		UserInfo u = users.get(id);
		return u != null && u.getName() != null && u.getName().trim().length() > 0 ? u.getName() : fallback;
	}

	/** Runs r now when connected, else once the next connect succeeds. */
	public static void whenConnected(Runnable r) {
		if (token != null) {
			r.run();
		} else {
			onConnected.add(r);
		}
	}

	static void connected(String newToken, String newUserId) {
		token = newToken;
		userId = newUserId;
		List<Runnable> waiting = new ArrayList<Runnable>(onConnected);
		onConnected.clear();
		for (Runnable r : waiting) {
			r.run();
		}
	}

	/** The app server's address with a trailing slash, from the manifest setting. */
	static String serverUrl() {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			String url = info.metaData == null ? null : info.metaData.getString(SERVER_URL);
			return url == null ? null : url.trim().replaceAll("/+$", "") + "/";
		} catch (Exception e) {
			return null;
		}
	}

	/** Calls index.php?c=im&a=action with the given parameters; null reaches the answer on failure. */
	public static void call(String action, Map<String, String> params, final Answer answer) {
		final Handler main = new Handler(Looper.getMainLooper());
		String base = context == null ? null : serverUrl();
		if (base == null) {
			main.post(new Runnable() {
				public void run() {
					answer.onAnswer(null);
				}
			});
			return;
		}
		Uri.Builder b = Uri.parse(base + "index.php").buildUpon()
				.appendQueryParameter("c", "im").appendQueryParameter("a", action);
		for (Map.Entry<String, String> e : params.entrySet()) {
			b.appendQueryParameter(e.getKey(), e.getValue() == null ? "" : e.getValue());
		}
		final String url = b.build().toString();
		new Thread(new Runnable() {
			public void run() {
				JSONObject json = null;
				try {
					HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
					c.setConnectTimeout(10000);
					c.setReadTimeout(10000);
					InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int n;
					while (in != null && (n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
					}
					c.disconnect();
					json = new JSONObject(out.toString("UTF-8"));
				} catch (Exception e) {
					json = null;
				}
				final JSONObject result = json;
				main.post(new Runnable() {
					public void run() {
						answer.onAnswer(result);
					}
				});
			}
		}, "rong-im").start();
	}

	/** The "data" of a 200 answer as text, or null. */
	public static String data(JSONObject json) {
		if (json == null || !"200".equals(json.optString("code").trim())) {
			return null;
		}
		return json.optString("data", null);
	}
}
