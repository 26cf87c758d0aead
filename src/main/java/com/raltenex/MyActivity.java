/*
 * Account hub screen. It shows or hides menu rows by the user's group id, checks login state on
 * each resume, and refreshes the name and avatar from the server. onCreate builds the views and
 * then opens a local SQLite database under the app files directory; onDestroy closes it, and here
 * it is used only to remove the stored user row when the server answers 404. Each navigation
 * handler opens its target screen when the shared login value is "ok" and opens the login screen
 * otherwise. Login state, user id, name and URLs all live in the application object shared with
 * other screens.
 */
package com.raltenex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltenex.lib.CircleImageView;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class MyActivity extends Activity {
	/**
	 * Menu rows whose visibility init sets from the group id.
	 */
	private LinearLayout qun,qunl,zhifu2,zfline,openvip,openvipl;
	private Applicationi app;
	private CircleImageView imageview;
	FinalBitmap fb;
	SQLiteDatabase db;
	private TextView UserName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my);
		app=(Applicationi) getApplication();
		app.getAppName();
		String lo=app.getUserlogin();
		System.out.println(lo);
		fb=FinalBitmap.create(this);
		init();
		try {
			// The path is the files-directory string joined directly with the name from the
			// application object; if opening fails, the error is only logged and db stays null.
			db=SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString()+app.getDbName(), null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}
	public void init(){
		qun=(LinearLayout) findViewById(R.id.qun);
		qunl=(LinearLayout) findViewById(R.id.qunl);
		zhifu2=(LinearLayout) findViewById(R.id.zhifu2);
		zfline=(LinearLayout) findViewById(R.id.zfline);
		openvip=(LinearLayout) findViewById(R.id.openvip);
		openvipl=(LinearLayout) findViewById(R.id.openvipl);
		UserName=(TextView) findViewById(R.id.UserName);
		imageview=(CircleImageView) findViewById(R.id.imageView3);
		// Group rows start hidden and are shown only for group "4".
		qun.setVisibility(View.GONE);
		qunl.setVisibility(View.GONE);
		// Group "4" gets the group rows and loses the payment and VIP rows; group "3" keeps
		// payment but loses the VIP rows in the next check. Any other group leaves the payment and
		// VIP rows as the layout sets them.
		if(app.getGid().equals("4")){
			qun.setVisibility(View.VISIBLE);
			qunl.setVisibility(View.VISIBLE);
			zhifu2.setVisibility(View.GONE);
			zfline.setVisibility(View.GONE);
			openvip.setVisibility(View.GONE);
			openvipl.setVisibility(View.GONE);
			
		}
		if(app.getGid().equals("3")||app.getGid().equals("4")){
			openvip.setVisibility(View.GONE);
			openvipl.setVisibility(View.GONE);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// First unauthenticated resume: open login once and set the flag; later resumes take the
		// else branch.
		if((app.getUserlogin()==null || !(app.getUserlogin().trim().equals("ok")))&&(!app.getIslogin())){
			Intent itent=new Intent(MyActivity.this,UserLoginActivity.class);
			startActivity(itent);
			app.setIslogin(true);
		}else{
			// Still not logged in: the name field becomes a tappable login link.
			if(!(app.getUserlogin().trim().equals("ok"))){
				UserName.setText("请登录");
				UserName.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent itent=new Intent(MyActivity.this,UserLoginActivity.class);
						startActivity(itent);
						return;
					}
				});
			}else{
				UserName.setText(app.getUserName());
			}
			// The profile request is sent on every resume that reaches this branch, whether logged
			// in or not.
			initUserDateInfo();
		}
		
	}
	public void exit(View btn){
		this.finish();
	}

	@Override
	protected void onDestroy() {
		if (db != null) {
			db.close();
		}
		super.onDestroy();
	}
	
	/**
	 * Shows a success toast and closes the screen; no request is sent from here.
	 */
	public void GuestBookInfoSubmit(View btn){
		Toast.makeText(MyActivity.this, "留言成功！！", 0).show();
		this.finish();
		
	}
	
	
	/**
	 * Each handler below uses the same gate: a login value of "ok" opens the named screen,
	 * anything else opens the login screen, with no flag check as in onResume.
	 */
	public void MyUserInfo(View btn){
		if((app.getUserlogin().trim().equals("ok"))){
			Intent MyUserInfoIntent=new Intent(MyActivity.this,UserInfoActivity.class);
			startActivity(MyUserInfoIntent);
		}else{
			Intent itent=new Intent(MyActivity.this,UserLoginActivity.class);
			startActivity(itent);
		}
		
	}
	public void MySystemSetOK(View btn){
		if(app.getUserlogin().trim().equals("ok")){
			Intent MyUserInfoIntent=new Intent(MyActivity.this,SSetActivity.class);
			startActivity(MyUserInfoIntent);
		}else{
			Intent itent=new Intent(MyActivity.this,UserLoginActivity.class);
			startActivity(itent);
		}
		
	}
	public void OpenXiaoxi(View btn){
		if(app.getUserlogin().trim().equals("ok")){
			Intent MyUserInfoIntent=new Intent(MyActivity.this,MyMessListActivity.class);
			startActivity(MyUserInfoIntent);
		}else{
			Intent itent=new Intent(MyActivity.this,UserLoginActivity.class);
			startActivity(itent);
		}
		
		
	}
	public void OpenXiaoxiFa(View btn){
		if(app.getUserlogin().trim().equals("ok")){
			Intent MyUserInfoIntent=new Intent(MyActivity.this,UserNewsListActivity.class);
			startActivity(MyUserInfoIntent);
		}else{
			Intent itent=new Intent(MyActivity.this,UserLoginActivity.class);
			startActivity(itent);
		}
		
	}
	public void OpUserCollection(View btn){
		if(app.getUserlogin().trim().equals("ok")){
			Intent MyUserInfoIntent=new Intent(MyActivity.this,UserCollectionActivity.class);
			startActivity(MyUserInfoIntent);
		}else{
			Intent itent=new Intent(MyActivity.this,UserLoginActivity.class);
			startActivity(itent);
		}
		
	}
	public void OpenUserPay(View btn){
		if(app.getUserlogin().trim().equals("ok")){
			Intent MyUserInfoIntent=new Intent(MyActivity.this,UserPaymentActivity.class);
			startActivity(MyUserInfoIntent);
		}else{
			Intent itent=new Intent(MyActivity.this,UserLoginActivity.class);
			startActivity(itent);
		}
		
	}
	
	public void OpenUserm(View btn){
		if(app.getUserlogin().trim().equals("ok")){
			Intent MyUserInfoIntent=new Intent(MyActivity.this,OpenMemberActivity.class);
			startActivity(MyUserInfoIntent);
		}else{
			Intent itent=new Intent(MyActivity.this,UserLoginActivity.class);
			startActivity(itent);
		}
			
	}
	
	public void OpenCreatqun(View btn){
		if(app.getUserlogin().trim().equals("ok")){
			Intent MyUserInfoIntent=new Intent(MyActivity.this,UserKechengListActivity.class);
			startActivity(MyUserInfoIntent);
		}else{
			Intent itent=new Intent(MyActivity.this,UserLoginActivity.class);
			startActivity(itent);
		}
		
	}
	/**
	 * Fetches the current user's profile with the id in the query string, then updates the avatar
	 * and name; the progress dialog stays up until a response or failure dismisses it.
	 */
	public void initUserDateInfo(){
		final ProgressDialog dialogui=new ProgressDialog(this);
		dialogui.setMessage("请稍等，正在验证中...");
		dialogui.setCancelable(true);
		dialogui.show();
		FinalHttp fh=new FinalHttp();
		fh.get(app.getJumpUrl()+"index.php?c=member&id="+app.getCurrentUserId()+"&app=1", new AjaxCallBack<String>() {
			@Override
				public void onSuccess(String response) {
					try {
						JSONObject json = new JSONObject(response);
						String code = json.getString("code");
						json.getString("message");
						if(code!=null && !code.trim().equals("")){
							// On 404, the local row for the current id is deleted before the id is
							// cleared, since the delete reads it; the login value and name are
							// then blanked so the next resume treats the user as logged out.
							if(code.trim().equals("404")){
								try {
									db.delete("UserInfo", "UserId=?", new String[]{app.getCurrentUserId()});
									app.setUserId("");
									app.setUserlogin("");
									app.setUserName("");
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}
							// Any non-200 code, 404 included, only closes the dialog here.
							if(!code.trim().equals("200")){
								dialogui.dismiss();
							}else if(code.trim().equals("200")){
								dialogui.dismiss();
								// data arrives as a string holding a JSON object, so it is parsed
								// a second time.
								JSONObject jo=new JSONObject(json.getString("data"));
								jo.getString("user");
								String urlimg=jo.getString("user_photo");
								// The photo is shown only when present, not the text "null", and
								// longer than five characters after trimming.
								if(urlimg!=null && !urlimg.trim().equals("null") && urlimg.trim().length()>5){
									// A server-relative path gets the web URL prefix, so
									// "/up/a.jpg" becomes the web URL followed by "/up/a.jpg"; a
									// full URL is used as it is.
									if(urlimg.trim().startsWith("/")){
										urlimg=app.getWebUrl()+urlimg;
									}
									fb.display(imageview, urlimg);
								}
								// A literal "null" name is shown as empty text.
								UserName.setText(jo.getString("u_name") ==null || jo.getString("u_name").trim().equals("null") ? "" : jo.getString("u_name"));
							}
						}else{
							Toast.makeText(MyActivity.this, "您好，出错了！", 0).show();
							dialogui.dismiss();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(MyActivity.this, "-_- 您好，出错了！"+e.toString(), 0).show();
						dialogui.dismiss();
					}
					
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					dialogui.dismiss();
					Toast.makeText(MyActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
				}
		});
			
		
		
		
	}
}
