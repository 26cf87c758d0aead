/*
 * Shows the signed-in user's favourites in a list, switching between two server lists named by the
 * actions "sc_ar_list" and "sc_goods_list". Tab taps and the View-taking handlers restyle the two
 * indicator bars and call initDateList with the matching action. initDateList fetches JSON from
 * app.getJumpUrl() + "index.php" and refills Datelist in place, then tells the SimpleAdapter to
 * redraw. Each row stores the action it was loaded under, and its button uses that to pick which
 * screen opens for the row's id.
 */
package com.raltenex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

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

public class UserCollectionActivity extends Activity {
	FinalBitmap  fb;
	private static Applicationi app;
	/**
	 * Backing list handed to the adapter; it is cleared and refilled in place, so the adapter sees
	 * new rows only after notifyDataSetChanged.
	 */
	List<Map<String, Object>> Datelist = new ArrayList<Map<String, Object>>();
	List<Map<String, Object>> Datelist2 = new ArrayList<Map<String, Object>>();
	private ListView listView1;  
	private SimpleAdapter adapter;
	/**
	 * Indicator bars whose height (1 or 2) records which tab is current; the click listeners read
	 * this height to decide whether to act.
	 */
	private LinearLayout selectline,selectedline;
	private TextView mym,getme;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_collection);
		//获取全局变量
		app=(Applicationi)getApplication();
		app.getAppName();
		fb=FinalBitmap.create(this);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	public void init(){
		mym=(TextView)findViewById(R.id.mym);
		getme=(TextView)findViewById(R.id.getme);
		selectline = (LinearLayout) findViewById(R.id.selectline);
		selectedline = (LinearLayout) findViewById(R.id.selectedline);
		selectline.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("ResourceAsColor")
			@Override
			public void onClick(View v) {
				// Acts only when this bar is the thin, unselected one, so tapping the tab that is
				// already current does not reload the list.
				if(selectline.getHeight()==1){
					ViewGroup.LayoutParams lp = selectline.getLayoutParams();
					// Thickening this bar and thinning the other swaps the state that the next
					// tap's height check reads.
					lp.height = 2; 
					selectline.setBackgroundColor(getResources().getColor(R.color.memess_bg));
					ViewGroup.LayoutParams lp2 = selectedline.getLayoutParams(); 
					lp2.height = 1; 
					selectedline.setBackgroundColor(getResources().getColor(R.color.ykt_bg));
					initDateList("sc_goods_list","");
				}
			}
		});
		selectedline.setOnClickListener(new View.OnClickListener() {
			
			@SuppressLint("ResourceAsColor")
			@Override
			public void onClick(View v) {
				if(selectedline.getHeight()==1){
					ViewGroup.LayoutParams lp = selectedline.getLayoutParams();
					lp.height = 2; 
					selectedline.setBackgroundColor(getResources().getColor(R.color.memess_bg));
					ViewGroup.LayoutParams lp2 = selectline.getLayoutParams(); 
					lp2.height = 1; 
					selectline.setBackgroundColor(getResources().getColor(R.color.ykt_bg));
					initDateList("sc_ar_list","");
				}
			}
		});
		listView1 = (ListView) findViewById(R.id.listView1);
		// Rows bind "name" and "content" to text views and "img" to imageView1; the image key goes
		// through setViewImage below.
		adapter = new SimpleAdapter(this, Datelist, R.layout.collection_mess,
				new String[] { "name", "content", "img" }, new int[] {R.id.name,R.id.content,R.id.imageView1}) {
				@Override
				public void setViewImage(ImageView v, String value) {
					switch (v.getId()) {
					case R.id.imageView1:
						// An empty value, which initDateList produces for short or blank litpic
						// values, shows the bundled placeholder; anything else is handed to
						// FinalBitmap as a URL.
						if (value == "" || value.trim().equals("")) {
							v.setImageResource(R.drawable.ceshitu2);
						} else {
							fb.display(v,value);
						}
						break;
					default:
						super.setViewImage(v, value);
						break;
					}
				}
				@Override
		            // 获取单个布局并绑定按钮的监听
		            public View getView(final int position, View convertView,ViewGroup parent) {
		                View view = super.getView(position, convertView, parent);
		                final Button button = (Button) view.findViewById(R.id.button1);
		                // The row's "type" is the action that loaded it, read at bind time and
		                // captured for the click listener.
		                final String type= Datelist.get(position).get("type").toString();  
		                button.setOnClickListener(new View.OnClickListener() {

		                    @Override
		                    public void onClick(View v) {
		                    	if(type.trim().equals("sc_ar_list")){
		                    		Intent intent = new Intent(UserCollectionActivity.this,UserBetweenActivity.class);
		    						// The target screen gets its id through a static setter called
		    						// before startActivity rather than through intent extras.
		    						UserBetweenActivity.setId(Datelist.get(position).get("id").toString());
		    						startActivity(intent);
		                    	}else{
		                    		Intent intent = new Intent(UserCollectionActivity.this,ShowVideoActivity.class);
		    						ShowVideoActivity.setId(Datelist.get(position).get("id").toString());
		    						ShowVideoActivity.setArtTile(Datelist.get(position).get("name").toString());
		    						startActivity(intent); 
		                    	}
		                    }
		                });
		                return view;
		            }
				
				
		};
		listView1.setAdapter(adapter);
		
		// The first load shows the "sc_ar_list" list.
		initDateList("sc_ar_list","");
		
	}
	@SuppressLint("ResourceAsColor")
	public void QWoLiuyan(View btn){
		selectline.setBackgroundColor(getResources().getColor(R.color.top1_bg));
		mym.setTextColor(getResources().getColor(R.color.top1_bg));
		selectedline.setBackgroundColor(getResources().getColor(R.color.ykt_bg));
		getme.setTextColor(getResources().getColor(R.color.Black));
		initDateList("sc_goods_list","");
    }
	@SuppressLint("ResourceAsColor")
	public void GeiWoliuyan(View btn){
		selectedline.setBackgroundColor(getResources().getColor(R.color.top1_bg));
		getme.setTextColor(getResources().getColor(R.color.top1_bg));
		selectline.setBackgroundColor(getResources().getColor(R.color.ykt_bg));
		mym.setTextColor(getResources().getColor(R.color.Black));
		initDateList("sc_ar_list","");
    }
	@SuppressWarnings({ "deprecation" })
	public void initDateList(String action,String id) {
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage("请稍等，加载中...");
		// A cancelable dialog lets the user close it while the request keeps running; the
		// callbacks still dismiss it afterwards.
		dialog.setCancelable(true);
		dialog.show();
		FinalHttp fh = new FinalHttp();
		AjaxParams params = new AjaxParams();
		params.put("app", "1");
		params.put("a",action);
		params.put("c","member_favorites");
		params.put("id", app.getCurrentUserId());
		fh.get(app.getJumpUrl() + "index.php",params, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String Art) {
				try {
					JSONObject json = new JSONObject(Art);
					String staticString = json.getString("code");
					String Msg = json.getString("message");
					// An empty code gives a generic error toast; any code other than "200" shows
					// the server's message and leaves the current rows unchanged.
					if (staticString == null || staticString.trim().equals("")) {
						Toast.makeText(UserCollectionActivity.this, "您好，出错了！", Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					} else {
						if (!staticString.trim().equals("200")) {
							Toast.makeText(UserCollectionActivity.this, Msg,Toast.LENGTH_SHORT).show();
							dialog.dismiss();
						} else if (staticString.trim().equals("200")) {
							JSONArray array = new JSONArray(json.getString("data"));
							Map<String, Object> map = new HashMap<String, Object>();
							// Clearing before the loop drops the previous tab's rows; an empty
							// "data" array therefore leaves the list empty.
							Datelist.clear();
							if(array.length()>0){
								for (int i=0;i<array.length();i++) {
									JSONObject jo = (JSONObject) array.get(i);
									if(jo==null){
										continue;
									}
									// Skips objects with no keys so blank rows are not added.
									if(jo.length()<1){
										continue;
									}
									Log.i("i:",i+"");
								    
								    String NewsImage = jo.getString("litpic");   
								    // A litpic of four characters or fewer is treated as missing,
								    // e.g. "a.jp" becomes "", while "/up/a.jpg" becomes
								    // app.getWebUrl() + "/up/a.jpg".
								    if(NewsImage.trim().equals("")||NewsImage.trim().length()<=4){
								    	NewsImage="";
								    }else{
								    	  NewsImage=app.getWebUrl()+jo.getString("litpic");                    
								    }
								    map = new HashMap<String, Object>();
									// The backslash removal runs on the whole URL, including the
									// web-URL prefix.
									map.put("img", NewsImage.replace("\\", ""));
									map.put("name", jo.getString("title"));
									map.put("content", "简介："+ jo.getString("title"));
									map.put("id", jo.getString("id"));
									// Storing the action per row lets the button in getView route
									// the row to the matching screen.
									map.put("type", action);
									Datelist.add(map);
								}
							}
							// 数据发生改变
							adapter.notifyDataSetChanged();
							dialog.dismiss();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed response or a missing key shows the exception text in a toast
					// and keeps the rows from before the call.
					Toast.makeText(UserCollectionActivity.this, "-_- 您好，出错了！"+ e.toString(), Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				dialog.dismiss();
				Toast.makeText(UserCollectionActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
			}
		});
	}
	/**
	 * Both this and UserExitOK just close the screen.
	 */
	public void exit(View btn) {
		finish();
	}
	public void UserExitOK(View btn) {
		finish();
	}

}
