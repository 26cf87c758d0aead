/*
 * Loads the current user's friend list from the server and shows it as a ListView with a letter
 * side bar for jumping. onCreate builds the views through initView, which starts the request. The
 * network callback refills the shared Datelist field and then calls initInfo, which turns those
 * rows into SortModel objects, sorts them with PinYinComparator and installs a new SortAdapter.
 * The search button sends a second request filtered by the typed text and replaces Datelist the
 * same way, so the last response with code "200" decides what the list shows.
 */
package com.raltenex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltenex.lib.directory.PinYinComparator;
import com.raltenex.lib.directory.SideBar;
import com.raltenex.lib.directory.SortAdapter;
import com.raltenex.lib.directory.SortModel;
import com.raltenex.lib.directory.pinyin.PinYin;

import java.util.ArrayList;
import java.util.Collections;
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

public class DirectoryActivity extends Activity {
	private Applicationi app;
	FinalBitmap fb;
	FinalHttp fh;
	SQLiteDatabase db;
	private ListView lv;
	private SideBar sideBar;
	private TextView mTextView;
	private PinYin pinYin; 
	private SortAdapter adapter;
	private List<SortModel> data;
	private EditText keytext;
	/**
	 * Rows from the last successful response, one map per user with the keys headimg, name,
	 * userName, id and ishy. Each callback clears and refills it, and fillByData reads every one
	 * of those keys.
	 */
	List<Map<String,Object>> Datelist=new ArrayList<Map<String,Object>>();
	/**
	 * Reassigned to a fresh HashMap for each parsed row, so each entry in Datelist is its own
	 * object; putting into one shared map would make every row the same.
	 */
	Map<String, Object> map=new HashMap<String, Object>();
	/**
	 * Holds the photo URL of the row currently being parsed.
	 */
	String NewsImage="";
	/**
	 * Replaced on each request, so a callback dismisses whichever dialog was created last.
	 */
	private ProgressDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_directory);
		app = (Applicationi) getApplication();
		app.getAppName();
		fb=FinalBitmap.create(DirectoryActivity.this);
		initView();
	}
	/**
	 * Must run after setContentView because it looks up views in that layout. It ends by starting
	 * the friend-list request, so the list stays empty until the callback runs.
	 */
	private void initView(){
		lv = (ListView) findViewById(R.id.main_lv);
		sideBar = (SideBar) findViewById(R.id.side_bar);
		mTextView = (TextView) findViewById(R.id.dialog);
		keytext= (EditText) findViewById(R.id.keytext);
		// The side bar shows the touched letter in mTextView and reports it to
		// letterSelectedListener.
		sideBar.setmTextView(mTextView);
		sideBar.setLetterSelectedListener(letterSelectedListener);
		initDateinfo();
	}
	/**
	 * Rebuilds the models from Datelist on every call and sets a new adapter instead of updating
	 * the old one, so a search result fully replaces the friend list.
	 */
	public void initInfo(){
		 data = fillByData(Datelist);
        Collections.sort(data, new PinYinComparator());
        adapter = new SortAdapter(this, data,app);
        lv.setAdapter(adapter);
	}
	/**
	 * Builds unsorted models from plain names; the sort letter is the first character of each
	 * name's pinyin, upper-cased.
	 */
	@SuppressLint("DefaultLocale")
	public List<SortModel> fillData(String[] data) {
        List<SortModel> mData = new ArrayList<SortModel>();
        SortModel model = null;
        for (int i = 0; i < data.length; i++) {
            model = new SortModel();
            model.setName(data[i]);
            String firstLetter = PinYin.getPinYin(data[i]).
                    substring(0, 1);
            model.setSortLetter(firstLetter.toUpperCase());
            mData.add(model);
        }
        return mData;
    }
	/**
	 * Display name is "name(userName)" when name is non-blank, else just userName; for example
	 * name "Li" and userName "li01" give "Li(li01)". A blank name sorts under the pinyin of "N".
	 * Each value is read with toString(), so a row missing any key throws NullPointerException.
	 */
	@SuppressLint("DefaultLocale")
	public List<SortModel> fillByData(List<Map<String,Object>> data) {
        List<SortModel> mData = new ArrayList<SortModel>();
        SortModel model = null;
        for (int i = 0; i < data.size(); i++) {
            model = new SortModel();
            String Name= data.get(i).get("name").toString();
            String UName= data.get(i).get("userName").toString();
            model.setName(Name.trim().equals("")?UName:Name+"("+UName+")");
            model.setUserId(data.get(i).get("id").toString());
            model.setUserPhoto(data.get(i).get("headimg").toString());
            String firstLetter = PinYin.getPinYin(Name.trim().equals("")?"N":Name).
                    substring(0, 1);
            // toUpperCase without a Locale is what the DefaultLocale lint suppression above
            // covers.
            model.setSortLetter(firstLetter.toUpperCase());
            model.setIshy(data.get(i).get("ishy").toString());
            mData.add(model);
        }
        return mData;
    }
	/**
	 * Asks the current adapter for the list position of the chosen letter and scrolls the ListView
	 * there.
	 */
	private SideBar.OnLetterSelectedListener letterSelectedListener = new 
			SideBar.OnLetterSelectedListener() {
		@Override
		public void onLetterSelected(String letter) {
			 // Only the first character of the selected letter is used for the lookup; before the
			 // list has loaded there is nothing to move to.
			 if (adapter == null) {
				 return;
			 }
			 int position = adapter.getPositionBySelection(letter.charAt(0));
	            lv.setSelection(position);
		}
	};
	@Override
	protected void onResume() {
		super.onResume();
	}
	public void initDateinfo(){
		// The dialog is cancelable, but cancelling only hides it: the request goes on, and a later
		// success still rebuilds the list.
		dialog = new ProgressDialog(this);
		dialog.setMessage("加载中，请稍等...");
		dialog.setCancelable(true);
		dialog.show();
		// A GET to index.php carrying the current user id plus the fixed c, a and app values.
		AjaxParams params=new AjaxParams();
		params.put("id", app.getCurrentUserId());
		params.put("app", "1");
		params.put("a", "list_friend");
		params.put("c", "member");
		// This local FinalHttp sends the request, not the field of the same name.
		FinalHttp fh=new FinalHttp();
		// The callback runs later on completion; a failed request closes the dialog and says so.
		fh.get(app.getJumpUrl()+"index.php", params, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				// Only a code of "200" counts as success; any other code shows the server's
				// message and leaves the shown list as it was. A body that is not JSON, or that
				// lacks code, message or data, lands in the catch and shows the exception text.
				try {
			           JSONObject json=new JSONObject(t);
			           String code = json.getString("code");
			           String Msg=json.getString("message");
			           if(code.trim().equals("200")){
			        	   // Here the dialog closes before parsing, so a later parse error only
			        	   // shows the toast.
			        	   dialog.dismiss();
			        	   Datelist.clear();
			        	   // An empty array leaves Datelist empty, and initInfo then shows an
			        	   // empty list.
			        	   JSONArray arrary=new JSONArray(json.getString("data"));
			        	   if(arrary.length()>0){
			        		   for (int i = 0; i < arrary.length(); i++) {
				        	        JSONObject jo = (JSONObject) arrary.get(i);
				        	        if(jo==null || jo.length()<1){
				        	        	continue;
				        	        }
				        	        NewsImage=jo.getString("user_photo");
				        	        Log.d("user:", NewsImage);
				        	        // A photo whose trimmed text is four characters or fewer
				        	        // counts as missing and is stored as "". For example "a.jp" is
				        	        // dropped, while "/a.jpg" becomes getWebUrl() followed by
				        	        // "/a.jpg".
				        	        if(NewsImage==null || NewsImage.trim().equals("") || NewsImage.trim().length()<=4){
				        	        	NewsImage="";
				        	        }else{
					        	        // relative photo paths are served from the web site
					        	        if(NewsImage.trim().startsWith("/")){
					        	        	NewsImage=app.getWebUrl()+NewsImage;
					        	        }
				        	        }
				        	  	map = new HashMap<String, Object>();
				        	  	map.put("headimg", NewsImage);
				        	  	// a JSON null comes back as the text "null"
				        	  	map.put("name", jo.getString("u_name")!=null && !jo.getString("u_name").trim().equals("null") ?jo.getString("u_name"):"");
				        	  	map.put("userName", jo.getString("user"));
				        	  	map.put("id", jo.getString("id"));
				        	  	// Every friend-list row gets ishy "1"; the search request takes
				        	  	// this value from each row's hy field instead.
				        	  	map.put("ishy", "1");
				        		Datelist.add(map);
			        		   }
			        	   }
			        	   // Runs only after the whole array is parsed. A JSONException partway
			        	   // through leaves Datelist holding the rows read so far, but the list is
			        	   // not rebuilt from them.
			        	   initInfo();
			           }else{
			        	   dialog.dismiss();
			        	   Toast.makeText(DirectoryActivity.this, Msg,Toast.LENGTH_LONG).show();
			           }
			        } catch (JSONException e) {
			            e.printStackTrace();
			            dialog.dismiss();
			          	Toast.makeText(DirectoryActivity.this, e.toString(),Toast.LENGTH_LONG).show();
			        }
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				dialog.dismiss();
				Toast.makeText(DirectoryActivity.this, "网络连接失败！", Toast.LENGTH_LONG).show();
			}
		});
	}
	/**
	 * Same flow as the friend-list request, but it sends the typed text as email, asks for page 1
	 * only, and takes ishy from each row's hy.
	 */
	public void initDateinfo(String email){
		dialog = new ProgressDialog(this);
		dialog.setMessage("请稍等，加载中...");
		dialog.setCancelable(true);
		dialog.show();
		AjaxParams params=new AjaxParams();
		params.put("email", email);
		params.put("page", "1");
		params.put("app", "1");
		params.put("id", app.getCurrentUserId());
		params.put("a", "seach_email");
		params.put("c", "member");
		params.put("token", "js");
		FinalHttp fh=new FinalHttp();
		fh.get(app.getJumpUrl()+"index.php", params, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				try {
			           JSONObject json=new JSONObject(t);
			           String code = json.getString("code");
			           String Msg=json.getString("message");
			           if(code.trim().equals("200")){
			        	   Datelist.clear();
			        	   JSONArray arrary=new JSONArray(json.getString("data"));
			        	   if(arrary.length()>0){
			        		   for (int i = 0; i < arrary.length(); i++) {
				        	        JSONObject jo = (JSONObject) arrary.get(i);
				        	        if(jo==null || jo.length()<1){
				        	        	continue;
				        	        }
				        	        NewsImage=jo.getString("user_photo");
				        	        if(NewsImage==null || NewsImage.trim().equals("") || NewsImage.trim().length()<=4){
				        	        	NewsImage="";
				        	        }else{
					        	        if(NewsImage.trim().startsWith("/")){
					        	        	NewsImage=app.getWebUrl()+NewsImage;
					        	        }
				        	        }
				        	        Log.d("NewsImage", NewsImage+"");
				        	  	map = new HashMap<String, Object>();
				        	  	map.put("headimg", NewsImage);
				        	  	map.put("name", jo.getString("u_name")!=null && !jo.getString("u_name").trim().equals("null") ?jo.getString("u_name"):"");
				        	  	map.put("userName", jo.getString("user"));
				        	  	map.put("id", jo.getString("id"));
				        	  	map.put("ishy", jo.getString("hy"));
				        		Datelist.add(map);
			        		   }
			        	   }
			        	   // In this variant the dialog closes only after the list is rebuilt.
			        	   initInfo();
			        	   dialog.dismiss();
			           }else{
			        	   dialog.dismiss();
			        	   Toast.makeText(DirectoryActivity.this, Msg,Toast.LENGTH_LONG).show();
			           }
			        } catch (JSONException e) {
			            e.printStackTrace();
			            dialog.dismiss();
			            Toast.makeText(DirectoryActivity.this, e.toString(),Toast.LENGTH_LONG).show();
			        }
			}
		});
	}
	public void exit(View v){
	   	this.finish();
	}
	/**
	 * Duration 0 is Toast.LENGTH_SHORT. The screen then closes, and nothing is sent.
	 */
	public void GuestBookInfoSubmit(View v){
	   	 Toast.makeText(this, "留言成功！！",0).show();
	   	 this.finish();
	    }
	/**
	 * Opens the user-info screen on top of this one, which keeps its list.
	 */
	public void MyUserInfo(View v){
		Intent i=new Intent(DirectoryActivity.this,UserInfoActivity.class);
   	 	startActivity(i);
	   }
	/**
	 * Opens DirectoryQunActivity on top of this screen.
	 */
	public void AddUserInfo(View v){
		Intent i=new Intent(DirectoryActivity.this,DirectoryQunActivity.class);
   	 	startActivity(i);
	   }
	/**
	 * Reloads the full friend list, replacing any search results.
	 */
	public void UserDirectory(View v){
		initDateinfo();
	   }
	/**
	 * Whitespace-only input shows a prompt instead of searching; non-blank input is sent
	 * untrimmed.
	 */
	public void sousuo(View v){
		String key=keytext.getText().toString();
		if(!key.trim().equals("")){
			initDateinfo(key);
		}else{
			Toast.makeText(this, "请输入要搜索的关键词",0).show();
		}
	}
	}
