/*
 * Shows the signed-in user's profile and opens the screens that edit it. onCreate binds the views
 * once, and onResume calls initdate each time the screen comes back to the front. initdate sends a
 * GET with the user id to the server's member endpoint. Its callback fills the four text rows
 * through text() and loads the photo through FinalBitmap. Each Modify handler passes the current
 * user id to an edit activity through a static setUid before starting that activity.
 */
package com.raltenex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.raltenex.lib.CircleImageView;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人资料：昵称、联系电话、地址，点击各行进入修改
 */
public class UserInfoActivity extends Activity {
	private Applicationi app;
	private ProgressDialog dialog;
	private CircleImageView userphoto;
	private TextView usernameinfo;
	private TextView uname;
	private TextView umobile;
	private TextView useraddr;
	FinalBitmap fb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		app = (Applicationi) getApplication();
		fb = FinalBitmap.create(this);
		userphoto = (CircleImageView) findViewById(R.id.usertopphoto);
		usernameinfo = (TextView) findViewById(R.id.usernameinfo);
		uname = (TextView) findViewById(R.id.UserName);
		umobile = (TextView) findViewById(R.id.lxfs);
		useraddr = (TextView) findViewById(R.id.TextView04);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume, not only the first, lets the rows show values just saved in
		// an edit screen.
		initdate();
	}

	//加载个人资料（修改后返回时重新加载）
	public void initdate() {
		// A new dialog is made for each load; the success, server-error and JSON-failure branches
		// each dismiss it.
		dialog = new ProgressDialog(this);
		dialog.setMessage("请稍等，正在加载中...");
		dialog.setCancelable(true);
		dialog.show();
		AjaxParams params = new AjaxParams();
		params.put("id", app.getCurrentUserId());
		params.put("app", "1");
		params.put("c", "member");
		FinalHttp fh = new FinalHttp();
		fh.get(app.getJumpUrl() + "index.php", params, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String result) {
				try {
					JSONObject json = new JSONObject(result);
					String code = json.getString("code");
					String Msg = json.getString("message");
					// Only the code "200", with surrounding spaces ignored, counts as success; any
					// other code shows the server's message as a long toast.
					if (code.trim().equals("200")) {
						JSONObject jo = new JSONObject(json.getString("data"));
						usernameinfo.setText(text(jo.getString("user")));
						uname.setText(text(jo.getString("u_name")));
						umobile.setText(text(jo.getString("u_mobile")));
						useraddr.setText(text(jo.getString("user_addr")));
						String urlimg = jo.getString("user_photo");
						// A photo is loaded only when the path is non-null, is not the text
						// "null", and is longer than five characters once trimmed. A path starting
						// with "/", such as "/up/a.jpg", gets the web URL put in front of it; any
						// other path is used as it is.
						if (urlimg != null && !urlimg.trim().equals("null") && urlimg.trim().length() > 5) {
							if (urlimg.trim().startsWith("/")) {
								urlimg = app.getWebUrl() + urlimg;
							}
							fb.display(userphoto, urlimg);
						}
						dialog.dismiss();
					} else {
						dialog.dismiss();
						Toast.makeText(UserInfoActivity.this, Msg, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					dialog.dismiss();
					Toast.makeText(UserInfoActivity.this, e.toString(), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Turns null or the literal text "null" (spaces ignored) into an empty string so a missing
	 * field shows blank; any other value is returned untrimmed.
	 */
	private static String text(String s) {
		return s == null || s.trim().equals("null") ? "" : s;
	}

	//修改昵称
	public void ModifyUserRealName(View btn) {
		// The edit screen reads its user id from a static setter, so the id must be set before
		// startActivity.
		UserModifyInfoUserRealNameActivity.setUid(app.getCurrentUserId());
		startActivity(new Intent(this, UserModifyInfoUserRealNameActivity.class));
	}

	//修改联系电话
	public void ModifyUserMobile(View btn) {
		UserModifyu_mobileActivity.setUid(app.getCurrentUserId());
		startActivity(new Intent(this, UserModifyu_mobileActivity.class));
	}

	//修改地址
	public void ModifyUserAddr(View btn) {
		UserModifyuseraddrActivity.setUid(app.getCurrentUserId());
		startActivity(new Intent(this, UserModifyuseraddrActivity.class));
	}

	//修改全部资料
	public void ModifyUserInfo(View btn) {
		UsermodifyInfoActivity.setUid(app.getCurrentUserId());
		startActivity(new Intent(this, UsermodifyInfoActivity.class));
	}

	public void exit(View btn) {
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.user_info, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed and does nothing.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
