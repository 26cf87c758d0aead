/*
 * Shows the current user's own news items in a list and lets them view, edit or delete each one
 * through calls to the server. onCreate builds the adapter once over Datelist. Every onResume
 * fetches page 1 of the user's list again, clears Datelist and refills it, so returning from the
 * view or edit screens refreshes the rows. Row taps hand the item id to ArtViewActivity or
 * UserAddNewsinfoActivity through static setters before starting them. Delete goes through a
 * confirm dialog to DelNewsInfo, which reloads the list on a 200 reply; both requests share and
 * replace the dialog field.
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
import android.widget.LinearLayout;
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

public class UserNewsListActivity extends Activity {
	private ProgressDialog dialog;
	private ListView ListView1;
	private SimpleAdapter adapter;
	private CustomDialog.Builder customBuilder;
	private CustomDialog cdialog;
	/**
	 * The adapter keeps this same list object from init, so it is only ever cleared and added to
	 * in place, followed by notifyDataSetChanged.
	 */
	List<Map<String, Object>> Datelist = new ArrayList<Map<String, Object>>();
	List<Map<String, Object>> Datelist2 = new ArrayList<Map<String, Object>>();
	private Applicationi app;
	/**
	 * Reassigned to a fresh map for each parsed row in initDateinfo, so every row in Datelist gets
	 * its own map.
	 */
	Map<String, Object> map = new HashMap<String, Object>(); 
	FinalBitmap fb;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_news_list);
		app = (Applicationi) getApplication();
		app.getAppName();
		app.getUserlogin();
        fb = FinalBitmap.create(this);
		init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		initDateinfo();
		
	}
	

	public void init(){
		ListView1=(ListView)findViewById(R.id.listView1);
		// Keys bind to views as title to R.id.title, content to R.id.description and addtime to
		// R.id.time; "id" stays in each map only for the click handlers.
		adapter = new SimpleAdapter(this, Datelist, R.layout.usernewslistinfo,
		                new String[] { "title", "content","addtime" }, new int[] {
		                        R.id.title, R.id.description,R.id.time }){
				@Override
				public View getView(final int position, View convertView,
						ViewGroup parent) {
					// Listeners are set again every time a possibly recycled row is bound, and
					// they read the id from Datelist at click time using this bind's position.
					View view = super.getView(position, convertView, parent);
					LinearLayout dellin = (LinearLayout) view.findViewById(R.id.dellin);
				    LinearLayout newsl = (LinearLayout) view.findViewById(R.id.newsl);
				    LinearLayout editl = (LinearLayout) view.findViewById(R.id.editl);
				    dellin.setOnClickListener(new View.OnClickListener() {
				    	@Override
						public void onClick(View v) {
				    		DelNewsInfoAd(Datelist.get(position).get("id").toString());
						}
					});
				    newsl.setOnClickListener(new View.OnClickListener() {
				    	@Override
						public void onClick(View v) {
				    		Intent intent2 = new Intent(UserNewsListActivity.this, ArtViewActivity.class);
				    		// The id travels through a static setter rather than an Intent extra,
				    		// so it has to be set before startActivity.
				    		ArtViewActivity.setId(Datelist.get(position).get("id").toString());
		    				startActivity(intent2); 
						}
					});
				    editl.setOnClickListener(new View.OnClickListener() {
				    	@Override
						public void onClick(View v) {
				    		Intent intent2 = new Intent(UserNewsListActivity.this, UserAddNewsinfoActivity.class);
				    		UserAddNewsinfoActivity.setArcid(Datelist.get(position).get("id").toString());
		    				startActivity(intent2); 
						}
					});
					return view;
				}
		};
		ListView1.setAdapter(adapter);
	}
	 
	
	/**
	 * Parameters are fixed to tid 4 and page 1 plus the current user id, so only the server's
	 * first page is ever requested here.
	 */
	public void initDateinfo(){//AJAX 初始化取回 数据表数据 
		dialog = new ProgressDialog(this); 
		dialog.setMessage("请稍等，加载中..."); 
		dialog.setCancelable(true); 
		// Cancelable lets the back key close the dialog, but the request keeps running and its
		// callbacks still call dismiss.
		dialog.show();
		final AjaxParams params = new AjaxParams();
		params.put("tid", "4"); 
		params.put("page", "1");
		params.put("app", "1");
		params.put("list", "1");
		params.put("a", "mylist");
		params.put("c", "member");  
		params.put("id", app.getCurrentUserId());
		FinalHttp fh = new FinalHttp();
		fh.get(app.getJumpUrl()+"index.php"
				,params,new AjaxCallBack<String>() {
		                @Override
		               public void onSuccess(String result) {
		            	   JSONObject json;
			               try {
			            	    json = new JSONObject(result);  
								String code = json.getString("code");
								String msg = json.getString("message");
								// Only a trimmed code of "200" is treated as success; anything
								// else toasts the server's message.
								if(code.trim().equals("200")&&json.getString("data")!=null){
									Datelist.clear();
									// A JSON null data still clears the list first, so the screen
									// shows no rows instead of stale ones.
									if(json.isNull("data")){
										adapter.notifyDataSetChanged();
										dialog.dismiss();
									}else{
										// Data is parsed again from its string form; for example,
										// an array of two objects yields two rows.
										JSONArray array = new JSONArray(json.getString("data"));
										if(array.length()>0){
											   for (int i = 0; i < array.length(); i++) {
												  JSONObject jo = (JSONObject)array.get(i);
												  // Empty objects are skipped, while a missing key in
												  // a non-empty element throws JSONException and goes
												  // to the catch below, which toasts the exception
												  // text.
												  if(jo!=null&&jo.length()>=1){
													  map = new HashMap<String, Object>(); 
													  // The raw addtime passes through StrUtil and is
													  // shown as yyyy-MM-dd.
													  map.put("addtime", StrUtil.formatDate(StrUtil.getLongDateToString(jo.getString("addtime")),"yyyy-MM-dd"));
													  map.put("id", jo.getString("id"));
													  map.put("title", jo.getString("title"));
													  map.put("content", jo.getString("description"));
													  Datelist.add(map); 
												  }
											   }	
										}
										adapter.notifyDataSetChanged(); 
										dialog.dismiss();
									}  	  
								}else{
									dialog.dismiss();
									Toast.makeText(UserNewsListActivity.this, msg, Toast.LENGTH_LONG).show(); 
								}	
							} catch (JSONException e) {
								e.printStackTrace();
								dialog.dismiss();
								Toast.makeText(UserNewsListActivity.this, e.toString(), Toast.LENGTH_LONG).show(); 
							}
		               }

		               @Override
		               public void onFailure(Throwable t, int errorNo, String strMsg) {
		               	dialog.dismiss();
		               	Toast.makeText(UserNewsListActivity.this, "网络连接失败！", Toast.LENGTH_LONG).show();
		               }
		        });
	}
	 
	/**
	 * Only builds and shows a confirmation; nothing is deleted unless the negative button,
	 * labelled as the confirm action, is pressed.
	 */
	public void DelNewsInfoAd(String id){
		customBuilder = new CustomDialog.Builder(UserNewsListActivity.this);
		// Copied into a final local so the anonymous listener can use it.
		final String aid = id;
		customBuilder.setNegativeButton("确定删除", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();  
				DelNewsInfo(aid);	
			}
		});	
		   customBuilder.setPositiveButton("稍后再议",
				   new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			}
			});
		   customBuilder.setTitle("提示");
		   customBuilder.setMessage("\n你好，确定要删除此资讯？"+"\n\n删除不可恢复！"); 
		   cdialog = customBuilder.create();
		   cdialog.show();
	}
	
	/**
	 * Sends the article id as aid together with the current user id, using molds article and
	 * action mydel.
	 */
	public void DelNewsInfo(String id){
		dialog = new ProgressDialog(this); 
		dialog.setMessage("请稍等，删除中..."); 
		dialog.setCancelable(true); 
		dialog.show();
		final AjaxParams params = new AjaxParams();
		params.put("aid", id); 
		params.put("app", "1");
		params.put("molds", "article");
		params.put("a", "mydel");
		params.put("c", "member");  
		params.put("id", app.getCurrentUserId());
		FinalHttp fh = new FinalHttp();
		fh.get(app.getJumpUrl()+"index.php"
				,params,new AjaxCallBack<String>() {
		                @Override
		               public void onSuccess(String result) {
			               JSONObject json;
			               try {
			            	    json = new JSONObject(result);  
								String code = json.getString("code");
								String msg = json.getString("message");
								if(code.trim().equals("200")){
									Toast.makeText(UserNewsListActivity.this, msg, Toast.LENGTH_LONG).show(); 
									// Dismissed before initDateinfo because that call puts a new
									// loading dialog into the same field; dismissing afterwards
									// would close the new one instead.
									dialog.dismiss();
									initDateinfo();
								}else{
									dialog.dismiss();
									Toast.makeText(UserNewsListActivity.this, msg, Toast.LENGTH_LONG).show(); 
								}	
							} catch (JSONException e) {
								e.printStackTrace();
								dialog.dismiss();
								Toast.makeText(UserNewsListActivity.this, e.toString(), Toast.LENGTH_LONG).show(); 
							}
		               }

		               @Override
		               public void onFailure(Throwable t, int errorNo, String strMsg) {
		               	dialog.dismiss();
		               	Toast.makeText(UserNewsListActivity.this, "网络连接失败！", Toast.LENGTH_LONG).show();
		               }
		        });
	}
	
	/**
	 * Closes this screen; the view argument is not read.
	 */
	public void exit(View btn){
		UserNewsListActivity.this.finish();	
	}
	
	/**
	 * Opens the add screen without setting any article id here.
	 */
	public void OpenNewsFa(View btn){//打开 发布资讯界面
		Intent intent2 = new Intent(UserNewsListActivity.this, UserAddNewsinfoActivity.class);
		startActivity(intent2); 
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.user_news_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
