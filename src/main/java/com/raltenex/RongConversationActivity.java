package com.raltenex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import java.util.Locale;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class RongConversationActivity extends FragmentActivity {
	
	private Applicationi app;
	private String mTargetId, mTargetIds;
	private ProgressDialog dialog;
	// 会话类型
	private Conversation.ConversationType mConversationType;
	/**
	 * Starts as the application's token and is replaced by the server's token when one is fetched;
	 * initRong always connects with this field.
	 */
	String token = "";
	FinalHttp fh = new FinalHttp();
	private TextView username;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rong_conversation);
		
		app = (Applicationi) this.getApplication();
		
		username = (TextView) findViewById(R.id.name);
		
		InItVoidDate();
		
		Intent intent = getIntent();
		
		getIntentDate(intent);
		
		// 得到连接的token
		token = app.getToken();
		
		// A null token, or one with fewer than five characters after trimming, counts as missing
		// and is fetched first.
		if(token == null || token.trim().length() < 5) {
			InitMyToken();
		}else {
	
			token = app.getToken();
			initRong();
		}
		
	}
	
	// 初始化我的 Token
	public void InitMyToken() {
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在加载中...");
		dialog.setCancelable(false);
		dialog.show();
		// The user id is sent as a query value; a good reply has code "200" and a "data" string
		// holding JSON with a "token" key.
		String url = app.getJumpUrl()  + "index.php?c=member&a=token_sx&app=1&id=" + app.getCurrentUserId();
		
		fh.get(url, new AjaxCallBack<String>() {

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject json = new JSONObject(response);
					String code = json.getString("code");
					String message = json.getString("message");
					
					// On any other code the server's message is shown and no connection is
					// attempted.
					if(code.trim().equals("200")) {
						JSONObject dataJson = new JSONObject(json.getString("data"));
						
						 token = dataJson.getString("token");
						dialog.dismiss();
						 initRong();
					}else {
						Toast.makeText(RongConversationActivity.this, message, Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					dialog.dismiss();
					Toast.makeText(RongConversationActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
				}
								
			}
		});
	}
	
	public void initRong() {
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在加载中...");
		dialog.setCancelable(false);
		dialog.show();
		
		// A rejected token leads to InitMyToken, whose success calls initRong again; success and
		// other errors only close the dialog.
		RongIM.connect(token,new RongIMClient.ConnectCallback() {

			@Override
			public void onTokenIncorrect() {
				Log.d("LoginActivity", "--onTokenIncorrect");
				dialog.dismiss();
				InitMyToken();
			}

			@Override
			public void onSuccess(String userid) {
				Log.d("LoginActivity", "--onSuccess" + userid);
				dialog.dismiss();
			}

			@Override
			public void onError(RongIMClient.ErrorCode errorCode) {
				Log.d("LoginActivity", "--onError" + errorCode);
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * 初始化一些控件，和数据
	 */
	public void InItVoidDate() {
		// Runs after username is assigned in onCreate; called earlier, this line would throw a
		// NullPointerException.
		username.setText("");
	
		RongIM.setLocationProvider(new RongIM.LocationProvider() {
			
			@Override
			public void onStartLocation(Context context, RongIM.LocationProvider.LocationCallback locationCallback) {
			}
			
		});
	}
	
	private void getIntentDate(Intent intent) {
		
		// The intent must carry a data URI, or getData() returns null and this line throws.
		mTargetId = intent.getData().getQueryParameter("targetId");
		mTargetIds = intent.getData().getQueryParameter("targetIds");
		
		
		// 根据 targetId 查询并显示聊天对应的名字
		initUserDate(mTargetId);
		
		// The last path segment, upper-cased, must match a ConversationType constant, or valueOf
		// throws IllegalArgumentException.
		mConversationType = Conversation.ConversationType.valueOf(intent.getData().getLastPathSegment().toUpperCase(Locale.getDefault()));

		enterFragment(mConversationType, mTargetId);
	}
	
	//根据 targetId 查询并显示聊天对应的名字
	public void initUserDate(final String userId) {
		
		try {
			FinalHttp fh = new FinalHttp();
			AjaxParams params = new AjaxParams();
			
			params.put("c", "member");
			params.put("app", "1");
			params.put("id", userId);
			// Sends c=member, app=1 and id=userId as query parameters to index.php under the app's
			// jump URL.
			fh.get(app.getJumpUrl() + "index.php", params,
					new AjaxCallBack<String>() {
						@Override
						public void onSuccess(String response) {
							try {
								JSONObject json = new JSONObject(response);
								String code = json.getString("code");
								json.getString("message");
								// An empty code shows a generic error; a non-empty code other than
								// "200" leaves the title blank without a message.
								if(code == null || code.trim().equals("")) {
									Toast.makeText(RongConversationActivity.this, "您好，出错了！", Toast.LENGTH_SHORT).show();
								}else {
										
									if(code.trim().equals("200")) {
										JSONObject dataJson = new JSONObject(json.getString("data"));
										String RealName = dataJson.getString("user");
										String user_photo = dataJson.getString("user_photo");
										
										username.setText(RealName);
										
										// The cache entry is keyed by the target id and filled
										// with the name and photo returned for it.
										RongIM.getInstance().refreshUserInfoCache(new UserInfo(userId, RealName, Uri.parse(user_photo)));
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(RongConversationActivity.this, "-_- 您好，出错了！" + e.toString(), Toast.LENGTH_SHORT).show();
							}
						}
					});
			
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "-_- 您好，出错了！" + e.toString(), Toast.LENGTH_SHORT).show();
		}
		
	
	}
	
	private void enterFragment(Conversation.ConversationType mConversationType,
			String mTargetId) {

		// The layout must declare a ConversationFragment with id conversation, otherwise fragment
		// is null and setUri throws.
		ConversationFragment fragment = (ConversationFragment) getSupportFragmentManager()
				.findFragmentById(R.id.conversation);
		Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName)
				.buildUpon()
				.appendPath("conversation")
				.appendPath(mConversationType.getName().toLowerCase())
				.appendQueryParameter("targetId", mTargetId).build();

		fragment.setUri(uri);

	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Takes a View so a layout click attribute can call it; it closes the screen.
	 */
	public void exit(View btn) {
		finish();
	}

	
}
