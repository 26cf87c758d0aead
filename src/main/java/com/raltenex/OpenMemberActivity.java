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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开通会员：显示 VIP 会员产品（tid 35），下单后进入支付
 */
public class OpenMemberActivity extends Activity {
	private Applicationi app;
	private ProgressDialog dialog;
	private TextView vipname, price, content;
	private String vipid = "", viptitle = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_member);
		app = (Applicationi) getApplication();
		vipname = (TextView) findViewById(R.id.vipname);
		price = (TextView) findViewById(R.id.price);
		content = (TextView) findViewById(R.id.content);
		init();
	}

	public void init() {
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在加载，请稍侯...");
		dialog.setCancelable(true);
		dialog.show();
		FinalHttp fh = new FinalHttp();
		AjaxParams params = new AjaxParams();
		params.put("tid", "35");
		params.put("page", "1");
		params.put("app", "1");
		params.put("list", "1");
		params.put("a", "type");
		params.put("c", "product");
		fh.post(app.getJumpUrl() + "index.php?", params, new AjaxCallBack<String>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				dialog.dismiss();
				Toast.makeText(OpenMemberActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(String Art) {
				try {
					JSONObject json = new JSONObject(Art);
					String staticString = json.getString("code");
					String Msg = json.getString("message");
					dialog.dismiss();
					JSONArray array = staticString.trim().equals("200") ? new JSONArray(json.getString("data")) : new JSONArray();
					if (array.length() > 0) {
						JSONObject jo = (JSONObject) array.get(0);
						vipid = jo.getString("id");
						viptitle = jo.getString("title");
						vipname.setText(viptitle);
						price.setText("￥" + jo.getString("price"));
						content.setText(jo.getString("description"));
					} else {
						Toast.makeText(OpenMemberActivity.this, staticString.trim().equals("200") ? "暂无会员产品" : Msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					dialog.dismiss();
					Toast.makeText(OpenMemberActivity.this, "-_- 您好，出错了！" + e.toString(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * 开通会员：下单并进入支付
	 */
	public void OpenVipSubmit(View btn) {
		if (app.getCurrentUserId().trim().equals("") || app.getCurrentUserId().trim().equals("0")) {
			Intent intent = new Intent(OpenMemberActivity.this, UserLoginActivity.class);
			startActivity(intent);
			return;
		}
		if (vipid.trim().equals("")) {
			Toast.makeText(this, "暂无会员产品", Toast.LENGTH_SHORT).show();
			return;
		}
		PayInfoActivity.order(this, vipid, viptitle);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 3308) {
			Toast.makeText(this, "会员开通成功！", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.open_member, menu);
		return true;
	}

	public void exit(View btn) {
		finish();
	}
}
