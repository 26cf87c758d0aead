/*
 * Screen that edits the user's u_mobile field on the server. On creation, initdate sends a GET to
 * index.php with the current user id and fills the text box from data.u_mobile. AddJianQun sends
 * the edited text back with go=1 and a=myinfo and finishes on code "200". Both requests assign the
 * shared dialog field, and only their onSuccess handlers dismiss it. A parse error or a missing
 * key shows the exception text instead.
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

public class UserModifyu_mobileActivity extends Activity {
	private Applicationi app;
	private EditText titlee;
	private ProgressDialog dialog;
	/**
	 * The text most recently read from the box when submitting.
	 */
	private String title="";
	/**
	 * A static field, shared by all instances of this screen and kept after it closes; read and
	 * written through getUid and setUid.
	 */
	private static String uid = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_modifyu_mobile);
		app = (Applicationi)getApplication();
		app.getAppName();
		titlee=(EditText)findViewById(R.id.title);
		
		// loaded once, so a return to the screen keeps what the user typed
		initdate();
	}
	 
	 public void initdate(){
			dialog = new ProgressDialog(this);
			dialog.setMessage("请稍等，正在加载中...");
	        dialog.setCancelable(true);
	        // The user may cancel this dialog; the request keeps running and its callback still
	        // fills the box.
	        dialog.show();
			
			AjaxParams params = new AjaxParams();
			// No "a" or "go" parameters are sent, which separates this load from the save in
			// AddJianQun.
			params.put("id", app.getCurrentUserId());
			params.put("app", "1");
			params.put("c", "member");
			FinalHttp fh = new FinalHttp();  
		    fh.get(app.getJumpUrl()+"index.php",params, new AjaxCallBack<String>() {  
		        @Override  
		        public void onSuccess(String result) {
		        	try {  
		            	 JSONObject json = new JSONObject(result);
       	             String code = json.getString("code");
       	             String Msg = json.getString("message");
       	             // Success means the code is exactly "200" after trimming; otherwise the
       	             // server message is shown and the box is left as it was.
       	             if (code.trim().equals("200")) {
       	            	JSONObject jo = new JSONObject(json.getString("data"));
		            	// A JSON null arrives from getString as the string "null" and is shown as
		            	// empty. For example, a stored number shows as typed, while a null value
		            	// shows as a blank box.
		            	titlee.setText((jo.getString("u_mobile")!=null && !jo.getString("u_mobile").trim().equals("null"))?jo.getString("u_mobile"):"");
       	                dialog.dismiss();
       	             }else{
       	            	 dialog.dismiss();
       	            	 Toast.makeText(UserModifyu_mobileActivity.this,Msg, Toast.LENGTH_LONG).show();
       	            }
		                	            
		                } catch (JSONException e) {  
		                    e.printStackTrace();
		                    dialog.dismiss();
		                    Toast.makeText(UserModifyu_mobileActivity.this,e.toString(), Toast.LENGTH_LONG).show();
		                }  
		        }  
		    });
		}
	 
	 
	 /**
	  * The blank check trims, but the value sent is the untrimmed text. For example, "   " is
	  * rejected, while " 123 " is sent with its spaces.
	  */
	 public void AddJianQun(View btn){
		 title=titlee.getText().toString();
		 if(title.trim().equals("")){
			 Toast.makeText(UserModifyu_mobileActivity.this, "请输入联系电话",Toast.LENGTH_SHORT).show();
		 }else{
			 dialog = new ProgressDialog(this);
	    	 dialog.setMessage("请稍等，正在提交中...");
	         dialog.setCancelable(true);
	         dialog.show();
			 
			 AjaxParams params = new AjaxParams();
			 params.put("id", app.getCurrentUserId());
			 params.put("app", "1");
			 params.put("go", "1");
			 params.put("a", "myinfo");
			 params.put("c", "member");
			 params.put("u_mobile", title);
			 FinalHttp fh = new FinalHttp();  
			 // This is a GET request, so u_mobile and the user id both go into the query string.
			 fh.get(app.getJumpUrl()+"index.php",params, new AjaxCallBack<String>() {  
		        @Override  
		        public void onSuccess(String result) {
		        	 try {  
		            	 JSONObject json = new JSONObject(result);
         	             String code = json.getString("code");
         	             String Msg = json.getString("message");
         	             if (code.trim().equals("200")) {
       	                 Toast.makeText(UserModifyu_mobileActivity.this,Msg, Toast.LENGTH_LONG).show();
       	                 dialog.dismiss();
       	                 // Finishes after the success toast; no result is returned to the calling
       	                 // screen.
       	                 UserModifyu_mobileActivity.this.finish();
         	             }else{
         	            	 dialog.dismiss();
         	            	 Toast.makeText(UserModifyu_mobileActivity.this,Msg, Toast.LENGTH_LONG).show();
         	            }
		                	            
		                } catch (JSONException e) {  
		                    e.printStackTrace();
		                    dialog.dismiss();
		                    Toast.makeText(UserModifyu_mobileActivity.this,e.toString(), Toast.LENGTH_LONG).show();
		                }  
		        }  
		    });
		 }
	}
	 /**
		 * 流程--退出
		 * @param btn
		 */
		public  void exit(View btn){
			// Leaves without saving whatever is in the box.
			this.finish();
		}


		public static String getUid() {
			return uid;
		}


		public static void setUid(String uid) {
			UserModifyu_mobileActivity.uid = uid;
		}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.user_modifyu_mobile, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		// Returning true marks the settings item as handled without doing anything.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
