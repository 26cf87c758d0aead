/*
 * Shows a two-tab list of comments for the current user: one tab for the comments the user wrote
 * ("0") and one for the comments left to the user ("1"). The selected tab is encoded only in the
 * layout heights of two underline views, selectline and selectedline, and onResume reads those
 * heights to decide which list to reload. initDateinfo fetches JSON from the app's jump URL,
 * refills Datelist in place and notifies the SimpleAdapter that renders it. Tapping a row hands
 * that row's aid to UserBetweenActivity before starting it.
 */
package com.raltenex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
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

public class MyMessListActivity extends Activity {

	/**
	 * Source of the base URL and current user id used to build every request in initDateinfo.
	 */
	private Applicationi app;
	private ProgressDialog dialog;
	private LinearLayout selectedline,selectline;
	private ListView listView1;
	private SimpleAdapter adapter;
	/**
	 * Backing list held by the adapter: it must be cleared and refilled in place, then
	 * notifyDataSetChanged called, because assigning a new list would leave the adapter showing
	 * the old one.
	 */
	List<Map<String,Object>> Datelist=new ArrayList<Map<String,Object>>();
	List<Map<String,Object>> Datelist2=new ArrayList<Map<String,Object>>();
	/**
	 * Reassigned to a fresh HashMap for each parsed item, so the rows added to Datelist never
	 * share one map.
	 */
	Map<String,Object> map=new HashMap<String,Object>();
	FinalBitmap fb;
	private TextView getme,mym;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_mess_list);
		app=(Applicationi)this.getApplication();
		app.getAppName();
		fb = FinalBitmap.create(this);
		init();
		
	}
	@Override
	protected void onResume() {
		// A 6-high selectline means the first tab is selected. Any other height reloads the second
		// tab, and onResume also does the first load after onCreate.
		super.onResume();
		//初始化数据（回到本页时保持当前选中的标签）
		initDateinfo(selectline.getLayoutParams().height==6?"0":"1");
	}

	public void init(){
		mym=(TextView)findViewById(R.id.mym);
		getme=(TextView)findViewById(R.id.getme);
		selectline=(LinearLayout)findViewById(R.id.selectline);
		selectedline=(LinearLayout)findViewById(R.id.selectedline);
		// Both underline listeners act only when their line is 1 pixel high. They swap the heights
		// to 2 and 1 and fill the list with ten generated rows rather than fetching from the
		// server.
		selectline.setOnClickListener(new OnClickListener(){
			@SuppressLint("ResourceAsColor")
			public void onClick(View v) {
				if(selectline.getHeight()==1){
					selectline.getLayoutParams().height=2;
					selectline.setBackgroundColor(getResources().getColor(R.color.memess_bg));
					LayoutParams lp2=selectedline.getLayoutParams();
					lp2.height=1;
					selectedline.setBackgroundColor(getResources().getColor(R.color.ykt_bg));
					initDateList("0");
				}
			}
		});
		selectedline.setOnClickListener(new OnClickListener(){
			@SuppressLint("ResourceAsColor")
			public void onClick(View v) {
				if(selectedline.getHeight()==1){
					selectedline.getLayoutParams().height=2;
					selectedline.setBackgroundColor(getResources().getColor(R.color.memess_bg));
					LayoutParams lp2=selectline.getLayoutParams();
					lp2.height=1;
					selectline.setBackgroundColor(getResources().getColor(R.color.ykt_bg));
					initDateList("1");
				}
			}
		});
		listView1=(ListView)findViewById(R.id.listView1);
		// Keys map by position to view ids: name→name, content→content, addtime→textView2 and
		// headimg→imageView1.
		adapter=new SimpleAdapter(this,Datelist,R.layout.getme_mess,new String[] { "name","content", "addtime","headimg" }, new int[] { R.id.name, R.id.content,R.id.textView2,R.id.imageView1 }){
			// An empty or blank headimg shows the mhead drawable. Any other value is loaded by
			// FinalBitmap; initDateinfo always stores "", so server rows show mhead.
			public void setViewImage(ImageView v, String value) {
				if(v.getId()==R.id.imageView1){
					if(value==""||value.trim().equals("")){
						v.setImageResource(R.drawable.mhead);
					}else{
						fb.display(v, value);
					}
				}else{
					super.setViewImage(v, value);
				}
				
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				LinearLayout linearl=(LinearLayout)view.findViewById(R.id.linearl);
				final int pos=position;
				// pos is captured as final so each row's listener reads its own Datelist entry
				// when clicked.
				linearl.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						Intent intent = new Intent(MyMessListActivity.this,UserBetweenActivity.class);
						// The id is passed through a static setter before startActivity rather
						// than through the Intent.
						UserBetweenActivity.setId(Datelist.get(pos).get("aid").toString());
						MyMessListActivity.this.startActivity(intent);
					}
				});
				return view;
			}
		};
		listView1.setAdapter(adapter);		
	}
	/**
	 * ID "0" builds ten "my comment" rows and any other ID builds ten "comment to me" rows. Each
	 * row has only name and content, with the index i prefixed to both.
	 */
	public void initDateList(String ID){
		try {
			if(ID.trim().equals("0")){
				Datelist.clear();
				for(int i=0;i<10;i++){
					Map<String,Object> map=new HashMap<String,Object>();
					map.put("name", "我的留言某某某人名"+i);
					map.put("content", i+"他说了不知道多句话!!!!!!!!"+"设置阴影的半径。设置为0.1就变成字体的颜色了一般设置为3.0的效果比较好。");
					Datelist.add(map);
				}
			}else{
				Datelist.clear();
				for(int i=0;i<10;i++){
					Map<String,Object> map=new HashMap<String,Object>();
					map.put("name", "给我的留言某某某人名"+i);
					map.put("content", i+"他说了不知道多句话!!!!!!!!"+"设置阴影的半径。设置为0.1就变成字体的颜色了一般设置为3.0的效果比较好。");
					Datelist.add(map);
				}
			}
			
			
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this,"程序出错了！错误："+e.toString()+",请与管理员联系！", Toast.LENGTH_LONG).show();
		}	
	}
	
	/**
	 * The View parameter gives exit the signature of a view click handler; it only finishes the
	 * activity.
	 */
	public void exit(View btn){
		this.finish();
	}
	public void LoginOK(View btn){
		// A duration of 0 equals Toast.LENGTH_SHORT.
		Toast.makeText(this, "登录成功！！", 0).show();
		this.finish();
	}
	/**
	 * Works only when selectline is laid out 3 high, which is the unselected state. For example,
	 * from 3 it becomes 6 with the top1_bg colour, selectedline drops to 3, and list "0" is
	 * fetched. A second tap sees 6 and does nothing, so it does not refetch.
	 */
	@SuppressLint("ResourceAsColor")
	public void QWoLiuyan(View btn){
		if(selectline.getHeight()==3){
			selectline.getLayoutParams().height=6;
			selectline.setBackgroundColor(getResources().getColor(R.color.top1_bg));
			mym.setTextColor(getResources().getColor(R.color.top1_bg));
			LayoutParams lp2=selectedline.getLayoutParams();
			lp2.height=3;
			selectedline.setBackgroundColor(getResources().getColor(R.color.ykt_bg));
			getme.setTextColor(getResources().getColor(R.color.Black));
			// Changing the LayoutParams height has no visible effect until a new layout pass, and
			// getHeight keeps the old value until then.
			selectline.requestLayout();selectedline.requestLayout();
			initDateinfo("0");
			
		}
	}
	/**
	 * Mirror of QWoLiuyan for the second tab, fetching list "1".
	 */
	@SuppressLint("ResourceAsColor")
	public void GeiWoliuyan(View btn){
		if(selectedline.getHeight()==3){
			selectedline.getLayoutParams().height=6;
			selectedline.setBackgroundColor(getResources().getColor(R.color.top1_bg));
			getme.setTextColor(getResources().getColor(R.color.top1_bg));
			LayoutParams lp2=selectline.getLayoutParams();
			lp2.height=3;
			selectline.setBackgroundColor(getResources().getColor(R.color.ykt_bg));
			mym.setTextColor(getResources().getColor(R.color.Black));
			selectline.requestLayout();selectedline.requestLayout();
			initDateinfo("1");
		}
	}
	/**
	 * Each call creates and shows a new cancelable progress dialog. Every branch of the callback
	 * dismisses it, whether on success, an error code, a JSON parse error or a network failure.
	 */
	public void initDateinfo(final String vid){
		dialog = new ProgressDialog(this);
		dialog.setMessage("请等待一下，加载中...");
		dialog.setCancelable(true);
		dialog.show();
		FinalHttp fh = new FinalHttp();
		String s;
		// "0" requests the mycomment action and anything else requests childcomment, both for the
		// current user id.
		if(vid.trim().equals("0")){
			s="index.php?c=member&a=mycomment&app=1&id="+app.getCurrentUserId();
		}else{
			s="index.php?c=member&a=childcomment&app=1&id="+app.getCurrentUserId();
		}
		fh.get(app.getJumpUrl()+s, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject json = new JSONObject(response);
					String staticString = json.getString("code");
					String Msg = json.getString("message");
					// Only code "200" fills the list; any other code shows the server's message in
					// a toast.
					if(staticString.trim().equals("200")){
						if(json.getString("data")!=null){
							Datelist.clear();
							if(json.getString("data")==null){
								dialog.dismiss();
							}else{
								// The data field is parsed as a JSON array, and an empty array
								// leaves Datelist cleared, so the list shows empty.
								JSONArray array=new JSONArray(json.getString("data"));
								if(array.length()>0){
									for(int i=0;i<array.length();i++){
										JSONObject jo=(JSONObject)array.get(i);
										// Objects with no keys are skipped.
										if(jo!=null&&jo.length()>=1){
											Log.i("i:", i+"");
											map=new HashMap<String, Object>();
											// addtime is converted by StrUtil and formatted as
											// yyyy-MM-dd for the textView2 column.
											map.put("addtime", StrUtil.formatDate(StrUtil.getLongDateToString(jo.getString("addtime")),"yyyy-MM-dd"));
											map.put("headimg","");
											map.put("name",jo.getString("user"));
											map.put("content",jo.getString("body"));
											map.put("aid",jo.getString("aid"));
											Datelist.add(map);
										}
									}
								}									
								adapter.notifyDataSetChanged();
								dialog.dismiss();
							}
						}
					}else{
						dialog.dismiss();
						Toast.makeText(MyMessListActivity.this, Msg, Toast.LENGTH_LONG).show();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					dialog.dismiss();
					Toast.makeText(MyMessListActivity.this, e.toString(), Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// On a network failure Datelist is left untouched, so the previous rows stay on
				// screen.
				dialog.dismiss();
				Toast.makeText(MyMessListActivity.this, "网络连接失败！", Toast.LENGTH_LONG).show();
			}
		});
	}
}
