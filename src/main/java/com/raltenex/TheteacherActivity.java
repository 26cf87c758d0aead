/*
 * Drives a five-tab screen (tab ids "0" to "4") whose lists are fetched from the server and shown
 * either in a ListView or a GridView through four SimpleAdapters, each backed by one of the lists
 * ms, ketang, hdong and zy. A tab click first calls initSelect to restyle the tabs and record
 * nowID, then initDateList, which chooses the visible view and calls initNews with a module name,
 * a type id (tid) and an lx flag. The asynchronous callback of initNews picks the backing list
 * from the module and tid, refills it and notifies its adapter. Row clicks open detail screens
 * once a user id is present; course and video cells also weigh the user's group id and the vvip
 * toggle to choose between a video screen, a group chat, payment or a membership dialog. The
 * static fields ArtID, nowID and vvip carry the selection, and fh, created in initNews, is reused
 * by the other requests.
 */
package com.raltenex;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.raltenex.lib.CustomDialog;
import com.util.StrUtil;

import io.rong.imkit.RongIM;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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

public class TheteacherActivity extends FragmentActivity {
	/**
	 * Rows for tab "0", filled by initNews when tid is "3"; msadapter renders them and its click
	 * handlers read the "id" of the clicked position.
	 */
	List<Map<String, Object>> ms=new ArrayList<Map<String,Object>>();
	/**
	 * Rows for tabs "1" and "3", filled by initNews for any "product" request (tid 32, 33 or 34)
	 * and shown in the GridView through ketangadapter.
	 */
	List<Map<String, Object>> ketang=new ArrayList<Map<String,Object>>();
	/**
	 * Rows for tab "2", filled by initNews when tid is "24"; the "xz" and "plnum" keys feed the
	 * like and comment counters.
	 */
	List<Map<String, Object>> hdong=new ArrayList<Map<String,Object>>();
	/**
	 * Rows for tab "4", filled by initNews when tid is "4"; each row also keeps the raw "images"
	 * string that zyadapter splits into thumbnails.
	 */
	List<Map<String, Object>> zy=new ArrayList<Map<String,Object>>();
	private TextView mst,ktt, zyt, hdt,viphy,putonghy,videotext,TheteachTitle;
	/**
	 * Loads remote images into ImageViews by URL for every adapter; created in init before any
	 * data arrives.
	 */
	FinalBitmap fb;
	/**
	 * Replaced by a new instance on each initNews call; ShowGroupInfo, EstablishPlaceOrder and
	 * ShowHuiyuanInfo post through whichever instance is current, so an initNews call has to come
	 * first.
	 */
	FinalHttp fh;
	/**
	 * Scratch value for the image URL of the row being parsed in initNews; it is overwritten for
	 * each row.
	 */
	private String NewsImage="";
	/**
	 * Counts the thumbnails added so far to the row being built in zyadapter.getView; reset to 0
	 * at the start of each such row.
	 */
	private int line=0;
	private ListView listView1;
	private GridView gridv;
	private SimpleAdapter msadapter,ketangadapter,zyadapter,hdongadapter;
	private LinearLayout msl,ktl, zyl, hdl, videol, mslline, ktlline, zylline, hdlline, vlline,vipinfo,putonginfo,viporp;
	private CustomDialog cdialog;// 自定义的dialog
	private CustomDialog.Builder customBuilder;// 建设者
	/**
	 * Progress dialog shared by ShowGroupInfo, EstablishPlaceOrder and ShowHuiyuanInfo; each
	 * callback dismisses whatever this field holds when it runs, while initNews uses a local
	 * dialog instead.
	 */
	private ProgressDialog dialog; // 进度提示
	private Applicationi app;
	/**
	 * ArtID picks the tab opened by init, nowID records the selected tab, vvip is "1" for the VIP
	 * list and "0" for the ordinary list, and imagesfiles holds the last thumbnail URL built in
	 * zyadapter; being static, they persist across instances of this activity.
	 */
	public  static String ArtID="0",nowID="0",vvip="1",imagesfiles;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theteacher);
		app = (Applicationi) getApplication();
		app.getAppName();
		init();
	}
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}



	/**
	 * Binds the views, attaches the tab and toggle listeners, builds the four adapters and only
	 * then loads the initial tab, since the initNews callbacks attach or notify these adapters.
	 */
	public void init(){
		mst=(TextView)findViewById(R.id.mym);
		ktt=(TextView)findViewById(R.id.ktt);
		hdt=(TextView)findViewById(R.id.hdt);
		zyt=(TextView)findViewById(R.id.zyt);
		viphy=(TextView)findViewById(R.id.viphy);
		putonghy=(TextView)findViewById(R.id.putonghy);
		videotext=(TextView)findViewById(R.id.videotext);
		msl=(LinearLayout)findViewById(R.id.msl);
		mslline=(LinearLayout)findViewById(R.id.mslline);
		ktl=(LinearLayout)findViewById(R.id.ktl);
		ktlline=(LinearLayout)findViewById(R.id.ktlline);
		hdl=(LinearLayout)findViewById(R.id.hdl);
		hdlline=(LinearLayout)findViewById(R.id.hdlline);
		zyl=(LinearLayout)findViewById(R.id.zyl);
		zylline=(LinearLayout)findViewById(R.id.zylline);
		vlline=(LinearLayout)findViewById(R.id.vlline);
		videol=(LinearLayout)findViewById(R.id.videol);
		TheteachTitle=(TextView)findViewById(R.id.TheteachTitle);
		gridv = (GridView) this.findViewById(R.id.gridView1);
		viporp=(LinearLayout)findViewById(R.id.viporp);
		vipinfo=(LinearLayout)findViewById(R.id.vipinfo);
		putonginfo=(LinearLayout)findViewById(R.id.putonginfo);
		// VIP toggle: restyles both buttons and reloads the grid with lx "1", using tid "33" on
		// the video tab ("3") and "34" on any other tab; vvip becomes "1" so cell clicks apply the
		// membership check.
		vipinfo.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				viphy.setBackgroundDrawable(getResources().getDrawable(R.drawable.vip_text_leftb));
				viphy.setTextColor(getResources().getColor(R.color.nav_text_color));
				putonghy.setBackgroundDrawable(getResources().getDrawable(R.drawable.vip_ntext_b));
				putonghy.setTextColor(getResources().getColor(R.color.top1_bg));
				if(nowID.trim().equals("3")){
					initNews("product","33","1");
					vvip="1";
				}else {
					initNews("product","34","1");
					vvip="1";
				}
				
			}
		});
		// Ordinary toggle: the mirror of the VIP toggle with lx "0", tid "32" on the video tab and
		// "34" elsewhere; vvip becomes "0", which lets any logged-in user open a cell without the
		// membership dialog.
		putonginfo.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				viphy.setBackgroundDrawable(getResources().getDrawable(R.drawable.vip_ntext_leftb));
				viphy.setTextColor(getResources().getColor(R.color.top1_bg));
				putonghy.setBackgroundDrawable(getResources().getDrawable(R.drawable.vip_text_b));
				putonghy.setTextColor(getResources().getColor(R.color.nav_text_color));
				if(nowID.trim().equals("3")){
					initNews("product","32","0");
					vvip="0";
				}else {
					initNews("product","34","0");
					vvip="0";
				}
			}
		});
		fb = FinalBitmap.create(this);
		// Each tab handler calls initSelect before initDateList, so nowID and the tab styling
		// already match the list that is requested.
		msl.setOnClickListener(new OnClickListener() {
			@SuppressLint("ResourceAsColor")
			public void onClick(View arg0) {
				initSelect("0");
				initDateList("0");
			}
		});
		ktl.setOnClickListener(new OnClickListener() {
			@SuppressLint("ResourceAsColor")
			public void onClick(View arg0) {
				initSelect("1");
				initDateList("1");
			}
		});
		hdl.setOnClickListener(new OnClickListener() {
			@SuppressLint("ResourceAsColor")
			public void onClick(View arg0) {
				initSelect("2");
				initDateList("2");
			}
		});
		videol.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				initSelect("3");
				initDateList("3");
			}
		});
		zyl.setOnClickListener(new OnClickListener() {
			@SuppressLint("ResourceAsColor")
			public void onClick(View arg0) {
				initSelect("4");
				initDateList("4");
			}
		});
		listView1=(ListView)this.findViewById(R.id.listView1);
		// Maps the "img", "title" and "content" keys of each ms row onto the image, name and
		// content views of mingsnews_list.
		msadapter=new SimpleAdapter(this,ms,R.layout.mingsnews_list,new String[]{"img","title","content"},new int[]{R.id.cimage,R.id.name,R.id.content}){
			@Override
			public void setViewImage(ImageView v, String value) {
				switch (v.getId()) {
				case R.id.cimage:
					// A null, blank or whitespace-only URL shows the bundled placeholder instead
					// of starting a remote load.
					if(value != null && value != "" && !value.trim().equals("")){
						fb.display(v, value);	
					}else {
						v.setImageResource(R.drawable.xiaoxi); 
					}
					break;
				default:
					super.setViewImage(v, value);
				}
			}
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {

				// super.getView may hand back a recycled row, so the click listeners are attached
				// again on each call to capture the current position.
				View view = super.getView(position, convertView, parent);
				LinearLayout linout2=(LinearLayout)view.findViewById(R.id.newsl);
				linout2.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {			
						Intent intent2 = new Intent(TheteacherActivity.this,TheteacherViewActivity.class);
						// The row id is handed to the detail screen through its static setter
						// before the screen is started; the whole row and its image both lead
						// here.
						String id=ms.get(position).get("id").toString();
						TheteacherViewActivity.setId(id);
						TheteacherActivity.this.startActivity(intent2); 						
					}
				});	
				ImageView imageView1=(ImageView)view.findViewById(R.id.cimage);
				imageView1.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {			
						Intent intent2 = new Intent(TheteacherActivity.this,TheteacherViewActivity.class);
						String id=ms.get(position).get("id").toString();
						TheteacherViewActivity.setId(id);
						TheteacherActivity.this.startActivity(intent2); 
					}
				});	
				return view;
			}
		};
		// Renders course or video cells with title, price ("jiage"), teacher ("laoshi") and cover
		// image; "price" and "id" are read separately by the click handler.
		ketangadapter=new SimpleAdapter(this,ketang,R.layout.indexvip,new String[]{"title","jiage","laoshi","img"},new int[]{R.id.title,R.id.jiage,R.id.laoshi,R.id.imageView1}){
			@Override
			public void setViewImage(ImageView v, String value) {
				switch (v.getId()) {
				case R.id.imageView1:
					if(value != "" && !value.trim().equals("")){
						fb.display(v, value);
					}else {
						v.setImageResource(R.drawable.ceshitu2); 
					}

					break;
				default:
					super.setViewImage(v, value);
				}
			}
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {

				View view = super.getView(position, convertView, parent);
				LinearLayout linear1=(LinearLayout)view.findViewById(R.id.linear1);
				linear1.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {		
						// A user id that is blank or "0" counts as not logged in; every login
						// check in this activity uses this same test.
						if(!app.getCurrentUserId().trim().equals("") && !app.getCurrentUserId().trim().equals("0")){								
							// Direct access is granted when the group id is "3" or "4", or when
							// the ordinary list is showing (vvip "0"); the tab then decides
							// between the video screen and joining the course group chat.
							if(app.getGid().trim().equals("3") || app.getGid().trim().equals("4") || vvip.trim().equals("0")){
								if(nowID.trim().equals("3")){
									Intent intent2 = new Intent(TheteacherActivity.this,ShowVideoActivity.class);
									ShowVideoActivity.setArtTile(ketang.get(position).get("title").toString());
									ShowVideoActivity.setId(ketang.get(position).get("id").toString());
									TheteacherActivity.this.startActivity(intent2);
								}else {
									ShowGroupInfo(ketang.get(position).get("id").toString(),ketang.get(position).get("title").toString());
								}
							}else {
								// Other users on the VIP list get a membership prompt on the video
								// tab, or the join request with payment options (which needs the
								// row's price) on the course tab.
								if(nowID.trim().equals("3")){
									ShowHuiyuanVideoInfo(ketang.get(position).get("id").toString(),ketang.get(position).get("title").toString());
								}else {
									ShowHuiyuanInfo(ketang.get(position).get("id").toString(),ketang.get(position).get("title").toString(),ketang.get(position).get("price").toString());
								}
							}

						} else{
							// A missing user id opens the login screen instead.
							Intent intent2 = new Intent(TheteacherActivity.this,UserLoginActivity.class);
							TheteacherActivity.this.startActivity(intent2);
						}
					}
				});					
				return view;
			}
		};
		hdongadapter=new SimpleAdapter(this,hdong,R.layout.between_mess,new String[]{"name","content","xz","plnum"},new int[]{R.id.name,R.id.content,R.id.zantextnum,R.id.pinglunnum}){
			@Override
			public void setViewImage(ImageView v, String value) {
				switch (v.getId()) {
				case R.id.imageView1:
					if(value != "" && !value.trim().equals("")){
						fb.display(v, value);
					}else {
						v.setImageResource(R.drawable.ceshitu2); 
					}

					break;
				default:
					super.setViewImage(v, value);
				}
			}
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// Every row offers five click targets: content, name, avatar and comment area open
				// the discussion screen for the row id, while the like area only bumps the counter
				// shown.
				View view = super.getView(position, convertView, parent);
				LinearLayout zannum=(LinearLayout)view.findViewById(R.id.zannum);
				LinearLayout usertopphoto=(LinearLayout)view.findViewById(R.id.usertopphoto);
				LinearLayout usernameinfo=(LinearLayout)view.findViewById(R.id.usernameinfo);

				final TextView zantextnum=(TextView)view.findViewById(R.id.zantextnum);
				TextView content=(TextView)view.findViewById(R.id.content);
				LinearLayout pinglun=(LinearLayout)view.findViewById(R.id.pinglun);
				TextView view1=(TextView)view.findViewById(R.id.pinglunnum);
				content.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {	
						if(!app.getCurrentUserId().trim().equals("") && !app.getCurrentUserId().trim().equals("0")){
							Intent intent2 = new Intent(TheteacherActivity.this,UserBetweenActivity.class);
							UserBetweenActivity.setId(hdong.get(position).get("id").toString());
							TheteacherActivity.this.startActivity(intent2);
						}else{
							Intent intent2 = new Intent(TheteacherActivity.this,UserLoginActivity.class);
							TheteacherActivity.this.startActivity(intent2);
						}
					}
				});
				usernameinfo.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {	
						if(!app.getCurrentUserId().trim().equals("") && !app.getCurrentUserId().trim().equals("0")){
							Intent intent2 = new Intent(TheteacherActivity.this,UserBetweenActivity.class);
							UserBetweenActivity.setId(hdong.get(position).get("id").toString());
							TheteacherActivity.this.startActivity(intent2);
						}else{
							Intent intent2 = new Intent(TheteacherActivity.this,UserLoginActivity.class);
							TheteacherActivity.this.startActivity(intent2);
						}
					}
				});	
				usertopphoto.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {	
						if(!app.getCurrentUserId().trim().equals("") && !app.getCurrentUserId().trim().equals("0")){
							Intent intent2 = new Intent(TheteacherActivity.this,UserBetweenActivity.class);
							UserBetweenActivity.setId(hdong.get(position).get("id").toString());
							TheteacherActivity.this.startActivity(intent2);
						}else{
							Intent intent2 = new Intent(TheteacherActivity.this,UserLoginActivity.class);
							TheteacherActivity.this.startActivity(intent2);
						}
					}
				});	
				zannum.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {	
						// The increment changes only the TextView, not the hdong row, so a rebind
						// from the data shows the server value again; a count that is not a plain
						// integer makes Integer.valueOf throw NumberFormatException.
						if(!app.getCurrentUserId().trim().equals("") && !app.getCurrentUserId().trim().equals("0")){
							String zn=zantextnum.getText().toString();
							zantextnum.setText(String.valueOf(Integer.valueOf(zn)+1));
						}else{
							Intent intent2 = new Intent(TheteacherActivity.this,UserLoginActivity.class);
							TheteacherActivity.this.startActivity(intent2);
						}
					}
				});	
				pinglun.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {	
						if(!app.getCurrentUserId().trim().equals("") && !app.getCurrentUserId().trim().equals("0")){
							Intent intent2 = new Intent(TheteacherActivity.this,UserBetweenActivity.class);
							UserBetweenActivity.setId(hdong.get(position).get("id").toString());
							TheteacherActivity.this.startActivity(intent2);
						}else{
							Intent intent2 = new Intent(TheteacherActivity.this,UserLoginActivity.class);
							TheteacherActivity.this.startActivity(intent2);
						}
					}
				});	
				return view;
			}
		};
		// Renders info rows with cover image, title and content, adding a strip of thumbnails for
		// rows whose images string qualifies.
		zyadapter=new SimpleAdapter(this,zy,R.layout.news_list,new String[]{"img","title","content"},new int[]{R.id.imageView1,R.id.name,R.id.content}){
			@Override
			public void setViewImage(ImageView v, String value) {
				switch (v.getId()) {
				case R.id.imageView1:
					if(value != "" && !value.trim().equals("")){
						fb.display(v, value);
					}else {
						v.setImageResource(R.drawable.xiaoxi); 
					}
					break;
				default:
					super.setViewImage(v, value);
				}
			}
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				
				View view = super.getView(position, convertView, parent);
				LinearLayout linout2=(LinearLayout)view.findViewById(R.id.newsl);
				LinearLayout images=(LinearLayout)view.findViewById(R.id.images);
				// imagesfiles is static and is cleared before each row, so it only ever holds a
				// URL built for the row being rendered.
				imagesfiles="";
				
				String img=zy.get(position).get("images").toString();
				// Thumbnails appear only for rows whose tid is "4" and whose images string is
				// longer than 5 characters after trimming; other rows hide the strip.
				if(zy.get(position).get("tid").toString().trim().equals("4") && img.trim().length()>5){
					// line restarts for each row so the indexes handed to the image viewer begin
					// at 0 within that row.
					line=0;
					images.setVisibility(View.VISIBLE);
					// The strip of a recycled row may still hold thumbnails from another row, so
					// it is emptied before new ones are added.
					images.removeAllViews();
					for (String ims : StrUtil.getstr(img, ",")) {
						if(ims != null && !ims.trim().equals("")){
							ImageView imageView = new ImageView(TheteacherActivity.this);
				            imageView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				            ViewGroup.LayoutParams params=imageView.getLayoutParams();  
				            // Each thumbnail gets fixed 180 by 180 layout parameters, which are in
				            // pixels, overriding the wrap-content size set just above.
				            params.width=180;  
				            params.height=180;  
				            imageView.setLayoutParams(params);  
				            // A path starting with "/" is relative to the site and gets
				            // app.getWebUrl() prepended; anything else is used as given.
				            if(ims.trim().startsWith("/")){
								 imagesfiles=app.getWebUrl()+ims;
							}else {
								 imagesfiles=ims;
							}
				            fb.display(imageView, imagesfiles);
				            // The index is copied before line is advanced, so with two non-blank
				            // pieces the first thumbnail opens the viewer at 0 and the second at
				            // 1; blank pieces do not advance line.
				            final int index=line;
				            imageView.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {	
									Intent intent2 = new Intent(TheteacherActivity.this,ShowImagesViewActivity.class);									
									// The viewer receives the row's full, unsplit images string,
									// together with the index of the thumbnail that was clicked.
									ShowImagesViewActivity.setWebNewsImages(zy.get(position).get("images").toString());
									ShowImagesViewActivity.setCurrentItem(index);
									TheteacherActivity.this.startActivity(intent2);
								}
							});	
				            images.addView(imageView);
				            line=line+1;
						}
			        }
				}else {
					// Hiding the strip also clears thumbnails left on a recycled row from an
					// earlier position.
					images.setVisibility(View.GONE);
				}
				
				// Row and cover clicks open the discussion screen for the row id when a user id is
				// present, or the login screen otherwise.
				linout2.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {	
						if(!app.getCurrentUserId().trim().equals("") && !app.getCurrentUserId().trim().equals("0")){
							Intent intent2 = new Intent(TheteacherActivity.this,UserBetweenActivity.class);
							UserBetweenActivity.setId(zy.get(position).get("id").toString());
							TheteacherActivity.this.startActivity(intent2);
						}else{
							Intent intent2 = new Intent(TheteacherActivity.this,UserLoginActivity.class);
							TheteacherActivity.this.startActivity(intent2);
						}
					}
				});					
				ImageView imageView1=(ImageView)view.findViewById(R.id.imageView1);
				imageView1.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {	
						if(!app.getCurrentUserId().trim().equals("") && !app.getCurrentUserId().trim().equals("0")){
							Intent intent2 = new Intent(TheteacherActivity.this,UserBetweenActivity.class);
							UserBetweenActivity.setId(zy.get(position).get("id").toString());
							TheteacherActivity.this.startActivity(intent2);
						}else{
							Intent intent2 = new Intent(TheteacherActivity.this,UserLoginActivity.class);
							TheteacherActivity.this.startActivity(intent2);
						}
					}
				});			
				return view;
			}
		};
		// Loads and highlights the tab named by the static ArtID, so it can be set before this
		// activity is started to open a tab other than "0".
		initDateList(ArtID);
		initSelect(ArtID);
	}
	/**
	 * Selects ListView or GridView for the tab and calls initNews with module, tid and lx: "0"
	 * gives article/3, "1" product/34, "2" article/24, "3" product/33, and any other value
	 * member/4.
	 */
	public void initDateList(String ID){
		try {
			if(ID.trim().equals("0")){							///名师
				listView1.setVisibility(View.VISIBLE);
				gridv.setVisibility(View.GONE);
				initNews("article","3","0");
				TheteachTitle.setText("名师");
			}else if(ID.trim().equals("1")){					//课堂
				initNews("product","34","1");
				listView1.setVisibility(View.GONE);
				gridv.setVisibility(View.VISIBLE);
				TheteachTitle.setText("课堂");
			}else if(ID.trim().equals("2")){					//互动						
				listView1.setVisibility(View.VISIBLE);
				gridv.setVisibility(View.GONE);
				// The discussion list is attached here rather than in the callback, which only
				// calls notifyDataSetChanged for tid "24".
				listView1.setAdapter(hdongadapter);
				TheteachTitle.setText("互动");
				initNews("article","24","0");
			}else if(ID.trim().equals("3")){					//视频
				// Unlike the other branches, this one sets no title; initSelect sets it for tab
				// "3".
				listView1.setVisibility(View.GONE);
				gridv.setVisibility(View.VISIBLE);
				initNews("product","33","1");
			}else {												//资讯
				listView1.setVisibility(View.VISIBLE);
				gridv.setVisibility(View.GONE);
				initNews("member","4","0");
				TheteachTitle.setText("资讯");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "程序出错了！错误："+e.toString()+",请与管理员联系！", Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Resets all tabs through initSelectd, stores the id in nowID and highlights the chosen tab;
	 * the course and video tabs also show the VIP/ordinary toggle with VIP active and vvip "1",
	 * matching the lx "1" request initDateList sends for them.
	 */
	public void initSelect(String ID){
		initSelectd();
		nowID=ID;
		switch (ID) {
		case "0":
			mst.setTextColor(getResources().getColor(R.color.top1_bg));
			mslline.setBackgroundColor(getResources().getColor(R.color.top1_bg));
			TheteachTitle.setText("名师");
			break;
		case "1":
			ktlline.setBackgroundColor(getResources().getColor(R.color.top1_bg));
			ktt.setTextColor(getResources().getColor(R.color.top1_bg));
			TheteachTitle.setText("课堂");
			viporp.setVisibility(View.VISIBLE);
			vvip="1";
			viphy.setBackgroundDrawable(getResources().getDrawable(R.drawable.vip_text_leftb));
			viphy.setTextColor(getResources().getColor(R.color.nav_text_color));
			putonghy.setBackgroundDrawable(getResources().getDrawable(R.drawable.vip_ntext_b));
			putonghy.setTextColor(getResources().getColor(R.color.top1_bg));
			break;
		case "2":
			hdlline.setBackgroundColor(getResources().getColor(R.color.top1_bg));
			hdt.setTextColor(getResources().getColor(R.color.top1_bg));
			TheteachTitle.setText("互动");
			break;
		case "3":
			vlline.setBackgroundColor(getResources().getColor(R.color.top1_bg));
			videotext.setTextColor(getResources().getColor(R.color.top1_bg));
			TheteachTitle.setText("视频");
			viporp.setVisibility(View.VISIBLE);
			vvip="1";
			viphy.setBackgroundDrawable(getResources().getDrawable(R.drawable.vip_text_leftb));
			viphy.setTextColor(getResources().getColor(R.color.nav_text_color));
			putonghy.setBackgroundDrawable(getResources().getDrawable(R.drawable.vip_ntext_b));
			putonghy.setTextColor(getResources().getColor(R.color.top1_bg));
			break;
		case "4":
			zylline.setBackgroundColor(getResources().getColor(R.color.top1_bg));
			zyt.setTextColor(getResources().getColor(R.color.top1_bg));
			TheteachTitle.setText("资讯");
			break;
		// Any unknown id is shown as tab "0" and nowID is forced to "0", so the toggles and cell
		// clicks treat it as that tab.
		default:
			mst.setTextColor(getResources().getColor(R.color.top1_bg));
			mslline.setBackgroundColor(getResources().getColor(R.color.top1_bg));
			TheteachTitle.setText("名师");
			nowID="0";
			break;
		}
	}
	/**
	 * Gives all five tabs their unselected colours and hides the toggle; initSelect then reapplies
	 * what the chosen tab needs.
	 */
	public void initSelectd(){
		mst.setTextColor(getResources().getColor(R.color.Black));
		mslline.setBackgroundColor(getResources().getColor(R.color.ykt_bg));
		ktlline.setBackgroundColor(getResources().getColor(R.color.ykt_bg));
		ktt.setTextColor(getResources().getColor(R.color.Black));
		vlline.setBackgroundColor(getResources().getColor(R.color.ykt_bg));
		videotext.setTextColor(getResources().getColor(R.color.Black));
		hdlline.setBackgroundColor(getResources().getColor(R.color.ykt_bg));
		hdt.setTextColor(getResources().getColor(R.color.Black));
		zylline.setBackgroundColor(getResources().getColor(R.color.ykt_bg));
		zyt.setTextColor(getResources().getColor(R.color.Black));
		viporp.setVisibility(View.GONE);
	}
	/**
	 * Asks the server to add the current user to the course group named by id and title, then acts
	 * on the reply code.
	 */
	public void ShowGroupInfo(final String id,final String title) {
	    dialog = new ProgressDialog(this);
		dialog.setMessage("正在加载，请稍侯...");
		dialog.setCancelable(true);
		dialog.show();
			        	
		AjaxParams params = new AjaxParams();
		params.put("gname",title);
		params.put("page","1");
		params.put("app","1");
		params.put("a","group_join");
		params.put("c","member");
		params.put("id",app.getCurrentUserId());
		params.put("gid",id);
		// Posts through fh, the instance created by the most recent initNews call.
		fh.post(app.getJumpUrl()+"index.php?",params,new AjaxCallBack<String>(){
			public void onSuccess(String Art) {
				try {
					JSONObject json = new JSONObject(Art);
					String staticString = json.getString("code");
					String Msg = json.getString("message");
					if (staticString.trim().equals("200")) {
						// Code "200" opens the group chat, using the course id as group id and its
						// title as the chat name.
						RongIM.getInstance().startGroupChat(TheteacherActivity.this, id,title);
						dialog.dismiss();
					}else if(staticString.trim().equals("400")){
						Toast.makeText(TheteacherActivity.this, Msg, Toast.LENGTH_SHORT).show();
						dialog.dismiss();
						Intent intent2 = new Intent(TheteacherActivity.this,PayInfoActivity.class);
						startActivity(intent2);
					}else if(staticString.trim().equals("410")){
						dialog.dismiss();
						Toast.makeText(TheteacherActivity.this, Msg, Toast.LENGTH_SHORT).show();
						EstablishPlaceOrder(id);
					}else {
						dialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(TheteacherActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
			}
		});
	}
	/**
	 * Creates an order for the given id on the server and, on code "200", passes order number,
	 * price and product name to the payment screen; any other code shows the server message.
	 */
	public void EstablishPlaceOrder(final String id) {
	    dialog = new ProgressDialog(this);
		dialog.setMessage("正在加载，请稍侯...");
		dialog.setCancelable(true);
		dialog.show();
			        	
		AjaxParams params = new AjaxParams();
		params.put("app","1");
		params.put("a","order");
		params.put("c","pay");
		params.put("id",app.getCurrentUserId());
		params.put("sid",id);
		fh.post(app.getJumpUrl()+"index.php?",params,new AjaxCallBack<String>(){
			public void onSuccess(String Art) {
				JSONObject jo;
				try {
					JSONObject json = new JSONObject(Art);
					String staticString = json.getString("code");
					String Msg = json.getString("message");
					if (staticString.trim().equals("200")) {
						// "data" is read as a string and parsed again, so the reply may carry it
						// either as a nested object or as a string holding JSON.
						jo = new JSONObject(json.getString("data"));
						dialog.dismiss();
						Intent intent2 = new Intent(TheteacherActivity.this,PayInfoActivity.class);
						PayInfoActivity.setOrder_no(jo.getString("orderid"));
						// The price comes from "goodsprice" on the top-level reply, whereas order
						// id and goods name come from the nested data object.
						PayInfoActivity.setTotal_feeL(json.getString("goodsprice"));
						PayInfoActivity.setProName(jo.getString("goodsname"));
						startActivity(intent2);
					}else {
						Toast.makeText(TheteacherActivity.this, Msg, Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(TheteacherActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
			}
		});
	}
	/**
	 * Fetches the first page for the given module (Cname), type (tid) and lx flag, and routes the
	 * reply into one of the four lists.
	 */
	public void initNews(final String Cname,final String tid,final String lx) {
		// A local dialog, so a reload never replaces the shared dialog field used by the group and
		// payment requests.
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage("正在加载，请稍侯...");
		dialog.setCancelable(true);
		dialog.show();
		
		fh = new FinalHttp();
		AjaxParams params = new AjaxParams();
		params.put("tid",tid);
		params.put("page","1");
		params.put("app","1");
		params.put("lx",lx);
		params.put("list","1");
		// The "member" module is asked for the "zl_list" action; "article" and "product" are asked
		// for "type".
		final String code=Cname.trim().equals("member")?"zl_list":"type";
		params.put("a",code);
		params.put("c",Cname);
		params.put("token","js");
		params.put("id",app.getCurrentUserId());

		fh.post(app.getJumpUrl()+"index.php?",params,new AjaxCallBack<String>() {
			public void onSuccess(String Art) {
				JSONArray jsonarr=null;
				JSONObject jo;
                try {
                	JSONObject json = new JSONObject(Art);
                	String staticString = json.getString("code");
					json.getString("message");
                	// Only code "200" touches the lists; any other code dismisses the dialog and
                	// leaves the current rows on screen.
                	if (staticString.trim().equals("200")) {
                		dialog.dismiss();
                		jsonarr=new JSONArray(json.getString("data"));
                		// Every "product" reply fills ketang whatever its tid; otherwise tid "3"
                		// fills ms and tid "4" fills zy.
                		if(Cname.trim().equals("product")){
                			ketang.clear();
        					Map<String,Object> item=new HashMap<String,Object>();
        					for(int l=0;l<jsonarr.length();l++){
        						jo = (JSONObject)jsonarr.get(l); 
        						if (jo != null && jo.length() >= 1){
        							Map<String,Object> map=new HashMap<String,Object>();
        							NewsImage=jo.getString("litpic");
        							// litpic counts as an image only when longer than 4 characters
        							// after trimming; "/up/a.jpg" becomes app.getWebUrl() followed
        							// by "/up/a.jpg", a full URL is kept, and shorter values
        							// become "" so the adapter shows its placeholder.
        							if(!NewsImage.trim().equals("") && NewsImage.trim().length()>4){
        								NewsImage=NewsImage.trim().startsWith("/")?app.getWebUrl()+jo.getString("litpic"):NewsImage;
        							}else {
        								NewsImage="";
        							}
            						// Backslashes are removed from the final URL before it is
            						// stored under "img".
            						map.put("img", NewsImage.replace("\\",""));
            						map.put("title", jo.getString("title"));    
            						map.put("jiage", jo.getString("price")); 	
            						map.put("tid", tid); 	
            						map.put("id", jo.getString("id")); 
            						map.put("laoshi", jo.getString("jiaoshi")==null?"":jo.getString("jiaoshi"));  
            						map.put("time", StrUtil.formatDate(StrUtil.getLongDateToString(jo.getString("addtime")), "yyyy-MM-dd"));	
            						map.put("price", jo.getString("price")==null?"0.01":jo.getString("price"));
            						ketang.add(map);
        						}
        					}
        					// The grid adapter is attached on each product reply because the grid
        					// is shared by the course and video tabs.
        					gridv.setAdapter(ketangadapter);
        					ketangadapter.notifyDataSetChanged();
                		}else if(tid.trim().equals("3")){
    	            		ms.clear();
    						Map<String,Object> item=new HashMap<String,Object>();
    						for(int l=0;l<jsonarr.length();l++){
    							jo = (JSONObject)jsonarr.get(l); 
    							if (jo != null && jo.length() >= 1){
    								Map<String,Object> map=new HashMap<String,Object>();
    								NewsImage=jo.getString("litpic");
    								if(!NewsImage.trim().equals("") && NewsImage.trim().length()>4){
    									NewsImage=NewsImage.trim().startsWith("/")?app.getWebUrl()+jo.getString("litpic"):NewsImage;
    								}else {
    									NewsImage="";
    								}
    								map.put("img", NewsImage.replace("\\",""));  	
    								map.put("tid", tid); 
    								map.put("title", jo.getString("title"));             	
    								map.put("name", jo.getString("title"));
    								map.put("description", jo.getString("description"));
    								map.put("mgold", jo.getString("mgold"));
    								map.put("content", jo.getString("description"));
    								map.put("time", StrUtil.formatDate(StrUtil.getLongDateToString(jo.getString("addtime")), "yyyy-MM-dd"));
    								map.put("id", jo.getString("id"));
    								ms.add(map);
    							}
    						}
    						listView1.setAdapter(msadapter);
    						msadapter.notifyDataSetChanged();
                		}else if(tid.trim().equals("4")){
                			zy.clear();
        					Map<String,Object> item=new HashMap<String,Object>();
        					for(int l=0;l<jsonarr.length();l++){
        						jo = (JSONObject)jsonarr.get(l); 
        						if (jo != null && jo.length() >= 1){
        							Map<String,Object> map=new HashMap<String,Object>();
        							NewsImage=jo.getString("litpic");
        							if(!NewsImage.trim().equals("") && NewsImage.trim().length()>4){
        								NewsImage=NewsImage.trim().startsWith("/")?app.getWebUrl()+jo.getString("litpic"):NewsImage;
        							}else {
        								NewsImage="";
        							}
            						map.put("img", NewsImage.replace("\\","")); 	
            						map.put("title", jo.getString("title"));                   	
            						map.put("name", jo.getString("title")); 
            						map.put("description", jo.getString("description"));  
            						map.put("content", jo.getString("description"));  
            						map.put("time", StrUtil.formatDate(StrUtil.getLongDateToString(jo.getString("addtime")), "yyyy-MM-dd"));
            						map.put("id", jo.getString("id"));
            						map.put("tid", tid);
            						map.put("article_sc", jo.getString("article_sc"));
            						map.put("article_collect", jo.getString("article_collect"));
            						// The raw comma-separated images string is stored unchanged;
            						// zyadapter.getView splits it and resolves each piece when the
            						// row is drawn.
            						map.put("images", jo.getString("images"));
            						zy.add(map);
        						}
        					}
        					listView1.setAdapter(zyadapter);
        					zyadapter.notifyDataSetChanged();
                		}
        				// This is a separate if, not part of the chain above: "article" with tid
        				// "24" matches none of the earlier branches and is handled only here.
        				if(tid.trim().equals("24")){
                    		hdong.clear();
                			Map<String,Object> item=new HashMap<String,Object>();
                			for(int l=0;l<jsonarr.length();l++){
                				jo = (JSONObject)jsonarr.get(l); 
                				if (jo != null && jo.length() >= 1){
                					Map<String,Object> map=new HashMap<String,Object>();
                					NewsImage=jo.getString("litpic");
                					if(!NewsImage.trim().equals("") && NewsImage.trim().length()>4){
                						NewsImage=NewsImage.trim().startsWith("/")?app.getWebUrl()+jo.getString("litpic"):NewsImage;
                					}else {
                						NewsImage="";
                					}
                					map.put("img", NewsImage.replace("\\","")); 	
                					map.put("title", jo.getString("title"));  
                					map.put("name", jo.getString("title"));            
                					map.put("tid", tid);	
                					map.put("description", jo.getString("description"));
                					map.put("mgold", jo.getString("mgold"));
                					map.put("content", jo.getString("description"));
                					map.put("time", StrUtil.formatDate(StrUtil.getLongDateToString(jo.getString("addtime")), "yyyy-MM-dd"));
                					map.put("id", jo.getString("id"));
                					map.put("xz", jo.getString("xz"));
                					map.put("plnum", jo.getString("hits"));
                					hdong.add(map);
                				}
                			}
                			// Only notifies; initDateList already attached hdongadapter to the
                			// ListView before this request was sent.
                			hdongadapter.notifyDataSetChanged();
            			}
                	}else {
                		dialog.dismiss();
                	}
                } catch (JSONException e) {
                	e.printStackTrace();
                	Toast.makeText(TheteacherActivity.this, "-_- 您好，出错了！"+e.toString(), Toast.LENGTH_SHORT).show();
                	dialog.dismiss();
                }
			}
		});
	}
	/**
	 * Shows the VIP prompt for a video: the negative button just closes it, the positive button
	 * opens the membership screen.
	 */
	public void ShowHuiyuanVideoInfo(final String ktid,final String TitleName) {
		customBuilder = new CustomDialog.Builder(this);
        customBuilder.setNegativeButton("稍后再说", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface cdialog, int which) {
                cdialog.dismiss();
            }
        });
        customBuilder.setPositiveButton("开通会员", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface cdialog, int which) {
                cdialog.dismiss();
                Intent intent2 = new Intent(TheteacherActivity.this,OpenMemberActivity.class);
        	    startActivity(intent2);
            }
        });
        customBuilder.setTitle("会员提示");
        customBuilder.setMessage("\n你好，不是VIP会员不能看此视频。\n\n是否开通会员？");//内容
        cdialog = customBuilder.create();
        cdialog.show();
	}
	/**
	 * Sends the same group-join request as ShowGroupInfo with gname fixed to "1", but reacts to
	 * codes "400" and "410" with a dialog offering to pay for the course or open a membership.
	 */
	public void ShowHuiyuanInfo(final String ktid,final String TitleName,final String price) {
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在加载，请稍侯...");
		dialog.setCancelable(true);
		dialog.show();
			        	
		AjaxParams params = new AjaxParams();
		params.put("gname","1");
		params.put("page","1");
		params.put("app","1");
		params.put("a","group_join");
		params.put("c","member");
		params.put("id",app.getCurrentUserId());
		params.put("gid",ktid);
		fh.post(app.getJumpUrl()+"index.php?",params,new AjaxCallBack<String>(){
			public void onSuccess(String Art) {
				try {
					JSONObject json = new JSONObject(Art);
					String staticString = json.getString("code");
					final String Msg = json.getString("message");
					if (staticString.trim().equals("200")) {
						RongIM.getInstance().startGroupChat(TheteacherActivity.this, ktid,TitleName);
						dialog.dismiss();
					}else if(staticString.trim().equals("400")){
						dialog.dismiss();
						customBuilder = new CustomDialog.Builder(TheteacherActivity.this);
				        customBuilder.setNegativeButton("支付", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface cdialog, int which) {
				                cdialog.dismiss();
				                Intent intent2 = new Intent(TheteacherActivity.this,PayInfoActivity.class);
				                PayInfoActivity.setKey(TitleName);
				                PayInfoActivity.setOrder_no(Msg);
				                PayInfoActivity.setProd(TitleName);
				                PayInfoActivity.setProid(ktid);
				                PayInfoActivity.setProName(TitleName);
				                PayInfoActivity.setTotal_feeL(price);
				                // Started for a result under request code 3308; onActivityResult
				                // then decides whether to open the course chat.
				                startActivityForResult(intent2, 3308);
				            }
				        });
				        customBuilder.setPositiveButton("开通会员", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface cdialog, int which) {
				                cdialog.dismiss();
				                Intent intent2 = new Intent(TheteacherActivity.this,OpenMemberActivity.class);
				        	    startActivity(intent2);
				            }
				        });
				        customBuilder.setTitle("提示");
				        customBuilder.setMessage("\n你好，不是VIP会员不能查看此课堂信息。\n\n是否开通会员？");//内容
				        cdialog = customBuilder.create();
				        cdialog.show();
					}else if(staticString.trim().equals("410")){
						dialog.dismiss();
						customBuilder = new CustomDialog.Builder(TheteacherActivity.this);
				        customBuilder.setNegativeButton("支付本课", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface cdialog, int which) {
				                cdialog.dismiss();
				                Intent intent2 = new Intent(TheteacherActivity.this,PayInfoActivity.class);
				                PayInfoActivity.setKey(TitleName);
				                PayInfoActivity.setOrder_no("");
				                PayInfoActivity.setProd(TitleName);
				                PayInfoActivity.setProid(ktid);
				                PayInfoActivity.setProName(TitleName);
				                PayInfoActivity.setTotal_feeL(price);
				                startActivityForResult(intent2, 3308);
				            }
				        });
				        customBuilder.setPositiveButton("开通会员", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface cdialog, int which) {
				                cdialog.dismiss();
				                Intent intent2 = new Intent(TheteacherActivity.this,OpenMemberActivity.class);
				        	    startActivity(intent2);
				            }
				        });
				        customBuilder.setTitle("会员提示");
				        customBuilder.setMessage("\n你好，不是VIP会员不能查看此课堂信息。\n\n是否开通会员？");//内容
				        cdialog = customBuilder.create();
				        cdialog.show();
					}else {
						dialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(TheteacherActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * Closes the screen; its View parameter is not read.
	 */
	public void exit(View btn){
		this.finish();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 3308) {
			String proid = data.getStringExtra("proid");
			String proName=data.getStringExtra("proName");
			Log.d("requestCode:", String.valueOf(requestCode));
			Log.d("resultCode:", String.valueOf(resultCode));
			// A blank or "0" product id opens no chat.
			if(!proid.trim().equals("") && !proid.trim().equals("0")){
				RongIM.getInstance().startGroupChat(this, proid, proName);
			}
		}
	}
	/**
	 * Shows a success toast and closes the screen without sending anything; the View parameter is
	 * not read.
	 */
	public void GuestBookInfoSubmit(View btn){
		Toast.makeText(TheteacherActivity.this, "留言成功！！", Toast.LENGTH_SHORT).show();
			
		this.finish();
	}
	/**
	 * Returns the tab id init will open next.
	 */
	public static String getArtID() {
		return ArtID;
	}
	/**
	 * Setting this before starting the activity makes init open that tab; the value stays in the
	 * static field for later instances too.
	 */
	public static void setArtID(String artID) {
		ArtID = artID;
	}
	 /**
	  * Downloads the body at path with a blocking GET and a 6000 ms read timeout, so it has to run
	  * off the Android main thread.
	  */
	 public static byte[] getImage(String path) throws Exception{              //路径
	        URL url=new URL(path);
	        HttpURLConnection httpURLconnection=(HttpURLConnection) url.openConnection();    
	        httpURLconnection.setRequestMethod("GET");
	        httpURLconnection.setReadTimeout(6000);
	        byte[] data=null;
	        // Any status other than 200 returns null without reading the body.
	        if(httpURLconnection.getResponseCode()==200){                        //响应码为200就是成功了
	            InputStream in=httpURLconnection.getInputStream();              //获取输入流
	            data=readStream(in);                                            //读取输入流数据
	            in.close();                                                     //关闭输入流
	        }
	        return data;
	    }
    /**
     * Copies the stream into memory in 1024-byte chunks and returns every byte read; the input
     * stream is closed before returning.
     */
    public static byte[] readStream(InputStream in) throws Exception {
        ByteArrayOutputStream outputStream=new ByteArrayOutputStream();        //创建字节数组输出流的对象
        byte[] buffer=new byte[1024];                                          //创建字节数组，长度为1024
        int len = 0;                                                           //定义变量，记录读取长度
        // read returns -1 only at end of stream; each shorter read writes just the len bytes it
        // filled.
        while((len=in.read(buffer))!=-1){                                      //流读取结束的标志是-1
            outputStream.write(buffer, 0, len); 
        }
        //关闭流
        outputStream.close();
        in.close();
        return outputStream.toByteArray();                                    //返回字节数组
    }
}
