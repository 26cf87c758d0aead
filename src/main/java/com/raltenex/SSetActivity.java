/*
 * Shows a settings screen with the installed version, a fixed size label and buttons for leaving,
 * the guest book and the about page. Each time the screen returns to the foreground it fetches a
 * JSON version file from the app's web URL. If the server flags an update with a higher version
 * number, it labels textView3 and offers a dialog. Accepting the dialog starts UpDateService with
 * the app name and download URL. Shared values such as the version, URLs and app name come from
 * the Applicationi object cached in onCreate.
 */
package com.raltenex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.util.UpDateService;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置
 * @FileName:SSetActivity.java
 *
 */
public class SSetActivity extends Activity {
	private Applicationi app;
	private TextView textView3;
	private TextView sizeText;
	private TextView versionText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sset);
		// Cached before init() because init() reads the version from it.
		app=(Applicationi) getApplication();
		init();
	}
	
	/**
	 * The check runs on every resume, not once, so coming back from another screen fetches the
	 * file again and can show the dialog again.
	 */
	protected void onResume(){
		 super.onResume();
		 isDownloadV();
	}
	
	public void init(){
		versionText=(TextView) findViewById(R.id.TextView02);
		sizeText=(TextView) findViewById(R.id.TextView05);
		textView3=(TextView) findViewById(R.id.textView3);
		versionText.setText("V "+app.getVersionCode());
		sizeText.setText("0kb");
	}
	
	/**
	 * @param 退出
	 */
	public void exit(View btn){
		finish();
	}
	
	public void GuestBookOk(View btn){
		Intent intent = new Intent(SSetActivity.this, GuestBookInfoActivity.class);
        startActivity(intent); 
	}
	
	/**
	 * 关于我们
	 * @param btn
	 */
	public void OpenAboutUs(View btn){
		Intent intent = new Intent(SSetActivity.this, ArtViewActivity.class);
		// The target screen's title and article id are passed through its static setters rather
		// than intent extras, so they are set before startActivity.
		ArtViewActivity.setArtTile("关于我们");
		ArtViewActivity.setId("54");
		ArtViewActivity.setArtContent("");
		ArtViewActivity.setArtTitleTimeValue("");
        startActivity(intent);
	}
		
	/**
	 * 检查是否有新版本，有则提示更新
	 */
	public void isDownloadV(){
	       FinalHttp fh = new FinalHttp();
	       // The request is asynchronous and only onSuccess is handled, so a failed request leaves
	       // the screen unchanged.
	       fh.get(app.getWebUrl()+"/down/androidyv.txt", new AjaxCallBack<String>() {
	            
	            @Override
	            public void onSuccess(String Art) {
	                try {
	                	// Any key missing from the response makes getString throw JSONException,
	                	// which ends in the catch with no update shown.
	                	JSONObject json = new JSONObject(Art);
	                	
	                    String staticString=""; 
	                    String versionCode="";
	                    String appUrl="";
	                    String appUpDateInfo="";
	                    
	                    if(json.getString("staticString")!=null){
	                    	staticString=json.getString("staticString");
		                }
	                    if(json.getString("versionCode")!=null){
	                    	versionCode=json.getString("versionCode");
		                }
	                    if(json.getString("appUrl")!=null){
	                    	appUrl=json.getString("appUrl");
		                }
	                    if(json.getString("appUpDateInfo")!=null){
	                    	appUpDateInfo=json.getString("appUpDateInfo");
		                }
	                
		                // An update is offered only when staticString trims to "YES", versionCode
		                // is non-blank and it parses above the installed version. For example,
		                // server "2.1" against installed 2 labels the screen "New V2.1".
		                if(staticString.trim().equals("YES")){
		                	if(versionCode!=null&&!versionCode.trim().equals("")){
		                		double vc=Double.parseDouble(versionCode);
		                		if(vc>app.getVersionCode()){
		                			textView3.setText("New V"+vc);
		                			// The dialog also requires a server version other than "1" and
		                			// an activity that is not finishing, so no dialog is attached
		                			// to a closing window.
		                			if(staticString.trim().equals("YES")&&!versionCode.trim().equals("1")&&!isFinishing()){
		              		      	  AlertDialog.Builder b=new  AlertDialog.Builder(SSetActivity.this);  
		                			  b.setTitle("版本更新"); 
				              		  b.setIcon(R.drawable.ic_launcher); 
				              		  b.setMessage("目前版本："+app.getVersionCode()+"\n更新版本："+versionCode+"\n更新摘要："+appUpDateInfo);
				              		  // A final copy lets the anonymous click listener capture the
				              		  // download URL.
				              		  final String s1 = appUrl; 
				              		  b.setPositiveButton("现在更新", new DialogInterface.OnClickListener() {   
				              		       @Override 
				              		       public void onClick(DialogInterface dialoginterface, int i) {  
				              		    	// The download runs in UpDateService, which receives
				              		    	// the app name and URL under the two extra keys.
				              		    	Intent intent = new Intent(SSetActivity.this, UpDateService.class);
				              		    	intent.putExtra("Key_App_Name", app.getAppName());
				              		    	intent.putExtra("Key_Down_Url", s1);
				              		    	startService(intent);
				              		       }   
				              		     });
				              		  b.setNegativeButton("稍后再说", new DialogInterface.OnClickListener() {  
					              		       @Override 
					              		       public void onClick(DialogInterface dialoginterface, int i) { 
					              		    	   dialoginterface.dismiss(); 
					              		       }   
					              		  }).show();
		                			}
		                		}
		                	}
			            }
	                } catch (JSONException e) {
	                    e.printStackTrace();
	                } 
	            }
	        });
	}
}
