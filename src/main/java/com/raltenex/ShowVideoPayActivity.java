package com.raltenex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 购买视频：当前视频（ShowVideoActivity 的 id、标题），下单后进入支付
 */
public class ShowVideoPayActivity extends Activity {
	private Applicationi app;
	private ProgressDialog dialog;
	private TextView Arttitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_video_pay);
		app = (Applicationi) getApplication();
		Arttitle = (TextView) findViewById(R.id.Arttitle);
		Arttitle.setText(ShowVideoActivity.getArtTile());
	}

	/**
	 * 购买本视频：下单并进入支付
	 */
	public void VideoPaySubmit(View btn) {
		if (app.getUserId_2().trim().equals("") || app.getUserId_2().trim().equals("0")) {
			Intent intent = new Intent(ShowVideoPayActivity.this, UserLoginActivity.class);
			startActivity(intent);
			return;
		}
		final String sid = ShowVideoActivity.getId();
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在下单，请稍侯...");
		dialog.setCancelable(true);
		dialog.show();
		FinalHttp fh = new FinalHttp();
		AjaxParams params = new AjaxParams();
		params.put("app", "1");
		params.put("a", "order");
		params.put("c", "pay");
		params.put("id", app.getUserId_2());
		params.put("sid", sid);
		fh.post(app.getJumpUrl() + "index.php?", params, new AjaxCallBack<String>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				dialog.dismiss();
				Toast.makeText(ShowVideoPayActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(String Art) {
				try {
					JSONObject json = new JSONObject(Art);
					String staticString = json.getString("code");
					String Msg = json.getString("message");
					dialog.dismiss();
					if (staticString.trim().equals("200")) {
						JSONObject jo = new JSONObject(json.getString("data"));
						Intent intent = new Intent(ShowVideoPayActivity.this, PayInfoActivity.class);
						PayInfoActivity.setKey(ShowVideoActivity.getArtTile());
						PayInfoActivity.setOrder_no(jo.getString("orderid"));
						PayInfoActivity.setProd(ShowVideoActivity.getArtTile());
						PayInfoActivity.setProid(sid);
						PayInfoActivity.setProName(jo.getString("goodsname"));
						PayInfoActivity.setTotal_feeL(json.getString("goodsprice"));
						startActivityForResult(intent, 3308);
					} else {
						Toast.makeText(ShowVideoPayActivity.this, Msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(ShowVideoPayActivity.this, "-_- 您好，出错了！" + e.toString(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 3308) {
			Toast.makeText(this, "购买成功！", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.show_video_pay, menu);
		return true;
	}

	public void exit(View btn) {
		finish();
	}
}
