/*
 * Sends one text message to a group of users chosen on another screen. Recipients are read from a
 * local SQLite table, QunUserInfo, which onCreate opens from the app's files directory. Each
 * resume checks the login state and rewires the send button. It also rebuilds the comma-joined
 * recipient list and displays it, and leaves the screen when the list is empty. submitinfo posts
 * the text and that list to the server's index.php. On a "200" reply it clears the input and
 * empties the recipient table through DelUserSQun. onDestroy closes the database and the shared
 * cursor.
 */
package com.raltenex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMessQunActivity extends Activity {
	private Applicationi app;

	private TextView qunfaren;
	private Button submit;
	private Button qufasubmit;
	private EditText et;

	private ProgressDialog dialog;
	
	/**
	 * Appended directly to getFilesDir(), so the leading slash supplies the path separator.
	 */
	public static String dbName = "/raltenex.db3";
	/**
	 * Static and rebuilt on every resume; submitinfo sends it as toUserId.
	 */
	public static String UserNames="";

	SQLiteDatabase db;
	/**
	 * Shared by onResume and DelUserSQun and kept as a field so onDestroy can close it.
	 */
	Cursor curdows = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_mess_qun);
		app = (Applicationi) getApplication();
		app.getAppName();
		submit = (Button) findViewById(R.id.button1);
		qufasubmit = (Button) findViewById(R.id.button2);
		et = (EditText) findViewById(R.id.editText2);
		// These four settings make the message box wrap over several lines with text starting at
		// the top.
		et.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		et.setGravity(Gravity.TOP);
		et.setSingleLine(false);
		et.setHorizontallyScrolling(false);
		
		qunfaren = (TextView) findViewById(R.id.qunfaren);
		try {
			db = SQLiteDatabase.openOrCreateDatabase(
					getFilesDir().toString() + dbName, null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.send_mess_qun, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void onResume() {
		super.onResume();
		// The screen proceeds if the user is logged in ("ok") or the islogin flag is set. On a
		// first visit while logged out, the else branch opens login and sets the flag. If the user
		// comes back still logged out, this branch turns the submit button into a login button.
		if (app.getUserlogin().trim().equals("ok") || app.getIslogin() == true) {
			if (!app.getUserlogin().trim().equals("ok")) {
				submit.setText("登录");
				submit.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								SendMessQunActivity.this,
								UserLoginActivity.class);
						SendMessQunActivity.this.startActivity(intent);
					}
				});
			} else {
				// The send listener is installed only while the button still shows the login
				// label, so a button already set to send keeps its handler.
				if (submit.getText().toString().trim().equals("登录")) {
					submit.setText("开始群发");
					submit.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							submitinfo();
						}
					});
				}
				
				// The second button opens the screen for choosing group recipients.
				qufasubmit.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								SendMessQunActivity.this,
								DirectoryQunActivity.class);
						SendMessQunActivity.this.startActivity(intent);
					}
				});
			}
			
			try {
				// Reset before the query so names do not pile up across resumes.
				UserNames="";
				curdows = db
						.rawQuery(
								"select _id,UserId,UserName,UserRName,User_photo,usertype from QunUserInfo",
								null);
				// Column 2 is UserName in the select order. Rows "a", "b" and "c" produce "a,b,c",
				// with no leading comma because the first name is assigned directly.
				while (curdows.moveToNext()) {
					if(UserNames.trim().equals("")){
						UserNames=curdows.getString(2);
					}else{
						UserNames=UserNames+","+curdows.getString(2);
					}
				}
				qunfaren.setText(UserNames);
				
				curdows.close();
				
				// With no recipients chosen, the screen shows a toast and closes itself.
				if(UserNames.trim().equals("")){
					Toast.makeText(SendMessQunActivity.this, "请先选择发送对象！", 0).show();
					finish();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				Toast.makeText(SendMessQunActivity.this, e.toString(), 0).show();
			}
		} else {
			Intent intent = new Intent(SendMessQunActivity.this,
					UserLoginActivity.class);
			startActivity(intent);
			// Set after sending the user to login, so the next resume takes the first branch
			// instead of opening login again.
			app.setIslogin(true);
		}
	}

	/**
	 * @param 群发：删除选择用户缓存
	 */
	public void DelUserSQun() {
		try {
			curdows = db
					.rawQuery(
							"select _id,UserId,UserName,UserRName,User_photo,usertype from QunUserInfo",
							null);
			while (curdows.moveToNext()) {
				// Each row is deleted by its _id while the cursor walks the same table, which
				// empties QunUserInfo.
				String[] args = { curdows.getString(0) };
				db.delete("QunUserInfo", "_id" + "=?", args);
			}
			curdows.close();
		} catch (SQLException e) {
			e.printStackTrace();
			Toast.makeText(SendMessQunActivity.this, e.toString(), 0).show();
		}
	}
	
	/**
	 * 群发消息
	 */
	public void submitinfo() {
		// Disabled to block repeat sends while the request is in flight. Every path below restores
		// the label and re-enables it.
		submit.setText("正在执行操作");
		submit.setEnabled(false);

		String etv = et.getText().toString();

		// Text shorter than two characters is rejected before any request, so "a" gets the prompt
		// toast.
		if (etv == "" || etv.length() < 2) {
			Toast.makeText(this, "您好，请输入群发内容！", 0).show();
			submit.setText("开始群发");
			submit.setEnabled(true);
		} else {
			dialog = new ProgressDialog(this);
			dialog.setMessage("正在操作中，请稍等...");
			dialog.setCancelable(true);
			dialog.show();

			FinalHttp fh = new FinalHttp();
			// 设置参数
			AjaxParams params = new AjaxParams();
			// The sender id is sent as both id and fromUserId. The recipients are the comma list
			// built on the last resume.
			params.put("id", app.getCurrentUserId());
			params.put("app", "1");
			params.put("fromUserId", app.getCurrentUserId());
			params.put("content",etv );
			params.put("objectName", "RC:TxtMsg");
			params.put("toMe", "1");
			params.put("c", "member");
			params.put("a", "messagePublish");
			params.put("toUserId", UserNames);
			
			fh.post(app.getJumpUrl()+"index.php", params, new AjaxCallBack<String>() {
				@Override
				public void onSuccess(String Art) {
					try {
						JSONObject json = new JSONObject(Art);
						// Code "200" means success. Any other non-blank code shows the server's
						// message, and a blank code shows a generic error.
						String staticString = json.getString("code");
						String Msg = json.getString("message");
						if (staticString != null
								&& !staticString.trim().equals("")) {
							if (!staticString.trim().equals("200")) {
								Toast.makeText(SendMessQunActivity.this,
										Msg, 0).show();
								submit.setText("开始群发");
								submit.setEnabled(true);
								dialog.dismiss();
							} else if (staticString.trim().equals("200")) {
								et.setText("");
								submit.setText("开始群发");
								submit.setEnabled(true);
								dialog.dismiss();
								Toast.makeText(SendMessQunActivity.this,
										"-_- 群发成功！",
										0).show();
								
								// Emptying the table means the next resume finds no recipients and
								// closes the screen.
								DelUserSQun();
							}
						} else {
							Toast.makeText(SendMessQunActivity.this,
									"您好，出错了！", 0).show();
							submit.setText("开始群发");
							submit.setEnabled(true);
							dialog.dismiss();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(SendMessQunActivity.this,
								"-_- 您好，出错了！" + e.toString(),0).show();
						submit.setText("开始群发");
						submit.setEnabled(true);
						dialog.dismiss();
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					Toast.makeText(SendMessQunActivity.this, "网络连接失败！", 0).show();
					submit.setText("开始群发");
					submit.setEnabled(true);
					dialog.dismiss();
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		// Both are null-checked because opening the database or running a query may not have
		// happened.
		if (db != null)
			db.close();
		if (curdows != null)
			curdows.close();
		super.onDestroy();
	}

	/**
	 * @param 退出
	 */
	public void exit(View btn) {
		// finish() does not return early, so the draft text is still saved to the application
		// afterward when it is not blank.
		finish();
		String etv = et.getText().toString();
		if(!etv.trim().equals("")){
			app.setSendMessValue(etv);
		}		
	}
	
	public void MyUserInfo(View btn){
		Intent intent = new Intent(SendMessQunActivity.this, UserInfoActivity.class);
        startActivity(intent);
	}
	
	public void AddMessQun(View btn){
		// Starts a fresh instance of this same screen on top of the current one.
		Intent intent = new Intent(SendMessQunActivity.this, SendMessQunActivity.class);
        startActivity(intent);
	}

	/**
	 * 留言提交
	 */
	public void GuestBookInfoSubmit(View btn){
		// Takes the same send path as the submit button.
		submitinfo();
	}
}
