/*
 * Lists the current user's orders, fetched from the server on every onResume, and lets the user
 * open payment for unpaid ones. Each order element becomes a map in Datelist holding display
 * fields plus orderid and a state label. The adapter shows addtime, content, image and price, and
 * getView shows a pay button only for the unpaid label. Tapping that button passes the order
 * number to PayInfoActivity through a static setter and starts it. A second initDateList overload
 * fills the same list with ten fixed text rows.
 */
package com.raltenex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.util.StrUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPaymentActivity extends Activity {
	/**
	 * Static, and assigned again in every onCreate.
	 */
	private  static Applicationi app;
	private ListView listView1;
	private SimpleAdapter adapter;
	List<Map<String, Object>> Datelist = new ArrayList<Map<String, Object>>();//定义数据内容
	List<Map<String, Object>> Datelist2 = new ArrayList<Map<String, Object>>();//定义数据内容
	FinalBitmap fb;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_payment);
		app = (Applicationi)this.getApplication();//全局 APP
		app.getAppName();
        fb = FinalBitmap.create(this);//初始化图片加载
		init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		initDateList();
	}
	
	public void init(){
		listView1 = (ListView) findViewById(R.id.listView1);
        // The addtime key binds to R.id.name, so that view shows the date; the "name" key is
        // stored in each map but not bound.
        adapter = new SimpleAdapter(this, Datelist, R.layout.user_pay_list,
                new String[] { "addtime","content","img","price" }, new int[] {
                        R.id.name, R.id.content,R.id.imageView1, R.id.textView2 }){
        @Override
        public void setViewImage(ImageView v, String value) {//自定义图片设置 如果找不到指定图片则显示默认图片
        	if(v.getId()==R.id.imageView1){
        		if(value == null||value == ""||value.trim().equals("")){
                	v.setImageResource(R.drawable.ceshitu2); 
                }else{
                	fb.display(v, value);
                }
        	}else{
        		super.setViewImage(v, value);
        	}
        }
        @Override
        public View getView(final int position, View convertView,
        		ViewGroup parent) {
        	View view = super.getView(position, convertView, parent);
        	  Button paybutton = (Button) view.findViewById(R.id.paybutton);
        	  String payinfo = Datelist.get(position).get("state").toString();
        	  // Visibility is set in both branches because a recycled row keeps the visibility
        	  // from its previous order.
        	  if(payinfo.trim().equals("未支付")){
        		  paybutton.setVisibility(Button.VISIBLE); 
        		  paybutton.setOnClickListener(new View.OnClickListener() {
			       	   @Override
					       public void onClick(View v) {
			       		Intent intent2 = new Intent(UserPaymentActivity.this, PayInfoActivity.class);
			       		// The order number is set through a static setter before startActivity,
			       		// since no Intent extra carries it.
			       		PayInfoActivity.setOrder_no(Datelist.get(position).get("orderid").toString());
			    		startActivity(intent2); 
			       }
			       });
        	  }else{
        		  paybutton.setVisibility(Button.GONE); 
        	  }     
        	return view;
        }
        };
		listView1.setAdapter(adapter);
	}
	
	public void initDateList(){
		final ProgressDialog dialog = new ProgressDialog(UserPaymentActivity.this); 
		dialog.setMessage("请稍等，正在加载中..."); 
		dialog.setCancelable(true); 
		dialog.show();
		FinalHttp fh = new FinalHttp();
		// The query string is built directly into the URL, with the user id concatenated as is.
		fh.get(app.getJumpUrl()+"index.php?c=member&a=myorder&id="+app.getCurrentUserId()+"&app=1",
		new AjaxCallBack<String>() {
		@Override
		public void onSuccess(String result) {
			JSONObject json;
			JSONArray array;
			try {
				json = new JSONObject(result);
				String code = json.getString("code");
				String msg = json.getString("message");
				// A present but empty code is reported with a generic error toast.
				if(code!=null&&!code.trim().equals("")){
				if(!code.trim().equals("200")){
					Toast.makeText(UserPaymentActivity.this, msg, Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}else{
					if(code.trim().equals("200")){
						array = new JSONArray(json.getString("data"));
						 // Cleared only after data parses as an array, so a bad data value throws
						 // first and the previous rows stay on screen.
						 Datelist.clear();
						 if(array.length()>0){
			        		  Map<String, Object> map = new HashMap<String, Object>(); 
			        		  for (int i = 0; i < array.length(); i++) {
			        			JSONObject jo = (JSONObject)array.get(i);
			        			if(jo!=null&&jo.length()>=1){
			        				Log.i("i:", i+"");
									   String NewsImage = jo.getString("litpic");
								       // A litpic of four characters or fewer counts as no image;
								       // for example, "null" becomes "", which shows the default
								       // drawable, while longer paths get the web URL as prefix.
								       if(NewsImage.trim().equals("")||NewsImage.trim().length()<=4){
								    	   NewsImage = "";
								       }else{
								    	   NewsImage = app.getWebUrl()+ jo.getString("litpic");
								       }
			        			String state = jo.getString("state");
				           		map = new HashMap<String, Object>(); 
				                map.put("orderid",jo.getString("orderid"));
				                // Any backslash in the full URL is removed, so "a\b.jpg" becomes
				                // "ab.jpg".
				                map.put("img",NewsImage.replace("\\", ""));
				                map.put("name", jo.getString("info"));
				                map.put("content", jo.getString("goodstitle"));
				                // The yuan sign is prefixed, so "12.50" is shown as "￥12.50".
				                map.put("price", "￥"+ jo.getString("goodsprice"));
				                // A trimmed state of "N" gives the unpaid label that getView tests
				                // for; any other value, including empty, gives the paid label.
				                map.put("state", state.trim().equals("N")? "未支付":"已支付");
				            	map.put("id", jo.getString("id"));
				            	map.put("addtime", StrUtil.formatDate(StrUtil.getLongDateToString(jo.getString("addtime")),"yyyy-MM-dd"));
				            	// The pay time is formatted and stored but not bound to any view.
				            	map.put("paytime", StrUtil.formatDate(StrUtil.getLongDateToString(jo.getString("paytime")),"yyyy-MM-dd"));
				            	Datelist.add(map); 
			        		  }
			        		}
						 }
						adapter.notifyDataSetChanged(); 
					}
					// For a 200 code the dialog is closed here, after the adapter has been
					// notified.
					dialog.dismiss();
				}
				}else{
					Toast.makeText(UserPaymentActivity.this, "您好，出错了！", Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(UserPaymentActivity.this, "-_- 您好，出错了！"+e.toString(), Toast.LENGTH_SHORT).show();
				dialog.dismiss();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				dialog.dismiss();
				Toast.makeText(UserPaymentActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
			}
		});
	}
		
		/**
		 * Ten rows with only name and content are filled in, and their name prefix differs between
		 * ID "0" and any other ID. Any exception is caught and its text is toasted.
		 */
		public void initDateList(String ID){//加载 测试列表数据
			try {
			if(ID.trim().equals("0")){//0 我的留言
				 Datelist.clear();
				 for (int i = 0; i < 10; i++) {
		           		Map<String, Object> map = new HashMap<String, Object>(); 
		                map.put("name", "我的留言某某某人名"+ i);
		                map.put("content", i+"他说了不知道多句话!!!!!!!!设置阴影的半径。"
		               	+ "设置为0.1就变成字体的颜色了一般设置为3.0的效果比较好。");
		            	Datelist.add(map); 
				 }
			}else{
				Datelist.clear();
				 for (int i = 0; i < 10; i++) {
		           		Map<String, Object> map = new HashMap<String, Object>(); 
		                map.put("name", "给我的留言某某某人名"+ i);
		                map.put("content", i+"他说了不知道多句话!!!!!!!!设置阴影的半径。"
		               	+ "设置为0.1就变成字体的颜色了一般设置为3.0的效果比较好。");
		            	Datelist.add(map); 
				 }
			}		
			adapter.notifyDataSetChanged(); 
		 } catch (Exception e) {
	            e.printStackTrace();
	            Toast.makeText(UserPaymentActivity.this, "程序出错了！错误："+e.toString()+",请与管理员联系！", Toast.LENGTH_LONG).show();
	        }
		 }
	// 返回 点击事件
	public void exit(View btn){
		// Closes this screen; the view argument is not read.
		finish();		
	}
	// 关闭会员系统
	public void UserExitOK(View btn){
		// Only finishes this activity, the same as exit.
		finish();
	}
}
