// Stand-in for afinal's FinalHttp (the afinal library is served by no registry here): real HTTP
// through HttpURLConnection off the main thread, the answer handed to the callback on the main looper.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class FinalHttp {
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	public void get(String url, AjaxCallBack<String> callBack) {
		get(url, null, callBack);
	}

	public void get(String url, AjaxParams params, AjaxCallBack<String> callBack) {
		if (params != null) {
			url += (url.contains("?") ? (url.endsWith("?") || url.endsWith("&") ? "" : "&") : "?")
					+ params.getParamString();
		}
		send(url, null, callBack);
	}

	public void post(String url, AjaxParams params, AjaxCallBack<String> callBack) {
		send(url, params == null ? "" : params.getParamString(), callBack);
	}

	private void send(final String url, final String body, final AjaxCallBack<String> callBack) {
		// Every request starts a new thread, with no limit on how many run at once, whereas
		// afinal's FinalHttp runs its requests on a fixed-size thread pool.
		new Thread() {
			public void run() {
				int status = 0;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(30000);
					if (body != null) {
						conn.setDoOutput(true);
						conn.setRequestMethod("POST");
						conn.setRequestProperty("Content-Type",
								"application/x-www-form-urlencoded; charset=UTF-8");
						OutputStream out = conn.getOutputStream();
						out.write(body.getBytes("UTF-8"));
						out.close();
					}
					status = conn.getResponseCode();
					if (status >= 400) {
						throw new java.io.IOException("HTTP " + status + " for " + url);
					}
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					byte[] b = new byte[8192];
					for (int n; (n = in.read(b)) > 0;) {
						buf.write(b, 0, n);
					}
					in.close();
					final String text = buf.toString("UTF-8");
					MAIN.post(new Runnable() {
						public void run() {
							callBack.onSuccess(text);
						}
					});
				} catch (final Exception e) {
					final int code = status;
					MAIN.post(new Runnable() {
						public void run() {
							callBack.onFailure(e, code, e.toString());
						}
					});
				}
			}
		}.start();
	}
}
