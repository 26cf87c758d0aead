/*
 * Form for creating a course group. When AddJianQun is tapped, the four text fields are read,
 * turned into request parameters and sent with a GET to index.php under the application's jump
 * URL, along with the current user id. A 200 response shows the server message and closes the
 * screen; any other code shows the message and leaves the form filled for another try. The options
 * menu only inflates a menu and consumes the settings item.
 */
package com.raltenex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class JianQunActivity extends Activity {
	private Applicationi app;
	private EditText titlee,pricee,jse,sksje;
	private ListView listView1;
	private ProgressDialog dialog;
	FinalBitmap fb;
	List<Map<String, Object>> Datelist = new ArrayList<Map<String, Object>>();
	private SimpleAdapter adapter;
	/**
	 * Snapshots of the form values, taken on each AddJianQun call.
	 */
	private String title="",price="",lx="",js="",sksj="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jian_qun);
		app=(Applicationi) getApplication();
		app.getAppName();
		fb=FinalBitmap.create(this);
		titlee=(EditText) findViewById(R.id.editText1);
		pricee=(EditText) findViewById(R.id.editText2);
		jse=(EditText) findViewById(R.id.editText3);
		sksje=(EditText) findViewById(R.id.editText4);
	}
	
	public void AddJianQun(View btn){
		title=titlee.getText().toString();
		price=pricee.getText().toString();
		js=jse.getText().toString();
		sksj=sksje.getText().toString();
		// Only the title is required; price, js and sksj may be blank.
		if(title.trim().equals("")){
			Toast.makeText(JianQunActivity.this, "请输入课程名称", 0).show();
		}else{
			
			dialog = new ProgressDialog(this);
			dialog.setMessage("请稍等，正在建群中...");
			dialog.setCancelable(true);
			dialog.show();
			AjaxParams params=new AjaxParams();
			params.put("id", app.getCurrentUserId());
			params.put("app", "1");
			params.put("a", "shipin_add");
			params.put("c", "member");
			params.put("title", title);
			// A blank price is sent as "0"; otherwise the raw text is sent untrimmed.
			params.put("price", price.trim().equals("")?"0":price);
			// lx is "1" only for a non-blank price whose trimmed text is not "0". Examples: ""
			// gives price "0" and lx "0"; " 0 " gives price " 0 " and lx "0"; "25" gives price
			// "25" and lx "1".
			params.put("lx", ((!(price.trim().equals(""))&&(!(price.trim().equals("0"))))?"1":"0"));
			params.put("js", js);
			params.put("sksj", sksj);
			FinalHttp fh=new FinalHttp();
			fh.get(app.getJumpUrl()+"index.php", params,new AjaxCallBack<String>() {
						@Override
						public void onSuccess(String response) {
							try {
								JSONObject json = new JSONObject(response);
								String code = json.getString("code");
								String message = json.getString("message");
								// The dialog is dismissed before finish so it is gone before the
								// screen closes.
								if(code.trim().equals("200")){
									Toast.makeText(JianQunActivity.this,message, 1).show();
									dialog.dismiss();
									finish();
								}else{
									dialog.dismiss();
									Toast.makeText(JianQunActivity.this,message, 1).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								dialog.dismiss();
								Toast.makeText(JianQunActivity.this,e.toString(), 1).show();
							}
						}

						@Override
						public void onFailure(Throwable t, int errorNo, String strMsg) {
							dialog.dismiss();
							Toast.makeText(JianQunActivity.this,"网络连接失败！", 1).show();
						}

			});
		}
	}
	public void exit(View btn){
	finish();	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.jian_qun, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
