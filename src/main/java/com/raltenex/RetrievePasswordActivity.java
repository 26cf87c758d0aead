/*
 * Resets an account password by phone verification: the user asks the server to text a code, then
 * submits the phone number, new password and code. Each `onResume` runs `init`, which first has
 * `Network_state` record the connection in the shared `Applicationi` object and then decides
 * whether to wire the form or show a blocking alert. `smsReceiver` is registered only between
 * `onResume` and `onPause`; it pulls a four-digit code from incoming texts and passes it through
 * `strContent` to `mHandler`, which fills `yanzheng`. `yangzhengsub` requests the code and reveals
 * the code row, and `RegistryOK` validates the fields, posts the reset and, on server code 200,
 * opens `UserLoginActivity`.
 */
package com.raltenex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.raltenex.lib.CustomDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class RetrievePasswordActivity extends Activity {

	/**
	 * These fields are looked up again on every `init` call, so they stay null until the first
	 * `onResume`.
	 */
	public EditText sjhno ,messword ,yanzheng;
	public Button bt ,button2;
	/**
	 * Inputs are copied here when a button is pressed, so the async callbacks read the phone
	 * number that was actually submitted.
	 */
	private String sjhnostr = "";
	private String password = "";
	private String yzm = "";
	/**
	 * Holds the code input row; it stays hidden until the code request gets a 200 reply.
	 */
	private LinearLayout linearLayout3; 
	/**
	 * `yangzhengsub` and `RegistryOK` both reuse this, so whichever request started last owns the
	 * dialog that the callbacks dismiss.
	 */
	private ProgressDialog dialog;
	private Applicationi app;
	
	SQLiteDatabase db;
	
	//判断当前网络环境是否为wifi、wap、net
	public static final int NETTYPE_WIFI = 0x01;
	public static final int NETTYPE_CMWAP = 0x02;
	public static final int NETTYPE_CMNET = 0x03;
	/**
	 * Written by `smsReceiver` and read later by `mHandler`; it holds the extracted code by the
	 * time the handler message is sent.
	 */
	private String strContent ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_retrieve_password);
		app = (Applicationi) this.getApplication();
		
		linearLayout3 = (LinearLayout) findViewById(R.id.linearLayout3);
		// The code row starts out `GONE` and is shown only in the `yangzhengsub` success branch.
		linearLayout3.setVisibility(View.GONE);
	}
	
	@Override
	protected void onResume() {
	super.onResume();
	init();
	// The receiver is registered on each resume and unregistered on each pause, so texts arriving
	// while the screen is in the background are not read.
	registerReceiver(smsReceiver, new android.content.IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
	}

	@Override
	protected void onPause() {
	super.onPause();
	unregisterReceiver(smsReceiver);
	}
	public void init(){
		//判断网络连接
		Network_state(RetrievePasswordActivity.this);
		sjhno = (EditText) findViewById(R.id.sjhno);
		messword = (EditText) findViewById(R.id.messword);
		yanzheng = (EditText) findViewById(R.id.yanzheng);
		bt = (Button) findViewById(R.id.button1);
		button2 = (Button) findViewById(R.id.button2);
		if (app.isNetwork_state()) {
			// The label is the text set by `Network_state`, so this toast appears for any
			// connected network other than Wi-Fi.
			if (!app.getNetwork_stateinfo().trim().equals("WIFI网络")) {
				Toast.makeText(RetrievePasswordActivity.this,"您好，当前网络为"+app.getNetwork_stateinfo()+"，建议在WIFI网络环境使用！",
					Toast.LENGTH_SHORT).show();
			}
			customBuilder = new CustomDialog.Builder(this);
			customBuilder.setPositiveButton("重新输入",  new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			  } 
			 }); 
			// The hint is moved into the view's tag while the field has focus; on blur it is
			// restored only if the field is still blank, so typed text never sits under a hint.
			yanzheng.setOnFocusChangeListener(new View.OnFocusChangeListener(){  
		        public void onFocusChange(View v,boolean hasFocus)
		        {
		        	if(hasFocus){
		        		String strVal =  yanzheng.getHint().toString();
		        		yanzheng.setTag(strVal);
		        		yanzheng.setHint("");
		        	}else{
		        		String strVal = yanzheng.getText().toString();
		        		if(strVal.trim().equals("") && yanzheng != null && yanzheng.getTag()!=null){
			        		String strVal2 =  yanzheng.getTag().toString();
			        		yanzheng.setHint(strVal2);
			        	}
		        	}
		        }
		    });
			
		}else {
			// With no connection, the only button on this alert calls `System.exit(0)` through
			// `setPositiveButton`, which ends the whole process rather than just this screen.
			AlertDialog.Builder builder = new AlertDialog.Builder(RetrievePasswordActivity.this).setTitle("网络提示")
					.setMessage("您好，当前未连接网络！请连接网址再来登录！");
			setPositiveButton(builder);
			builder.setIcon(R.drawable.ic_launcher);
			builder.create().show();
		}
	}
	
	/**
	 * 修改密码事件（四位随机码）
	 * @param btn
	 */
	public void RegistryOK(View btn){
		// The button is disabled before validation, and every failing branch below turns it back
		// on, so a double tap cannot send two resets.
		sjhnostr =sjhno.getText().toString();
		password =messword.getText().toString();
		yzm =yanzheng.getText().toString();
		
		bt.setText("正在提交");bt.setEnabled(false);
		// The checks run in order: phone length exactly 11, then password length of at least 6,
		// then a non-blank code; the first one that fails shows its toast and stops.
		if(sjhnostr !=null && sjhnostr.length()==11){
			if(password !=null && password.length()>=6){
				// 验证码由服务端核对
				if(yzm.trim().length()>0){
					// The dialog is cancelable, but cancelling does not stop the request, and its
					// callback still dismisses the dialog and resets the button.
					dialog =new ProgressDialog(RetrievePasswordActivity.this);
					dialog.setMessage("请等待一下，正在修改密码中...");
					dialog.setCancelable(true);
					dialog.show();
					FinalHttp fh = new FinalHttp();
					AjaxParams params = new AjaxParams();
					params.put("user", sjhnostr);
					params.put("pass1", password);
					params.put("code", yzm);
					params.put("c", "member");
					params.put("app", "1");
					params.put("go", "1");
					params.put("a", "reset_password_dx");
					// The body is posted as form parameters; `c`, `a`, `app` and `go` select the
					// server action, and `user`, `pass1` and `code` carry the input.
					fh.post(app.getJumpUrl()+"index.php"+"?", params, new AjaxCallBack<String>(){
						@Override
						public void onSuccess(String t) {
							try
					        {
					         // `getString` throws when `code` or `message` is missing, so a reply
					         // like `{"code":"200"}` ends up in the `JSONException` branch.
					         JSONObject json = new JSONObject(t);
					         //获取json代码中的所组成的参数
					         String code = json.getString("code");
					         String message = json.getString("message");
					         if(code !=null && !code.trim().equals("")){
					        	 // Any non-blank code other than "200" is a rejection, and its
					        	 // `message` is shown to the user as it stands.
					        	 if(!code.trim().equals("200")){
					        		 Toast.makeText(RetrievePasswordActivity.this, message,Toast.LENGTH_SHORT).show();
										bt.setText("修改密码");bt.setEnabled(true);dialog.dismiss();
					        	 }else if(code.trim().equals("200")){
					        		 //数据比对成功之后，保存本地
					        		 app.setUserName(sjhnostr);
					        		 Toast.makeText(RetrievePasswordActivity.this, "-_- 您好，修改密碼成功！",Toast.LENGTH_SHORT).show();
										// `finish` only marks this activity for closing, so the
										// `startActivity` call after it still runs and the login
										// screen replaces this one.
										finish();
										Intent intent2 = new Intent(RetrievePasswordActivity.this, UserLoginActivity.class);
										RetrievePasswordActivity.this.startActivity(intent2);
					        	 }
					         }else{
					        	 Toast.makeText(RetrievePasswordActivity.this, "您好，出错了！",Toast.LENGTH_SHORT).show();
									bt.setText("修改密码");bt.setEnabled(true);dialog.dismiss();
					         }
				        } catch (JSONException e) {
							e.printStackTrace();
							// The exception text is appended to the toast, so malformed replies
							// are visible on the device.
							Toast.makeText(RetrievePasswordActivity.this, "-_- 您好，出错了！" + e.toString(),Toast.LENGTH_SHORT).show();
							bt.setText("修改密码");bt.setEnabled(true);dialog.dismiss();
				        }
					}
					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						Toast.makeText(RetrievePasswordActivity.this, "网络连接失败！",Toast.LENGTH_SHORT).show();
						bt.setText("修改密码");bt.setEnabled(true);dialog.dismiss();
					}
					});
				}else {
					Toast.makeText(RetrievePasswordActivity.this,"您好，请输入正确的验证码！",Toast.LENGTH_SHORT).show();
					bt.setText("修改密码");bt.setEnabled(true);
				}
			
			}
			else {
				Toast.makeText(RetrievePasswordActivity.this,"您好，请输入您的密码！密码应大于6位数",Toast.LENGTH_SHORT).show();
				bt.setText("修改密码");bt.setEnabled(true);
			}
		}
		else {
			Toast.makeText(RetrievePasswordActivity.this,"您好，请输入您的手机号！",Toast.LENGTH_SHORT).show();
			bt.setText("修改密码");bt.setEnabled(true);
		}
	}
	
	/**
	 * Requests an SMS code for the number in `sjhno`; only the length check is done locally, and
	 * `yzm` is read here but not sent.
	 */
	public void yangzhengsub (View btn){
		sjhnostr =sjhno.getText().toString();		
		yzm =yanzheng.getText().toString();
		button2.setText("……");button2.setEnabled(false);
		// The empty if body means "valid"; anything other than 11 characters resets the button and
		// returns before any request is made.
		if(sjhnostr !=null && sjhnostr.length()==11){}else{
			Toast.makeText(RetrievePasswordActivity.this, "您好，请输入您的手机号！",Toast.LENGTH_SHORT).show();		
			button2.setText("获取验证码");button2.setEnabled(true);
			return;
		}
	    dialog = new ProgressDialog(RetrievePasswordActivity.this);
		dialog.setMessage("正在获取验证码,请稍等...");
		dialog.setCancelable(true);
		dialog.show();
		FinalHttp fh = new FinalHttp();
		AjaxParams params = new AjaxParams();
		params.put("c", "member");
		params.put("a", "sms");
		params.put("app", "1");
		params.put("mobile", sjhnostr);
		// Unlike the reset, this is a GET with the parameters added to the query string.
		fh.get(app.getJumpUrl()+"index.php", params,
					new AjaxCallBack<String>(){
					@Override
					public void onSuccess(String t) {
						try
				        {
							//分析数据
				        	String json2 = t;
				        	// A leading byte-order mark would make `JSONObject` fail to parse, so
				        	// it is stripped first; the reset reply gets no such cleanup.
				        	if(json2 != null && json2.startsWith("\ufeff"))
				        	     json2 = json2.substring(1);
							JSONObject json = new JSONObject(json2);
							//获取json代码中的所组成的参数
							String code = json.getString("code");
							String message = json.getString("message");
					         if(code !=null && !code.trim().equals("")){
					        	 if(!code.trim().equals("200")){
					        		 Toast.makeText(RetrievePasswordActivity.this,message,Toast.LENGTH_SHORT).show();
					        		 button2.setText("获取验证码");button2.setEnabled(true);dialog.dismiss();
					        	 }else if(code.trim().equals("200")){
					        		 Toast.makeText(RetrievePasswordActivity.this,message,Toast.LENGTH_SHORT).show();
					        		 // Both outcomes show the server's `message`, but only success
					        		 // reveals the code row and starts the countdown.
					        		 linearLayout3.setVisibility(View.VISIBLE);
					        		 button2.setText("获取验证码");button2.setEnabled(true);dialog.dismiss();
					        		//计时器
										TimeCount time = new TimeCount(60000, 1000);
										// Each successful request starts a new 60-second timer
										// with 1-second ticks, and earlier timers are not
										// cancelled.
										time.start();
										
										
					        	 }
					         }else{
					        	 Toast.makeText(RetrievePasswordActivity.this, "您好，出错了！",Toast.LENGTH_SHORT).show();
									button2.setText("获取验证码");button2.setEnabled(true);dialog.dismiss();
					         }
				        } catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(RetrievePasswordActivity.this, "-_- 您好，出错了！" + e.toString(),Toast.LENGTH_SHORT).show();
							button2.setText("获取验证码");button2.setEnabled(true);dialog.dismiss();
				        }
					}
					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						Toast.makeText(RetrievePasswordActivity.this, "网络连接失败！",Toast.LENGTH_SHORT).show();
						button2.setText("获取验证码");button2.setEnabled(true);dialog.dismiss();
					}
				});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.retrieve_password, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without doing anything.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}	
	
	/**
	 * `Handler` is bound to the main looper because the field is created on the UI thread, so
	 * `setText` runs on that thread whatever thread sent the message.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
       	 // The handler ignores `msg.what` and only copies `strContent` into the field.
       	 if(yanzheng != null){
       		yanzheng.setText(strContent);
       	 }
        }
	};
	
	
	/**
	 * Button handler that closes this screen without any request.
	 */
	public void exit(View btn){
	   finish();
	}
	
	/**
	 * Built in `init` with only a "re-enter" button that dismisses itself; `show` is never called
	 * on it here.
	 */
	private CustomDialog.Builder customBuilder ;
	

		
		/********************************************验证信息读取开始***************************************************************/
		/** 
		 * 短信收发广播类 
		 */  
		    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {  
		        // A text delivered as several PDUs is handled part by part, and each part is
		        // matched for a code on its own.
		        @Override  
		        public void onReceive(Context context, Intent intent) {  
		            // 提取短信消息   
		            Bundle bundle = intent.getExtras();  
		            // 获取最新接受的短信  
		            Object pdus[] = (Object[]) bundle.get("pdus");  
		            for (Object pdu : pdus) {
		            	byte[] pdu2 = (byte[])pdu;
		            	SmsMessage sms = SmsMessage.createFromPdu(pdu2);
		            	String message = sms.getMessageBody();
		            	Log.d("TAG", "message     " + message);       
		            	String from = sms.getOriginatingAddress();
		            	Log.d("TAG", "from     " + from);
		            	// 只有配置了服务号码时才停止处理
		            	if(!"".equals(from.toString().trim()) && !TextUtils.isEmpty(SERVICECHECKNUM)){
		            		return;
		            	}
		            	// The timestamp is formatted only for the log line below.
		            	Time time = new Time(); 
		            	time.set(sms.getTimestampMillis()); 
		            	String time2 = time.format3339(true); 
		            	
		            	
		            	
		            	Log.d("TAG", from + "   " + message + "  " + time2);  
		        		// This starts as sender plus body but is overwritten with the bare code
		        		// before the handler is signalled; if no code is found, the handler is not
		        		// called and the field is left as it was.
		        		strContent = from + "   " + message;
		        		if(!TextUtils.isEmpty(from)){
		        			
		        			String code = patternCode(message);
		        			if(!TextUtils.isEmpty(code)){
		        				strContent = code;
		        				mHandler.sendEmptyMessage(1);
		        			} 
		        		}    
		    		
		    		}   
		      }
		    };
	  
		    private static final String SERVICECHECKNUM = "";
		
		    /**
		     * Matches exactly four digits with no digit on either side, so "code 4821." gives
		     * "4821" while "48215" gives nothing.
		     */
		    private String patternCoder =  "(?<!\\d)\\d{4}(?!\\d)"; 
		    

		    /**
		     * Returns the first four-digit run in the text, or null for empty input or no match;
		     * the pattern is compiled again on every call.
		     */
		    private  String patternCode(String patternContent){
		        if(TextUtils.isEmpty(patternContent)){
		            return null;
		        }
		        Pattern p = Pattern.compile(patternCoder);
		        Matcher matcher = p.matcher(patternContent);
		        if(matcher.find()){
		            return matcher.group();
		        }
		        return null;
		    }
		/********************************************验证信息读取结束***************************************************************/
		    /**
		     * 倒计时类
		     */
		    private class TimeCount extends CountDownTimer {
		    	/**
		    	 * Each tick shows whole seconds left, e.g. 59999 ms gives "59秒后重新发送", and the
		    	 * button is made unclickable while it counts.
		    	 */
		    	public TimeCount(long millisInFuture, long countDownInterval) {
					super(millisInFuture, countDownInterval);
				}

				/**
				 * Restores the label and clickability; the `enabled` state was already restored
				 * when the request returned.
				 */
				@Override
				public void onFinish() {
					button2.setText("获取验证码");
					button2.setClickable(true);
				}

				@Override
				public void onTick(long millisUntilFinished) {
					button2.setClickable(false);
					button2.setText(millisUntilFinished / 1000 + "秒后重新发送");
				}
			}
		    
		    
		    public void Network_state(Context mcontext) {
		    	// The flag is cleared first, so any early exit (no manager, no active network, not
		    	// connected, exception) leaves it reported as disconnected.
		    	app.setNetwork_state( false);
		    	try{
		    	int netType=0;
		    	ConnectivityManager connMgr = (ConnectivityManager)
		    	mcontext.getSystemService(Context.CONNECTIVITY_SERVICE);

		    	if (connMgr != null ) {
		    	NetworkInfo mNetworkInfo = connMgr.getActiveNetworkInfo();
		    	 if(mNetworkInfo != null) {
		    		 if(mNetworkInfo != null && mNetworkInfo.isConnected() && mNetworkInfo.getState() == NetworkInfo.State.CONNECTED){
		    	    int nType = mNetworkInfo.getType();
		    	    if (nType == ConnectivityManager.TYPE_MOBILE) {
		    	    String extraInfo = mNetworkInfo.getExtraInfo();
		    	            // For mobile data, the extra info (the APN name) decides the label:
		    	            // "cmnet" with any letter case means NET, any other non-empty value
		    	            // means WAP, and an empty value leaves `netType` at 0.
		    	            if (!TextUtils.isEmpty(extraInfo)) {
		    	                if (extraInfo.toLowerCase().equals("cmnet")) {
		    	                netType = NETTYPE_CMNET;
		    	                } else {
		    	                netType = NETTYPE_CMWAP;
		    	                }
		    	            }
		    	        } else if (nType == ConnectivityManager.TYPE_WIFI) {
		    	        netType = NETTYPE_WIFI;
		    	        }
		    	    Log.d("netType", ""+netType);
		    	    if (netType == NETTYPE_WIFI) {
		    	    	app.setNetwork_stateinfo("WIFI网络");
		    	    } else if (netType == NETTYPE_CMWAP) {
		    	    	app.setNetwork_stateinfo("WAP网络");
		    	    }else if (netType == NETTYPE_CMNET) {
		    	    	app.setNetwork_stateinfo("NET网络");
		    	    }else {
		    	    	// Covers connected networks that are neither Wi-Fi nor mobile, and mobile
		    	    	// networks with no extra info.
		    	    	app.setNetwork_stateinfo("非WIFI网络");
		    	    }
		    	    // Connected is recorded only after the label has been set, so `init` never
		    	    // reads a label from an earlier call.
		    	    app.setNetwork_state(true); 
		    	    }
		    	    }
		    	    }
		    	    }
		    	    catch(Exception e){
		    	    // An exception leaves the state false and the earlier label unchanged.
		    	    Log.v("Net——error",""+e.toString());
		    	    }	
		    	    }
		    /**
		     * Adds a "确定" button that ends the process; it is used by the no-network alert in
		     * `init`.
		     */
		    private AlertDialog.Builder setPositiveButton(AlertDialog.Builder builder) {
				return builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						System.exit(0);
					}
				});
			}
			/**
			 * Adds a "取消" button whose click only closes the dialog.
			 */
			private AlertDialog.Builder setNegativeButton(AlertDialog.Builder builder) {
				return builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					
					}
				});
			}
}
