/*
 * Lets the current user view and edit their nickname, address and mobile number against the
 * server. `onCreate` binds the three fields and calls `initdate` once. `initdate` fetches the
 * profile with c=member and the current user id, then fills the fields. `AddJianQun` sends the
 * edited values back with a=myinfo and go=1 and closes the screen when the server answers "200".
 * Both requests share the single `dialog` field, which each callback dismisses.
 */
package com.raltenex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class UsermodifyInfoActivity extends Activity {
	private Applicationi app;
	private ProgressDialog dialog;
	/**
	 * Static, so the value is shared by every instance of this class and outlives any single
	 * activity.
	 */
	private static String uid = "";
	private EditText titlee;
	private EditText contente;
	private EditText lxfse;
	private String title = "";
	private String content = "";
	private String lxfs = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_usermodify_info);
		app = (Applicationi) getApplication();
		app.getAppName();
		//加载编辑信息
		titlee = (EditText)findViewById(R.id.title);
		contente = (EditText)findViewById(R.id.content);
		lxfse=(EditText)findViewById(R.id.lxfs);
		// loaded once, so a return to the screen keeps what the user typed
		initdate();
	}
	
	//加载基本信息
	public void initdate(){
		// The cancelable dialog lets Back dismiss it while the request keeps running. The callback
		// later calls dismiss on it as well.
		dialog = new ProgressDialog(UsermodifyInfoActivity.this);
		dialog.setMessage("请稍等，正在加载中...");
		dialog.setCancelable(true);// 是否可以按回退键取消
		dialog.show();
		// No "a" action is sent, so this read uses the member module's default action with only
		// the id.
		AjaxParams params = new AjaxParams();
		params.put("id", app.getCurrentUserId());
		params.put("app","1");
		params.put("c", "member");
		FinalHttp fh = new FinalHttp();
		fh.get(app.getJumpUrl()+"index.php", params,new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String Art) {
			try{
					JSONObject json = new JSONObject(Art);
					String staticString = json.getString("code");
					String Msg = json.getString("message");
					if (staticString.trim().equals("200")) {
						JSONObject jo = new JSONObject(json.getString("data"));
						// A literal "null" string from the server, ignoring surrounding spaces,
						// becomes an empty field, so the user never sees the word "null".
						titlee.setText(jo.getString("u_name")==null?"":(jo.getString("u_name").trim().equals("null")?"":jo.getString("u_name")));
						contente.setText(jo.getString("user_addr")==null?"":(jo.getString("user_addr").trim().equals("null")?"":jo.getString("user_addr")));
						lxfse.setText(jo.getString("u_mobile")==null?"":(jo.getString("u_mobile").trim().equals("null")?"":jo.getString("u_mobile")));
						dialog.dismiss();
						}else{
							dialog.dismiss();
							Toast.makeText(UsermodifyInfoActivity.this, Msg, Toast.LENGTH_LONG).show();
						}
				}catch (JSONException e) {
					e.printStackTrace();
					dialog.dismiss();
					Toast.makeText(
							UsermodifyInfoActivity.this, 
							e.toString(), Toast.LENGTH_LONG).show();
				}
			}
			}
		);
	}

	//提交数据
	public void AddJianQun(View btn) {
		title = titlee.getText().toString();
		content = contente.getText().toString();
		lxfs=lxfse.getText().toString();
		// Only the nickname is required, and whitespace-only counts as empty. Address and mobile
		// may be blank and are sent as typed.
		if(title.trim().equals("")){
			Toast.makeText(UsermodifyInfoActivity.this, "请输入昵称", 
					Toast.LENGTH_SHORT).show();
		}else{
			dialog = new ProgressDialog(UsermodifyInfoActivity.this);
			dialog.setMessage("请稍等，正在提交中...");
			dialog.setCancelable(true);// 是否可以按回退键取消
			dialog.show();
			// Every field goes in the query string of a GET request. `user_photo` is always sent
			// as an empty string.
			AjaxParams params = new AjaxParams();
			params.put("id",app.getCurrentUserId());
			params.put("user_addr",content);
			params.put("app","1");
			params.put("go","1");
			params.put("a", "myinfo");
			params.put("c", "member");
			params.put("u_name",title);
			params.put("user_photo","");
			params.put("u_mobile",lxfs);
			FinalHttp fh = new FinalHttp();
			fh.get(app.getJumpUrl()+"index.php", params,new AjaxCallBack<String>() {
				@Override
				public void onSuccess(String Art) {
				try {
						JSONObject json = new JSONObject(Art);
						String staticString = json.getString("code");
						String Msg = json.getString("message");
						//更新提交状态
						if (staticString.trim().equals("200")) {
							Toast.makeText(UsermodifyInfoActivity.this,Msg , Toast.LENGTH_LONG).show();
							dialog.dismiss();
							finish();
						}else{
							dialog.dismiss();
							Toast.makeText(UsermodifyInfoActivity.this, Msg, Toast.LENGTH_LONG).show();
							}
					} catch (JSONException e) {
						e.printStackTrace();
						dialog.dismiss();
						Toast.makeText(
								UsermodifyInfoActivity.this, 
								e.toString(), Toast.LENGTH_LONG).show();
					}
				}
				}
			);
		}
	}
	
	//退出
	public void exit(View btn) {
		finish();
	}

	public static String getUid() {
		return uid;
	}

	public static void setUid(String id) {
		uid = id;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.usermodify_info, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
