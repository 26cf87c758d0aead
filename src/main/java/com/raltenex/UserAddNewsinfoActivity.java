package com.raltenex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布资讯 / 修改资讯：没有设置 arcid 时发布一篇新资讯，设置了 arcid 时先取回该资讯再保存修改。
 */
public class UserAddNewsinfoActivity extends Activity {
	public static String arcid = "";
	private String aid = "";
	private Applicationi app;
	private ProgressDialog dialog;
	private EditText titlee, descriptione, bodye;
	private Button submit;
	private TextView topname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_add_newsinfo);
		app = (Applicationi) getApplication();
		app.getAppName();
		// 取出要修改的资讯 id 后清空，"发布"按钮打开时不设置 id，就是一篇新资讯
		aid = arcid == null ? "" : arcid.trim();
		arcid = "";
		topname = (TextView) findViewById(R.id.topname);
		titlee = (EditText) findViewById(R.id.editText1);
		descriptione = (EditText) findViewById(R.id.editText2);
		bodye = (EditText) findViewById(R.id.editText3);
		submit = (Button) findViewById(R.id.button1);
		if (!aid.equals("")) {
			topname.setText("修改资讯");
			submit.setText("保   存");
			initDateinfo();
		}
	}

	/** 修改时取回原资讯，填入输入框 */
	public void initDateinfo() {
		dialog = new ProgressDialog(this);
		dialog.setMessage("请稍等，加载中...");
		dialog.setCancelable(true);
		dialog.show();
		AjaxParams params = new AjaxParams();
		params.put("app", "1");
		params.put("c", "article");
		params.put("id", aid);
		FinalHttp fh = new FinalHttp();
		fh.get(app.getJumpUrl() + "index.php", params, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String result) {
				try {
					JSONObject json = new JSONObject(result);
					String code = json.getString("code");
					String msg = json.getString("message");
					if (code.trim().equals("200")) {
						JSONObject jo = new JSONObject(json.getString("data"));
						titlee.setText(jo.getString("title"));
						descriptione.setText(jo.getString("description"));
						bodye.setText(jo.getString("body"));
					} else {
						Toast.makeText(UserAddNewsinfoActivity.this, msg, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(UserAddNewsinfoActivity.this, e.toString(), Toast.LENGTH_LONG).show();
				}
				dialog.dismiss();
			}
		});
	}

	public void AddNewsInfo(View btn) {
		String title = titlee.getText().toString().trim();
		String description = descriptione.getText().toString().trim();
		String body = bodye.getText().toString().trim();
		if (title.equals("")) {
			Toast.makeText(this, "请输入资讯标题", Toast.LENGTH_SHORT).show();
			return;
		}
		if (body.equals("")) {
			Toast.makeText(this, "请输入资讯内容", Toast.LENGTH_SHORT).show();
			return;
		}
		if (description.equals("")) {
			description = body.length() > 60 ? body.substring(0, 60) : body;
		}
		submit.setEnabled(false);
		dialog = new ProgressDialog(this);
		dialog.setMessage("请稍等，正在提交...");
		dialog.setCancelable(true);
		dialog.show();
		AjaxParams params = new AjaxParams();
		params.put("id", app.getCurrentUserId());
		params.put("app", "1");
		params.put("c", "member");
		params.put("a", "myadd");
		params.put("tid", "4");
		params.put("title", title);
		params.put("description", description);
		params.put("body", body);
		if (!aid.equals("")) {
			params.put("aid", aid);
		}
		FinalHttp fh = new FinalHttp();
		fh.post(app.getJumpUrl() + "index.php", params, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String result) {
				dialog.dismiss();
				submit.setEnabled(true);
				try {
					JSONObject json = new JSONObject(result);
					String code = json.getString("code");
					String msg = json.getString("message");
					Toast.makeText(UserAddNewsinfoActivity.this, msg, Toast.LENGTH_LONG).show();
					if (code.trim().equals("200")) {
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(UserAddNewsinfoActivity.this, e.toString(), Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				dialog.dismiss();
				submit.setEnabled(true);
				Toast.makeText(UserAddNewsinfoActivity.this, "网络出错了，请稍后再试", Toast.LENGTH_LONG).show();
			}
		});
	}

	public void exit(View btn) {
		finish();
	}

	public static void setArcid(String arcid) {
		UserAddNewsinfoActivity.arcid = arcid;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.user_add_newsinfo, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
