/*
 * Registers a new account from a phone number, a password and an SMS code, and can fill in the
 * code by itself when the SMS arrives. `yangzhengsub` asks the server to text a code to the number
 * and then starts a 60-second countdown on `button2`. While the activity is resumed, `smsReceiver`
 * reads incoming SMS, pulls out a 4-digit code and passes it through `mHandler` into the
 * `yanzheng` field. `RegistryOK` checks the inputs and posts the registration. On server code
 * "200" it calls `UpDateUserInfo`, which upserts the local `UserInfo` row, marks the user logged
 * in on the `Applicationi` object and switches to `UserLoginActivity`. The `bt`, `dialog` and
 * input fields are shared by every request callback, which restores the button after each failure.
 */
package com.raltenex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.raltenex.lib.CustomDialog;
import com.util.StrUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegistryActivity extends Activity {
	private Applicationi app;
	SQLiteDatabase db;
	private ProgressDialog dialog;
	public Button bt;
	public EditText yanzheng;
	public Button button2;
	private CustomDialog.Builder customBuilder; 
	public EditText sjhno;
	public EditText messword;
	private Cursor curdows = null;
	private String sjhnostr = "";
	private String password = "";
	private String yzm = "";
	private static final String SERVICECHECKNUM = "";
	/**
	 * Matches a run of exactly four digits with no digit on either side. "验证码: 2416" gives "2416",
	 * while "123456" gives no match because every 4-digit window has a digit beside it.
	 */
	private String patternCoder = "(?<!\\d)\\d{4}(?!\\d)";
	private String strContent;
	/* 把识别出的验证码填入输入框 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){ 
	    // Called with the message that `smsReceiver` sends. It copies whatever `strContent` holds
	    // at that moment into the code field and ignores the message's what value.
	    @Override
	    public void handleMessage(Message msg) { 
	    	 	if(yanzheng!=null)
	    	 		yanzheng.setText(strContent);
	    };
	};
	
	/* 自定义 广播接收器来接收信息 */
	private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
	     @Override
	     public void onReceive(Context context,Intent intent) {
	          // The "pdus" extra holds one raw PDU per SMS part. Each part is parsed and searched
	          // for a code on its own, so a code split across two parts is not found.
	          Object[] pdus = (Object[]) intent.getExtras().get("pdus");
	          for (Object pdu : pdus) {
	               byte[] pdusmessage = (byte[]) pdu;
	               SmsMessage sms = SmsMessage
	                         .createFromPdu(pdusmessage); // 把字节码 弄成可读的;
	               String message = sms.getMessageBody(); // 获取信息内容 比如我们常用的
	               // 验证码: 2416,【但是不一定是4位的】
	               Log.d("TAG", "message     " + message);
	               String from = sms.getOriginatingAddress(); // 获取发送方号码
	               Log.d("TAG", "from     " + from);
	               // 设置了指定短信接口号码时，不处理其他号码发来的短信
	               if (!SERVICECHECKNUM.equals(from.toString().trim())
	                         && !TextUtils.isEmpty(SERVICECHECKNUM)) {
	                    break;
	               }
	               Time time = new Time();
	               time.set(sms.getTimestampMillis());
	               String time3339 = time.format3339(true);
	               Log.d("TAG",from + "   " + message + "  " + time3339);
	               // Sender and body are stored first, but the handler is signalled only when a
	               // code is found, so a message without a code leaves the input field untouched.
	               strContent = from+"   "+message;
	               
	               if(!TextUtils.isEmpty(from)){
	               	// "您的验证码是 5831，请勿泄露" yields "5831". That value replaces `strContent` before
	               	// the handler posts it.
	               	String code = patternCode(message);
	               	if(!TextUtils.isEmpty(code)){
	               		strContent = code;
	               		 mHandler.sendEmptyMessage(1); 
	               	}
	               }
	          }
	     }
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_registry);
		app = (Applicationi) getApplication();
		try {
			// The path is the files directory string joined directly to `app.getDbName()` with no
			// separator added. If opening fails, `db` stays null, and `UpDateUserInfo` later
			// catches the resulting exception and still logs the user in through its finally
			// block.
			db = SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString()
					+ app.getDbName(), null);
			Log.i("DatefileUrl:", getFilesDir().toString() + app.getDbName());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// `init` runs on every resume, so the network state, view bindings and dialog builder are
		// refreshed each time the screen returns. The receiver is registered only after that.
		init();
		registerReceiver(smsReceiver, new android.content.IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in `onResume`. Unregistering a receiver that is not
		// registered throws IllegalArgumentException, so the two must stay balanced.
		unregisterReceiver(smsReceiver);
	}

	public void init() {
		// Must run before the check below, because it resets and then sets the network flag and
		// label on `app` that are read next.
		Network_state(UserRegistryActivity.this);
		sjhno = (EditText) findViewById(R.id.sjhno);
		messword = (EditText) findViewById(R.id.messword);
		yanzheng = (EditText) findViewById(R.id.yanzheng);
		bt = (Button) findViewById(R.id.button1);
		button2 = (Button) findViewById(R.id.button2);
		if (app.isNetwork_state() == true) {
			// Compares against the exact label that `Network_state` stores for Wi-Fi. Any other
			// connected type triggers the advisory toast.
			if (!app.getNetwork_stateinfo().trim().equals("WIFI网络")) {
				Toast.makeText(
						UserRegistryActivity.this,
						"您好，当前网络为" + app.getNetwork_stateinfo()
								+ "，建议在WIFI网络环境使用！", Toast.LENGTH_SHORT).show();
			}
			customBuilder = new CustomDialog.Builder(this);
			customBuilder.setPositiveButton("重新输入", 
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which){
									dialog.dismiss();
							}
			});
			// On focus the hint is stashed in the view's tag and cleared. On blur with empty text,
			// the stashed hint is put back, so the field shows either the typed text or its hint.
			yanzheng.setOnFocusChangeListener(
					new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								// 此处为得到焦点时的处理内容
								String hint = yanzheng.getHint().toString();
								yanzheng.setTag(hint);
								yanzheng.setHint("");
							} else {
								// 此处为失去焦点时的处理内容
								String read_str = yanzheng.getText().toString();
								if (read_str.trim().equals("")) {
									if (yanzheng != null
											&& yanzheng.getTag() != null) {
										String hint = yanzheng.getTag()
												.toString();
										yanzheng.setHint(hint);
									}
								}
							}
						}
					});
		} else {
			// Reached when `Network_state` found no connected network. The dialog's only button
			// calls System.exit(0), ending the whole process.
			AlertDialog.Builder builder = new AlertDialog.Builder(UserRegistryActivity.this)
					.setTitle("网络提示").setMessage("您好，当前未连接网络！请连接网址再来登录！");
			// 点击确定，退出程序
			setPositiveButton(builder);
			builder.setIcon(R.drawable.ic_launcher);
			AlertDialog ad = builder.create();
			ad.show();
		}
	}

	public void exit(View btn) {
		finish();
	}

	/**
	 * Validation runs in a fixed order: 11-character number, then a password of at least 6
	 * characters, then a non-blank code. Each rejection re-enables `bt`. A 10-character number
	 * fails at the first check without a request.
	 */
	public void RegistryOK(View btn) {
		sjhnostr = sjhno.getText().toString();
		password = messword.getText().toString();
		yzm = yanzheng.getText().toString();
		bt.setText("正在提交");
		bt.setEnabled(false);
		if (sjhnostr != null && sjhnostr.length()==11) {
			if (password != null && password.length() >= 6) {
				// 验证码由服务端核对
				if (yzm.trim().length() == 0) {
					Toast.makeText(UserRegistryActivity.this,
							"您好，请输入正确的验证码！",
							Toast.LENGTH_SHORT).show();
					bt.setText("注  册");
					bt.setEnabled(true);
				} else {
					dialog = new ProgressDialog(
							UserRegistryActivity.this);
					dialog.setMessage("请等待一下，正在注册验证中...");
					dialog.setCancelable(true);// 是否可以按回退键取消
					dialog.show();
					FinalHttp fh = new FinalHttp();
					AjaxParams params = new AjaxParams();
					params.put("u_mobile",sjhnostr);
					params.put("email", "someone@mail.example");
					params.put("user",sjhnostr);
					params.put("pass1", password);
					params.put("vercode", yzm);
					params.put("app", "1");
					params.put("token", "js");
					params.put("c", "member");
					params.put("a", "reg");
					params.put("go", "1");
					// Posts the registration with c=member, a=reg, go=1. The code in `vercode` is
					// checked by the server, not on the device.
					fh.post(app.getJumpUrl() + "index.php?", params,
							new AjaxCallBack<String>() {
								@Override
								public void onSuccess(String Art) {
									try {
										JSONObject json = new JSONObject(Art);
										String staticString = json.getString("code");
										String Msg = json.getString("message");
										if (staticString != null
												&& !staticString.trim()
														.equals("")) {
											// 返回码为200时注册成功
											if (!staticString
													.trim()
													.equals("200")) {
												Toast.makeText(
														UserRegistryActivity.this,
														Msg,
														Toast.LENGTH_SHORT)
														.show();
												bt.setText("注  册");
												bt.setEnabled(true);
												dialog.dismiss();
											} else {
												if (staticString
														.trim()
														.equals("200")) {
													// "data" is itself parsed as a JSON object and must
													// contain id, user and gid. On this path the button
													// stays disabled, because `UpDateUserInfo` finishes
													// the activity.
													JSONObject djson = new JSONObject(
															json.getString("data"));
													UpDateUserInfo(
															djson.getString("id"),
															djson.getString("user"),
															djson.getString("gid"));
													Toast.makeText(
															UserRegistryActivity.this,
															"您好，注册成功！正在自动登录中……",
															Toast.LENGTH_SHORT)
															.show();
												}
											}
										} else {
											Toast.makeText(
													UserRegistryActivity.this,
													"您好，出错了！",
													Toast.LENGTH_SHORT).show();
											bt.setText("注  册");
											bt.setEnabled(true);
											dialog.dismiss();
										}
									} catch (JSONException e) {
										e.printStackTrace();
										Toast.makeText(
												UserRegistryActivity.this,
												"-_- 您好，出错了！"
														+ e.toString(),
												Toast.LENGTH_SHORT).show();
										bt.setText("注  册");
										bt.setEnabled(true);
										dialog.dismiss();
									}
								}

								@Override
								public void onFailure(Throwable t, int errorNo, String strMsg) {
									Toast.makeText(UserRegistryActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
									bt.setText("注  册");
									bt.setEnabled(true);
									dialog.dismiss();
								}
							});
				}
			} else {
				Toast.makeText(UserRegistryActivity.this,
						"您好，请输入您的密码！", Toast.LENGTH_SHORT).show();
				bt.setText("注  册");
				bt.setEnabled(true);
			}
		} else {
			Toast.makeText(UserRegistryActivity.this,
					"您好，请输入您的手机号！", Toast.LENGTH_SHORT).show();
			bt.setText("注  册");
			bt.setEnabled(true);
		}
	}

	/**
	 * Upserts the account into the local `UserInfo` table keyed by `UserId`. It stores the
	 * password typed in `RegistryOK`, which is read from the `password` field.
	 */
	public void UpDateUserInfo(String userid, String username, String gid) {
		try {
			curdows = db
					.rawQuery(
							"select UserId,UserName,UserLoginName,UserLoginPass,User_photo,addTime,netId from UserInfo where UserId=?",
							new String[] { userid });
			ContentValues values = new ContentValues();
			values.put("UserId", userid);
			values.put("UserName", username);
			values.put("UserLoginName", username);
			values.put("UserLoginPass", password);
			values.put("addTime", StrUtil.getcur_en_time());
			values.put("User_photo", "");
			values.put("Usertoken", "");
			values.put("User_Mobile", "");
			values.put("User_Addr", "");
			values.put("User_type", "1");
			values.put("UserGid", gid);

			// A row count above zero means the user already exists, so the same values overwrite
			// it. Otherwise a new row is inserted.
			if (curdows.getCount() > 0) {
				db.update("UserInfo", values, "UserId=?",
						new String[] { userid });

			} else {
				db.insert("UserInfo", null, values);
			}
			curdows.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			// The finally block runs whether or not the database write succeeded. `setUserlogin`
			// is called twice, so its final value is "ok". The activity then finishes and opens
			// `UserLoginActivity`.
			String UserId = userid;
			app.setUserId(UserId);
			app.setUserlogin(username);
			app.setUserName(username);
			app.setUserlogin("ok");
			finish();
			Intent intent2 = new Intent(UserRegistryActivity.this,
					UserLoginActivity.class);
			startActivity(intent2);
		}
	}
// 获取验证码
	public void yangzhengsub(View btn) {
		sjhnostr = sjhno.getText().toString();
		yzm = yanzheng.getText().toString();
		// The register button `bt` is disabled while the code request runs. The resend countdown
		// is shown on `button2`.
		bt.setText("正在获取验证码");
		bt.setEnabled(false);
		if (sjhnostr != null && sjhnostr.length()==11) {
			dialog = new ProgressDialog(UserRegistryActivity.this);
			dialog.setMessage("正在获取验证码,请稍等...");
			dialog.setCancelable(true);// 是否可以按回退键取消
			dialog.show();
			// 验证码由服务端生成并通过短信发送
			FinalHttp fh = new FinalHttp();
			AjaxParams params = new AjaxParams();
			params.put("c", "member");
			params.put("a", "sms");
			params.put("app","1");
			params.put("mobile",sjhnostr);
			
			fh.get(app.getJumpUrl() + "index.php", params,new AjaxCallBack<String>() {
				@Override
				public void onSuccess(String Art) {
					try {
						String strdata = Art;
						// 带签名的进行转义字符截取才能解析；否则出错；
						if (Art != null && Art.startsWith("\ufeff")) {
							strdata = Art.substring(1);
						}
						JSONObject json = new JSONObject(strdata);

						String staticString = json.getString("code");
						String Msg = json.getString("message");

						if (staticString != null
								&& !staticString.trim()
										.equals("")) {
							// 返回码为200时验证码发送成功
							if (!staticString.trim().equals(
									"200")) {
								Toast.makeText(
										UserRegistryActivity.this, Msg,
										Toast.LENGTH_SHORT).show();
								bt.setText("注  册");
								bt.setEnabled(true);
								dialog.dismiss();
							} else if (staticString.trim().equals("200")) {
									Toast.makeText(UserRegistryActivity.this, Msg,
											Toast.LENGTH_SHORT).show();
									bt.setText("注  册");
									bt.setEnabled(true);
									dialog.dismiss();
									//开始倒计时
									TimeCount time = new TimeCount(60000, 1000);
									time.start();
							}
						} else {
							Toast.makeText(UserRegistryActivity.this,
									"您好，出错了！", Toast.LENGTH_SHORT)
									.show();
							bt.setText("注  册");
							bt.setEnabled(true);
							dialog.dismiss();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(UserRegistryActivity.this,
								"-_- 您好，出错了！" + e.toString(),
								Toast.LENGTH_SHORT).show();
						bt.setText("注  册");
						bt.setEnabled(true);
						dialog.dismiss();
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					Toast.makeText(UserRegistryActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
					bt.setText("注  册");
					bt.setEnabled(true);
					dialog.dismiss();
				}
			});

		} else {
			Toast.makeText(UserRegistryActivity.this,
					"您好，请输入您的手机号！", Toast.LENGTH_SHORT).show();
			bt.setText("注  册");
			bt.setEnabled(true);
		}
	}
	
	/**
	 * if the message is what we want(the message that includes the 4-size num),
	 * then start to extract the 4-size num,and return it
	 */
	private String patternCode(String patternContent) {
		// Returns null for empty input or when no isolated 4-digit run exists. Otherwise it
		// returns only the first match.
		if (TextUtils.isEmpty(patternContent)) {
			return null;
		}
		String patternCode = patternCoder;
		Pattern p = Pattern.compile(patternCode);
		Matcher matcher = p.matcher(patternContent);
		if (matcher.find()) {
			return matcher.group();
		}
		return null;
	}

	/* 定义一个倒计时的内部类 */
	private class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			button2.setText("获取验证码");
			button2.setClickable(true);
		}
		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			button2.setClickable(false);
			// Integer division truncates, so 45300 ms left shows "45秒后重新发送".
			button2.setText(millisUntilFinished / 1000 + "秒后重新发送");
		}
	}

	/**
	 * 获取网络状态
	 * 
	 * @param context
	 *            上下文
	 */
	@SuppressLint("DefaultLocale")
	public void Network_state(Context context) {
		// Starts as not connected, so an exception or a missing or disconnected network leaves the
		// flag false.
		app.setNetwork_state(false);
		int mNETWORK_TYPE_WIFI = 1;
		int mNETWORK_TYPE_WAP = 2;
		int mNETWORK_TYPE_NET = 3;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null) {
				NetworkInfo networkInfo = connectivityManager
						.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo != null
						&& networkInfo.isConnected()
						&& networkInfo.getState() == NetworkInfo.State.CONNECTED) {

					int iNetType = 0;
					int nType = networkInfo.getType();
					if (nType == ConnectivityManager.TYPE_MOBILE) {
						String stringExtra = networkInfo.getExtraInfo();

						if (!TextUtils.isEmpty(stringExtra)) {

							// The extra info is lowercased first, so "CMNET" and "cmnet" both map
							// to 3. Any other non-empty value maps to 2.
							if (stringExtra.toLowerCase().equals("cmnet")) {
								iNetType = mNETWORK_TYPE_NET;
							} else {
								iNetType = mNETWORK_TYPE_WAP;
							}
						}
					} else if (nType == ConnectivityManager.TYPE_WIFI) {
						iNetType = mNETWORK_TYPE_WIFI;
					}
					Log.d("netType", iNetType + "");
					if (iNetType == mNETWORK_TYPE_WIFI) {
						app.setNetwork_stateinfo("WIFI网络");// 当前为无线网络
					} else if (iNetType == mNETWORK_TYPE_WAP) {
						app.setNetwork_stateinfo("WAP网络");
					} else if (iNetType == mNETWORK_TYPE_NET) {
						app.setNetwork_stateinfo("NET网络");
					} else {
						app.setNetwork_stateinfo("非WIFI网络");
					}
					app.setNetwork_state(true);
				}
			}
		} catch (Exception e) {
			Log.v("Net——error", e.toString());
		}
	}

	// 点击确定，退出程序
	private AlertDialog.Builder setPositiveButton(AlertDialog.Builder builder) {
		return builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						System.exit(0);
					}
				});
	}

	/**
	 * 设置取消按钮，点击不做处理
	 */
	private AlertDialog.Builder setNegativeButton(
			AlertDialog.Builder builder) {
		// Adds a "取消" button whose listener does nothing, so clicking it only closes the dialog.
		return builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
	}

	/**
	 * Same numeric codes as the local Wi-Fi, WAP and NET values in `Network_state`.
	 */
	public static final int NETTYPE_WIFI = 1;
	public static final int NETTYPE_CMWAP = 2;
	public static final int NETTYPE_CMNET = 3;

}
