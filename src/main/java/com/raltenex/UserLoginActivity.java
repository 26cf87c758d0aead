/*
 * Login screen that checks a phone number and password, sends them to the server, and on success
 * records the user both in the shared Applicationi object and in a local SQLite UserInfo table.
 * onCreate opens or creates the database, and onResume calls init, which leaves the screen at once
 * when the app-wide login flag already reads "ok". LoginOK posts the credentials. Its callback
 * either stores the returned identity and moves to MyActivity, or shows a toast, dismisses the
 * dialog and restores the submit button. The database handle is shared by onCreate, the response
 * callback and onDestroy, which closes it.
 */
package com.raltenex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.util.StrUtil;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginActivity extends Activity {
	/**
	 * Phone-number input; LoginOK accepts its text only when it is 11 characters long and, once
	 * trimmed, starts with "1".
	 */
	private EditText sjhno;
	private EditText password;
	/**
	 * The phone and password as read at click time. The success callback later writes passwordStr
	 * into the UserInfo row and shshjnoStr into app.
	 */
	private String shjnoStr;
	private String passwordStr;
	/**
	 * Shared application object that supplies the database name, the server base URL, the login
	 * flag and the current user's identity fields.
	 */
	private Applicationi app;
	private Button submit;
	/**
	 * Created anew on each valid submit; every response path of that request dismisses it.
	 */
	private ProgressDialog dialog;
	
	/**
	 * Opened in onCreate and stays null if that open throws SQLException; onDestroy closes it when
	 * non-null.
	 */
	SQLiteDatabase db;
	/**
	 * Holds the cursor from the most recent UserInfo lookup so onDestroy can close it; each
	 * successful login replaces it.
	 */
	private Cursor curdows = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_login);
		app = (Applicationi)getApplication();
		TextView button2 = (TextView) findViewById(R.id.button2);
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserLoginActivity.this, RetrievePasswordActivity.class);
				startActivity(intent);
			}
		});
		try {
			 // The path is the files-directory string followed directly by app.getDbName(), with
			 // no separator added here.
			 db = SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString()+app.getDbName(), null);
			 Log.i("DatefileUrl:", getFilesDir().toString()+app.getDbName());
			 } catch (SQLException e) {
				e.printStackTrace();
		}  
	}
	
	/**
	 * init runs on every return to the foreground, so a login flag set to "ok" while another
	 * screen was shown closes this one.
	 */
	protected void onResume() {
		super.onResume();
		init();
	}
	
	//如果已经登录，就跳转到主页面
	public void init(){
		// The views are bound here rather than in onCreate, so LoginOK relies on onResume having
		// run at least once. getUserlogin() must not return null, because trim() is called on it.
		sjhno = (EditText) findViewById(R.id.sjhno);
		password = (EditText) findViewById(R.id.password);
		submit = (Button) findViewById(R.id.submit);
		String userlogin=app.getUserlogin();
		if(userlogin.trim().equals("ok")){
			// finish() takes this screen off the back stack, so Back from MyActivity does not
			// return to the login form.
			this.finish();
			Intent intent = new Intent(this, MyActivity.class);
			startActivity(intent);
		}
	}
	
	// 登录界面中的返回按钮
	public  void exit(View btn){
		finish();
	}
	
	public  void LoginOK(View btn){//如果是登录成功，则将数据填入UserInfo表
		 shjnoStr = sjhno.getText().toString();
		 passwordStr = password.getText().toString();
		// The button is disabled at once so that repeated taps do not send duplicate requests.
		// Every exit path below puts back the "登  录" text and re-enables it.
		submit.setText("正在执行登录");
		submit.setEnabled(false);
		//	 判断手机号码输入是否为空,或者长度不是11位，或者不是1开始的，提示重新输入
		if(shjnoStr=="" || shjnoStr.length()!=11 || !shjnoStr.trim().startsWith("1")){
			Toast.makeText(this, "您好，请输入手机号！", Toast.LENGTH_SHORT).show();
			submit.setText("登  录");
			submit.setEnabled(true);
		
		}else if(passwordStr=="" || passwordStr.trim().length()<6){
			Toast.makeText(this, "您好，请输入正确的密码！", Toast.LENGTH_SHORT).show();
			submit.setText("登  录");
			submit.setEnabled(true);
		
		}else{
			dialog = new ProgressDialog(this);
			dialog.setMessage("请等待一下，正在登录验证中...");
			// A cancelable dialog can be dismissed with Back, but nothing ties it to the request,
			// so the callback below still runs.
			dialog.setCancelable(true);
			dialog.show();
			
			FinalHttp fh = new FinalHttp();
			// 密码放在POST正文中，不进地址
			AjaxParams params = new AjaxParams();
			params.put("c", "member");
			params.put("a", "login");
			params.put("user", shjnoStr);
			params.put("pass", passwordStr);
			params.put("client", "android");
			params.put("go", "1");
			params.put("app", "1");
			// All seven values go as form fields of one POST to app.getJumpUrl() + "index.php".
			// The library runs the callback methods once the reply or the error arrives.
			fh.post(app.getJumpUrl()+"index.php", params, new AjaxCallBack<String>() {  
		        @Override  
		        public void onSuccess(String result) {
		        	try {  
		            	 JSONObject json = new JSONObject(result);
         	             // getString throws JSONException when "code" or "message" is missing,
         	             // which sends control to the catch block.
         	             String code = json.getString("code");
         	             String Msg = json.getString("message");
         	             // A code that is blank after trimming takes the generic-error branch at
         	             // the end rather than being shown as a server message.
         	             if (code!=null && !code.trim().equals("")) {
         	            	 if(!code.trim().equals("200")){
         						Toast.makeText(UserLoginActivity.this,Msg, Toast.LENGTH_SHORT).show();
         						submit.setText("登  录");
         						submit.setEnabled(true);
         						dialog.dismiss();
         					 }else if(code.trim().equals("200")){
     	            	// "data" is read as a string and parsed again. This works whether the
     	            	// server sends a nested object, whose text getString returns, or a
     	            	// JSON-encoded string.
     	            	JSONObject jo = new JSONObject(json.getString("data"));
		            	app.setUserName(jo.getString("user"));
		            	app.setUserId(jo.getString("id"));
		            	app.setGid(jo.getString("gid"));
		            	app.setToken(jo.getString("token"));
		            	//查询本地库中是否已有该用户
		            	curdows = db.rawQuery("select UserId,UserName,UserLoginName,UserLoginPass,User_photo,addTime,netId from UserInfo where UserId=?",new String[]{jo.getString("id")});
						// The same values serve both paths, so on update User_photo, User_Mobile
						// and User_Addr are reset to empty and addTime becomes the current time on
						// every login.
						ContentValues values = new ContentValues();
						values.put("UserId", jo.getString("id"));
						values.put("UserName", jo.getString("user"));
						values.put("UserLoginName", jo.getString("user"));
						values.put("UserLoginPass", passwordStr);
						values.put("addTime", StrUtil.getcur_en_time());
						values.put("User_photo", "");
						values.put("Usertoken", jo.getString("token")); 
						values.put("User_Mobile","");
						values.put("User_Addr", "");
						values.put("User_type", "1");
						values.put("UserGid", jo.getString("gid")); 
						//更新或者新增数据到本地库
						if(curdows.getCount()>0){
							db.update("UserInfo", values, "UserId=?", new String[]{jo.getString("id")});
						}else{	
							db.insert("UserInfo", null, values);
						}
     	            	   // This replaces the "user" value set on app above with the phone number
     	            	   // as typed.
     	            	   app.setUserName(shjnoStr);
     	            	   // init reads this "ok" flag on later resumes to skip the login form.
     	            	   app.setUserlogin("ok");
			               dialog.dismiss();
						   finish();
         	            	Intent intent = new Intent(UserLoginActivity.this, MyActivity.class);
         			        startActivity(intent);
         			       }
         	             }else{
         	            	 Toast.makeText(UserLoginActivity.this,"您好，出错了！", Toast.LENGTH_SHORT).show();
         	            	 submit.setText("登  录");
         	            	 submit.setEnabled(true);
         	            	 dialog.dismiss();
         	            }
		                 	            
		                } catch (JSONException e) {  
		                    e.printStackTrace();  
		                    Toast.makeText(UserLoginActivity.this,"-_- 您好，出错了！"+e.toString(), Toast.LENGTH_SHORT).show();
		                    submit.setText("登  录");
		                    submit.setEnabled(true);
     	            	 dialog.dismiss();
		                }  
		        }  

		        @Override
		        public void onFailure(Throwable t, int errorNo, String strMsg) {
		        	Toast.makeText(UserLoginActivity.this,"网络连接失败！", Toast.LENGTH_SHORT).show();
		        	submit.setText("登  录");
		        	submit.setEnabled(true);
		        	dialog.dismiss();
		        }
		    });
		}
	}
	
	public  void weixinLogin(View btn){//微信登录
		Toast.makeText(UserLoginActivity.this,"您好，微信登录此功能还未开发！", Toast.LENGTH_SHORT).show();
    }
	
	public  void weiboLogin(View btn){//微博登录
		Toast.makeText(UserLoginActivity.this,"您好，微博登录此功能还未开发！", Toast.LENGTH_SHORT).show();
    }
	
	public  void qqLogin(View btn){//QQ登录
		Toast.makeText(UserLoginActivity.this,"您好，QQ登录此功能还未开发！", Toast.LENGTH_SHORT).show();
    }
	
	public  void WjPassword(View btn){//忘记密码
		Intent intent = new Intent(this, RetrievePasswordActivity.class);
        startActivity(intent);
    }

	/**
	 * Unlike WjPassword, this finishes the login screen, so Back from registration does not return
	 * to it.
	 */
	public  void OpenUserRegistry(View btn){//用户注册
		Intent intent = new Intent(this, UserRegistryActivity.class);
        startActivity(intent);
        this.finish();
    }

	
	
	@Override
	protected void onDestroy() {  
	        // Either handle can be null: db when opening failed, and curdows when no login has
	        // succeeded.
	        if (db != null) {
	        	db.close();  
	        }  
	        if(curdows!=null){
	        	curdows.close(); //防止资源泄露
	        }
	        super.onDestroy();
	     
	   }
}
