/*
 * Collects multi-line feedback text and posts it to index.php under the shared application
 * object's jump URL, together with the current user id. onResume switches the single button
 * between a login action and a submit action based on the shared login state, and on the first
 * unauthenticated resume it opens the login screen once. submitinfo disables the button while a
 * request runs, and each handled outcome re-enables it and restores the submit label.
 */
package com.raltenex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class GuestBookInfoActivity extends Activity {
	private EditText et;
	private Button submit;
	private ProgressDialog dialog;
	/**
	 * Shared application object that holds the login state, the current user id and the server
	 * URLs.
	 */
	private Applicationi app;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guest_book_info);
		app=(Applicationi) getApplication();
		app.getAppName();
		this.submit=(Button) findViewById(R.id.button1);
		et=(EditText) findViewById(R.id.editText2);
		et.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);// 设置多行输入
		et.setGravity(android.view.Gravity.TOP);// 设置从顶端开始输入
		et.setSingleLine(false);// 设置为多行，与上面的一行参数效果一样
		et.setHorizontallyScrolling(false);// 设置水平滚动永久关闭,即释放水平内容边距.
		
	}
	
	/**
	 * Finishes the screen, then stores any non-blank typed text in the application object so the
	 * draft is kept after this activity closes; whitespace-only text is dropped.
	 */
	public void exit(View btn){
		this.finish();
		String etv=et.getText().toString();
		if(!(etv.trim().equals(""))){
			app.setGuestbookvalue(etv);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Not logged in and no login prompt shown yet: open the login screen and set the flag, so
		// later resumes fall through to the next branch instead of reopening it.
		if(!(app.getUserlogin().trim().equals("ok"))&&(!app.getIslogin())){
			Intent itent=new Intent(GuestBookInfoActivity.this,UserLoginActivity.class);
			startActivity(itent);
			app.setIslogin(true);
		}else if(!(app.getUserlogin().trim().equals("ok"))){
			submit.setText("登录");
			submit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent itent=new Intent(GuestBookInfoActivity.this,UserLoginActivity.class);
					startActivity(itent);
					return;
				}
			});
		}else if(submit.getText().toString().trim().equals("登录")){
			submit.setText("提   交");
			submit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					submitinfo();
				}
			});
		}
		
	}
	/**
	 * Layout click handler that sends the same request as the submit listener.
	 */
	public void GuestBookInfoSubmit(View btn){
		submitinfo();
		
		
	}
	public void submitinfo(){
		
		// Disable the button first so repeated taps cannot send duplicates while the request runs.
		submit.setText("正在执行操作");
		submit.setEnabled(false);
		final String etv=et.getText().toString();
		// The text needs at least two characters, spaces included; for example "a" is rejected
		// with a prompt, while "ok" is sent.
		if(etv!="" && etv.length()>=2){
			dialog = new ProgressDialog(this);
			dialog.setMessage("请等待一下，正在操作中...");
			dialog.setCancelable(true);
			dialog.show();
			FinalHttp fh=new FinalHttp();
			
			AjaxParams params=new AjaxParams();
			// Apart from the user id and the body, the fields are fixed values sent with every
			// submission.
			params.put("id", app.getCurrentUserId());
			params.put("app", "1");
			params.put("tid", "31");
			params.put("body",etv);
			params.put("title", "意见反馈");
			params.put("c", "message");
			params.put("a", "add");
			fh.post(app.getJumpUrl()+"index.php",params, new AjaxCallBack<String>() {
				@Override
					public void onSuccess(String response) {
						try {
							JSONObject json = new JSONObject(response);
							String code = json.getString("code");
							String message = json.getString("message");
							// json.getString throws for a missing key, so a response without code
							// or message lands in the JSONException branch; an empty code gets the
							// generic error.
							if(code!=null && !code.trim().equals("")){
								if(!code.trim().equals("200")){
									Toast.makeText(GuestBookInfoActivity.this, message, 0).show();
									submit.setText("提   交");
									submit.setEnabled(true);
									dialog.dismiss();
								}else if(code.trim().equals("200")){
									// Only a 200 clears the input; other codes keep the text so
									// the user can resend it.
									et.setText("");
									submit.setText("提   交");
									submit.setEnabled(true);
									dialog.dismiss();
									Toast.makeText(GuestBookInfoActivity.this, "-_- 真幸运，提交成功了！", 0).show();
								}

							}else{
								Toast.makeText(GuestBookInfoActivity.this, "您好，出错了！", 0).show();
								submit.setText("提   交");
								submit.setEnabled(true);
								dialog.dismiss();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(GuestBookInfoActivity.this, "-_- 您好，出错了！"+e.toString(), 0).show();
							submit.setText("提   交");
							submit.setEnabled(true);
							dialog.dismiss();
						}
						
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						Toast.makeText(GuestBookInfoActivity.this, "网络连接失败！", 0).show();
						submit.setText("提   交");
						submit.setEnabled(true);
						dialog.dismiss();
					}
			});
		}else{
			Toast.makeText(GuestBookInfoActivity.this, "您好，请输入留言内容！",0).show();
			submit.setText("提   交");
			submit.setEnabled(true);
		}
	
	}
}
