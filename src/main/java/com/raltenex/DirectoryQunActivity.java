/*
 * Shows the current user's friend list in a ListView with a letter side bar, backed by
 * DirectoryQunSortAdapter. initView, called from onCreate, starts the list request. Its callback
 * fills the shared Datelist and calls initInfo, which converts the rows to SortModel objects,
 * sorts them with PinYinComparator and sets a new adapter. A keyword search sends a second request
 * whose result replaces Datelist and the adapter in the same way. Another button opens
 * SendMessQunActivity.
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

import com.raltenex.lib.directory.DirectoryQunSortAdapter;
import com.raltenex.lib.directory.PinYinComparator;
import com.raltenex.lib.directory.SideBar;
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

public class DirectoryQunActivity extends Activity {
	private Applicationi app;
	FinalBitmap fb;
	FinalHttp fh;
	SQLiteDatabase db;
	private ListView lv;
	private SideBar sideBar;
	private TextView mTextView;
	private PinYin pinYin; 
	private DirectoryQunSortAdapter adapter;
	private List<SortModel> data;
	private EditText keytext;
	/**
	 * Parsed rows with the keys headimg, name, userName, id and ishy. Both callbacks clear it
	 * before refilling it, and fillByData needs every key in every row.
	 */
	List<Map<String,Object>> Datelist=new ArrayList<Map<String,Object>>();
	/**
	 * A new HashMap is made for each row before it is added, so rows never share one map.
	 */
	Map<String, Object> map=new HashMap<String, Object>();
	/**
	 * Photo URL of the row being parsed.
	 */
	String NewsImage="";
	/**
	 * Each request overwrites this, so callbacks close the newest dialog.
	 */
	private ProgressDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_directory_qun);
		app = (Applicationi) getApplication();
		app.getAppName();
		fb=FinalBitmap.create(DirectoryQunActivity.this);
		initView();
	}
	/**
	 * Needs the layout set by onCreate first. It triggers the first load, so the list is empty
	 * until the response arrives.
	 */
	private void initView(){
		lv = (ListView) findViewById(R.id.main_lv);
		sideBar = (SideBar) findViewById(R.id.side_bar);
		mTextView = (TextView) findViewById(R.id.dialog);
		keytext= (EditText) findViewById(R.id.keytext);
		// Touched letters are shown in mTextView and passed to letterSelectedListener.
		sideBar.setmTextView(mTextView);
		sideBar.setLetterSelectedListener(letterSelectedListener);
		initDateinfo();
	}
	/**
	 * Recomputes the models from Datelist and attaches a new adapter on every call instead of
	 * updating the old one.
	 */
	public void initInfo(){
		 data = fillByData(Datelist);
        Collections.sort(data, new PinYinComparator());
        adapter = new DirectoryQunSortAdapter(this, data,app);
        lv.setAdapter(adapter);
	}
	/**
	 * Converts plain names to models whose sort letter is the upper-cased first character of the
	 * name's pinyin; the result is not sorted here.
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
	 * Blank names show as userName alone, and others as "name(userName)"; for example "Wang" and
	 * "w88" give "Wang(w88)". A blank name sorts under the first pinyin letter of "N". A missing
	 * key in a row throws NullPointerException from toString().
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
            // The DefaultLocale suppression above covers this locale-free toUpperCase.
            model.setSortLetter(firstLetter.toUpperCase());
            model.setIshy(data.get(i).get("ishy").toString());
            mData.add(model);
        }
        return mData;
    }
	/**
	 * Scrolls the list to the position the adapter reports for the chosen letter.
	 */
	private SideBar.OnLetterSelectedListener letterSelectedListener = new 
			SideBar.OnLetterSelectedListener() {
		@Override
		public void onLetterSelected(String letter) {
			 // Only the first character of the chosen letter is passed to the lookup; before the list
			 // has loaded there is nothing to move to.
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
		// Cancelling the dialog does not stop the request; its callback still runs.
		dialog = new ProgressDialog(this);
		dialog.setMessage("加载中，请稍等...");
		dialog.setCancelable(true);
		dialog.show();
		// GET parameters for index.php: the current user id and the fixed c, a and app values.
		AjaxParams params=new AjaxParams();
		params.put("id", app.getCurrentUserId());
		params.put("app", "1");
		params.put("a", "list_friend");
		params.put("c", "member");
		// The request goes through this local FinalHttp; the field fh is a different variable.
		FinalHttp fh=new FinalHttp();
		fh.get(app.getJumpUrl()+"index.php", params, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				// A non-"200" code shows the server's message and keeps the old list. A JSON
				// error, including a missing code, message or data field, shows the exception text
				// instead.
				try {
			           JSONObject json=new JSONObject(t);
			           String code = json.getString("code");
			           String Msg=json.getString("message");
			           if(code.trim().equals("200")){
			        	   Datelist.clear();
			        	   // An empty array gives an empty Datelist and therefore an empty list
			        	   // after initInfo.
			        	   JSONArray arrary=new JSONArray(json.getString("data"));
			        	   if(arrary.length()>0){
			        		   for (int i = 0; i < arrary.length(); i++) {
				        	        JSONObject jo = (JSONObject) arrary.get(i);
				        	        if(jo==null || jo.length()<1){
				        	        	continue;
				        	        }
				        	        NewsImage=jo.getString("user_photo");
				        	        Log.d("user:", NewsImage);
				        	        // Trimmed photo text of four characters or fewer counts as no
				        	        // photo and becomes ""; for example "x.pn" becomes "", while
				        	        // "/u/x.png" gets the web URL in front.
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
				        	  	// The friend list always marks ishy "1", whereas search rows take
				        	  	// it from the server's hy field.
				        	  	map.put("ishy", "1");
				        		Datelist.add(map);
			        		   }
			        	   }
			        	   // The list is rebuilt only once the whole array has parsed. An
			        	   // exception partway keeps the partial Datelist but does not redraw the
			        	   // list.
			        	   initInfo();
			        	   dialog.dismiss();
			           }else{
			        	   dialog.dismiss();
			        	   Toast.makeText(DirectoryQunActivity.this, Msg,Toast.LENGTH_LONG).show();
			           }
			        } catch (JSONException e) {
			            e.printStackTrace();
			            dialog.dismiss();
			          	Toast.makeText(DirectoryQunActivity.this, e.toString(),Toast.LENGTH_LONG).show();
			        }
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				dialog.dismiss();
				Toast.makeText(DirectoryQunActivity.this, "网络连接失败！", Toast.LENGTH_LONG).show();
			}
		});
	}
	/**
	 * Searches by the typed text, sent as email, on page 1 only. Parsing matches the friend-list
	 * callback except for the source of ishy.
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
			        	   // The dialog closes after the adapter is replaced.
			        	   initInfo();
			        	   dialog.dismiss();
			           }else{
			        	   dialog.dismiss();
			        	   Toast.makeText(DirectoryQunActivity.this, Msg,Toast.LENGTH_LONG).show();
			           }
			        } catch (JSONException e) {
			            e.printStackTrace();
			            dialog.dismiss();
			            Toast.makeText(DirectoryQunActivity.this, e.toString(),Toast.LENGTH_LONG).show();
			        }
			}
		});
	}
	public void exit(View v){
	   	this.finish();
	}
	/**
	 * A duration of 0 means Toast.LENGTH_SHORT. Nothing is submitted before the screen closes.
	 */
	public void GuestBookInfoSubmit(View v){
	   	 Toast.makeText(this, "留言成功！！",0).show();
	   	 this.finish();
	    }
	/**
	 * Opens the user-info screen on top of this one.
	 */
	public void MyUserInfo(View v){
		Intent i=new Intent(DirectoryQunActivity.this,UserInfoActivity.class);
   	 	startActivity(i);
	   }
	/**
	 * Opens SendMessQunActivity; this screen and its list stay underneath.
	 */
	public void AddMessQun(View v){
		Intent i=new Intent(DirectoryQunActivity.this,SendMessQunActivity.class);
   	 	startActivity(i);
	   }
	/**
	 * Reloads the full friend list and drops any search results.
	 */
	public void UserDirectory(View v){
		initDateinfo();
	   }
	/**
	 * Blank input shows a prompt; non-blank input is passed to the search untrimmed.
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
