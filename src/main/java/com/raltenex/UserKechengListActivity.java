/*
 * Lists the signed-in user's courses from the server and lets each one be deleted after
 * confirmation. onResume calls initDateinfo, so the list reloads on first display and on each
 * return from another screen, including JianQunActivity opened by OpenNewsFa. A row's delete
 * button opens a CustomDialog through ShowHuiyuanInfo. Confirming calls DelQun, which sends the
 * delete request and, if the server answers code 200, calls initDateinfo to refill Datelist.
 */
package com.raltenex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.raltenex.lib.CustomDialog;
import com.util.StrUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserKechengListActivity extends Activity {
	FinalBitmap fb;
	private Applicationi app;
	List<Map<String, Object>> Datelist = new ArrayList<Map<String, Object>>();
	private SimpleAdapter adapter;
	private ListView listView1;
	/**
	 * Progress dialog used only by DelQun; initDateinfo uses its own local dialog.
	 */
	private ProgressDialog dialog;
	/**
	 * Reused as scratch state by the loading loop; a fresh map is assigned for each row before it
	 * is added.
	 */
	Map<String, Object> map = new HashMap<String, Object>();
	String NewsImage = "";
	private CustomDialog.Builder customBuilder;
	private CustomDialog cdialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_kecheng_list);
		app = (Applicationi) getApplication();
		app.getAppName();
		fb = FinalBitmap.create(this);
		init();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading here rather than in onCreate refreshes the list whenever the screen comes back
		// to the front.
		initDateinfo();
	}

	public void init() {
		listView1 = (ListView) findViewById(R.id.listView1);
		adapter = new SimpleAdapter(this, Datelist, R.layout.ketang_list,
				new String[] { "title", "jiaoshi", "addtime","price" }, new int[] {
						R.id.title, R.id.jiaoshi, R.id.addtime,R.id.price }) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
                final Button delbutton=(Button)view.findViewById(R.id.delbutton);
                // The position is captured so the click reads the row's id from Datelist when
                // tapped, not when bound.
                final int p=position;
                delbutton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ShowHuiyuanInfo(Datelist.get(p).get("id").toString());
					}
				});
				return view;
			}
		};
		listView1.setAdapter(adapter);
	}
	@SuppressWarnings({ "deprecation" })
	public void initDateinfo() {
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage("请稍等，加载中...");
		dialog.setCancelable(true);
		dialog.show();
		AjaxParams params = new AjaxParams();
		params.put("id", app.getCurrentUserId());
		params.put("app", "1");
		params.put("a", "shipin_search");
		params.put("c", "member");
		FinalHttp fh = new FinalHttp();
		fh.get(app.getJumpUrl() + "index.php", params,new AjaxCallBack<String>() {
				@Override
				public void onSuccess(String Art) {
					try {
						JSONObject json = new JSONObject(Art);
						String staticString = json.getString("code");
						String Msg = json.getString("message");
						if (staticString.trim().equals("200")) {
							// Clears before parsing, so a "data" array with no usable objects
							// leaves an empty list.
							Datelist.clear();
							JSONArray array = new JSONArray(json.getString("data"));
							if(array.length()>0){
								for (int i=0;i<array.length();i++) {
									JSONObject jo = (JSONObject) array.get(i);
									if(jo==null){
										continue;
									}
									if(jo.length()<1){
										continue;
									}
									  NewsImage = jo.getString("litpic");                 
									  // A litpic of four characters or fewer becomes ""; a longer
									  // one starting with "/" is prefixed with app.getWebUrl(),
									  // and any other value is kept unchanged.
									  if(NewsImage==null||NewsImage.trim().equals("")||NewsImage.trim().length()<=4){
										  NewsImage="";
									  }else{
										  if(NewsImage.trim().startsWith("/")){
											  NewsImage=app.getWebUrl()+NewsImage;
										  } 
									  } 
									  map = new HashMap<String, Object>();
									  // The server's addtime goes through StrUtil and is formatted
									  // with the pattern "MM-dd".
									  map.put("addtime", StrUtil.formatDate(StrUtil.getLongDateToString(jo.getString("addtime")), "MM-dd"));
									  map.put("litpic",NewsImage);
									  map.put("jiaoshi", jo.getString("jiaoshi"));
									  map.put("title", jo.getString("title"));
									  map.put("body", jo.getString("body"));                              
									  map.put("user",jo.getString("user"));
									  // Prefixing "￥" here means the price column shows the symbol
									  // without any layout change.
									  map.put("price","￥"+jo.getString("price"));
									  map.put("id", jo.getString("id"));
									  map.put("description", jo.getString("description"));
									  Datelist.add(map);
								}
							}
								   adapter.notifyDataSetChanged();
								   dialog.dismiss();
						}else{
							dialog.dismiss();
							// Toast duration 1 equals Toast.LENGTH_LONG.
							Toast.makeText(UserKechengListActivity.this,Msg, 1).show();
						}
					 } catch (JSONException e) {
						e.printStackTrace();
						dialog.dismiss();
						Toast.makeText(UserKechengListActivity.this,e.toString(), 1).show();
					}

				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					dialog.dismiss();
					Toast.makeText(UserKechengListActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
				}
			});
		  
	}
	/**
	 * Builds a confirm dialog in which the negative button, labelled as the delete action,
	 * dismisses and calls DelQun, and the positive button only dismisses.
	 */
	public void ShowHuiyuanInfo(final String id){
		customBuilder = new CustomDialog.Builder(this);
		customBuilder.setNegativeButton("确定删除",new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface cdialog, int which) {
						cdialog.dismiss();
						DelQun(id);
					}
				});
		customBuilder.setPositiveButton("稍后再议",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface cdialog, int which) {
						cdialog.dismiss();
					}
				});
		customBuilder.setTitle("温馨提示");
		customBuilder.setMessage("\n你好，你确定要删除此课程吗？\n\n删除将无法找回！");
		cdialog = customBuilder.create();
		cdialog.show();
	}
	@SuppressWarnings("deprecation")
	public void DelQun(String id){
		dialog = new ProgressDialog(this);
		dialog.setMessage("请稍等，正在删除中...");
		dialog.setCancelable(true);
		dialog.show();
		AjaxParams params = new AjaxParams();
		params.put("id", app.getCurrentUserId());
		params.put("app", "1");
		params.put("a", "shipin_del");
		params.put("c","member");
		params.put("sid",id);
		FinalHttp fh = new FinalHttp();
		fh.get(app.getJumpUrl() + "index.php", params,new AjaxCallBack<String>() {
				@Override
				public void onSuccess(String Art) {
					try {
						JSONObject json = new JSONObject(Art);
						String staticString = json.getString("code");
						String Msg = json.getString("message");
						if (staticString.trim().equals("200")) {
							Toast.makeText(UserKechengListActivity.this, Msg, 1).show();
							dialog.dismiss();
							// Reloading from the server, instead of removing the row locally,
							// keeps the list matched to the server's current state.
							initDateinfo();
						}else{
							dialog.dismiss();
							Toast.makeText(UserKechengListActivity.this,Msg, 1).show();
						}
					 } catch (JSONException e) {
						e.printStackTrace();
						dialog.dismiss();
						Toast.makeText(UserKechengListActivity.this,e.toString(), 1).show();
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					dialog.dismiss();
					Toast.makeText(UserKechengListActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
				}
			});
		  
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the user_kecheng_list menu; returning true shows it.
		getMenuInflater().inflate(R.menu.user_kecheng_list, menu);
		return true;
	}
	public void exit(View btn) {
		finish();
	}
	/**
	 * Opens JianQunActivity; coming back fires onResume, which reloads the list.
	 */
	public void OpenNewsFa(View btn){
		Intent intent = new Intent(UserKechengListActivity.this, JianQunActivity.class);
		startActivity(intent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The settings item is consumed here without any further action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
