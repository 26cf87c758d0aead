/*
 * Shows one product's HTML description and its video, both taken from a single server request
 * keyed by the static id. onCreate binds the views and calls init, which sets up the WebView and
 * issues an asynchronous GET; on success the callback fills the title, loads the wrapped body HTML
 * and starts the video looping. The static fields are read when that request runs, so they must be
 * set through the static setters before the activity is created, and they are shared by every
 * instance. ShouChangInfo sends a separate favourite request for the same id, showing a progress
 * dialog until it answers.
 */
package com.raltenex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.util.StrUtil;

import java.io.File;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowVideoActivity extends Activity {
	/**
	 * Tag used only when logging the message of a failed product request.
	 */
	private static final String TAG = "MediaPlayerDemo";
	/**
	 * Goes into the product query and the favourite request; setId stores "" for a null or blank
	 * value.
	 */
	public static String id = "0";
	public static String ArtTile = "";
	public static String ArtColumnTitle="";
	public static String ArtContent="";
	public static String ArtTitleTimeValue="";
	private TextView Arttitle;
	private WebView artcontent_text;
	private VideoView vv;
	private ProgressDialog dialog;
	private MediaController mcontroller;
	/**
	 * Kept static because the completion listener reads it again to restart playback, long after
	 * init returned.
	 */
	public static String videoUrl = "";
	private File videourl;
	/**
	 * Assigned in onCreate; both request callbacks read it for the server base URLs.
	 */
	private static Applicationi app;
	static Point size;
	static float density;
	private TextView ArtTitleTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_video);
		app = (Applicationi) getApplication();
		Arttitle = (TextView) findViewById(R.id.Arttitle);
		ArtTitleTime=(TextView) findViewById(R.id.ArtTitleTime);
		vv = (VideoView) this.findViewById(R.id.videoView1);
		mcontroller = new MediaController(this);
		// A tap on the title opens ShowVideoPayActivity.
		Arttitle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent2 = new Intent(ShowVideoActivity.this,ShowVideoPayActivity.class);
				startActivity(intent2);
			}
		});
		artcontent_text = (WebView) findViewById(R.id.ArtCont);
		// Consume long clicks so the content cannot be selected
		artcontent_text.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		// Parsing errors surface inside the asynchronous callback and are caught there, so this
		// catch only covers setup.
		try {
			init();
				} catch (JSONException e) {
					e.printStackTrace();
				}
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void init() throws JSONException 
	{
        // Transparent here, but the later white background replaces it, so the page ends up white.
        artcontent_text.setBackgroundColor(0); 
        artcontent_text.getSettings().setJavaScriptEnabled(true);
        artcontent_text.getSettings().setDefaultTextEncodingName("utf-8");
        artcontent_text.getSettings().setTextSize(WebSettings.TextSize.SMALLER); 
        WebSettings ws = artcontent_text.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        artcontent_text.getSettings().setSupportZoom(false);
        artcontent_text.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        artcontent_text.getSettings().setTextSize( WebSettings.TextSize.SMALLER);
        artcontent_text.getSettings().setBuiltInZoomControls(false);
        artcontent_text.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null); 
        artcontent_text.setBackgroundColor(Color.parseColor("#ffffff"));
        DisplayMetrics dm = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(dm);  
        // Screen width minus 160 px; for a 1080 px screen this gives 920, and the page CSS then
        // uses 900px.
        int width = dm.widthPixels -160 ;
		FinalHttp fh = new FinalHttp();
		// For id "42" the request goes to the jump URL followed by
		// index.php?c=product&id=42&app=1.
		fh.get(app.getJumpUrl()+"index.php?c=product&id="+id+"&app=1",
				new AjaxCallBack<String>() {
					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						Log.d(TAG, strMsg);
					}

					@Override
					public void onSuccess(String Art) {
						try {
							// The reply holds code, message and data, where data is itself a JSON
							// string that is parsed a second time.
							JSONObject json = new JSONObject(Art);
							String staticString = json.getString("code");
							String Msg=json.getString("message");
							// Only a trimmed code of "200" fills the page; any other code shows
							// the server message as a toast.
							if (staticString.trim().equals("200")) {
								JSONObject jo = new JSONObject(
										json.getString("data"));
								// The time text is set and then cleared right away, so the label
								// ends up empty.
								ArtTitleTime.setText(ShowVideoActivity.ArtTitleTimeValue);
								ArtTitleTime.setText("");
								Arttitle.setText(ArtTile);
								if (artcontent_text != null) 
					            {  
									String mimeType = "text/html";  
					                String encoding = "utf-8";  
					               
					                videoUrl=jo.getString("s_url");
					                if(!videoUrl.trim().startsWith("http://")&&!videoUrl.trim().startsWith("https://"))
					                {
					                	videoUrl=app.getJumpUrl()+videoUrl;
					                }
					                ArtContent=jo.getString("body");
			            	        // The body is wrapped in a page whose CSS fixes the text width
			            	        // to width-20 px and sets the line height to 1.8 through a
			            	        // script.
			            	        ArtContent="<html><head><style type=\"text/css\">body {text-align:justify;font-size:13dp;font-family:宋体;width:"+(width-20)+"px;}</style></head><body>"+ArtContent+"</body><script>document.body.style.lineHeight = 1.8 </script></html>";  
									// The web URL is used as the base so that relative links and
									// images in the body resolve against it.
									artcontent_text.loadDataWithBaseURL(app.getWebUrl(), ArtContent, mimeType, encoding, null); 
									videourl = new File(videoUrl);
									Uri uri = Uri.parse(videoUrl);
									vv.setVideoURI(uri);
									vv.setMediaController(mcontroller);
									mcontroller.setMediaPlayer(vv);
									vv.requestFocus();
									// start is called before the listeners are attached;
									// onPrepared also starts the player and turns on looping.
									vv.start();
									 vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
									            @Override
									            public void onPrepared(MediaPlayer mp){
									                mp.start();
									                mp.setLooping(true);
									            }
									 });
									 // On completion the same URI is loaded and started again, so
									 // playback restarts from the beginning.
									 vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
								            @Override
								            public void onCompletion(MediaPlayer mp){
								                Log.i("test","播放完毕");
								                Uri uri = Uri.parse(videoUrl);
								                vv.setVideoURI(uri);
								                vv.start();
								            }
								        });					
					            } 
							} else {
								Toast.makeText(ShowVideoActivity.this,Msg, Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.show_video, menu);
		return true;
	}
	public void exit(View btn) {
		finish();
	}
	
	/**
	 * Called with the clicked view; sends c, goods_id (the static id), a, app=1 and the current
	 * user id as query parameters, and every outcome dismisses the cancelable dialog and shows a
	 * toast.
	 */
	public void ShouChangInfo(View btn) {
//提交收藏服务器请求
		dialog = new ProgressDialog(this);
		dialog.setMessage("操作中...");
		dialog.setCancelable(true);
		dialog.show();
		FinalHttp fht = new FinalHttp();
		AjaxParams params = new AjaxParams();
		params.put("c", "member_favorites");
		params.put("goods_id", id);
		params.put("a", "sc_goods_add");
		params.put("app", "1");
		params.put("id",app.getCurrentUserId());
		fht.get(app.getJumpUrl()+"index.php",params,
				new AjaxCallBack<String>() {
					@Override
					public void onSuccess(String Art) {
						try {
							JSONObject json = new JSONObject(Art);
							String Msg = json.getString("message");
							Toast.makeText(ShowVideoActivity.this, Msg, Toast.LENGTH_LONG).show();
							dialog.dismiss();
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(ShowVideoActivity.this, e.toString(), Toast.LENGTH_LONG).show();
							dialog.dismiss();
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						dialog.dismiss();
						Toast.makeText(ShowVideoActivity.this, "网络连接失败！", Toast.LENGTH_LONG).show();
					}
				});
		
	}

	public WebView getArtcontent_text() {
		return artcontent_text;
	}

	public void setArtcontent_text(WebView artcontent_text) {
		this.artcontent_text = artcontent_text;
	}


	public static String getId() {
		return id;
	}

	public static void setId(String id) {
		// This setter and the next three store "" for null or whitespace-only input, so readers
		// never receive null.
		ShowVideoActivity.id = (id == null || id.trim().length() <= 0) ? ""
				: id;
	}

	public static String getArtTile() {
		return ArtTile;
	}

	public static void setArtTile(String artTile) {
		ArtTile = (artTile == null || artTile.trim().length() <= 0) ? "" : artTile;
	}
	public static String getArtColumnTitle() {
		return ArtColumnTitle;
	}

	public static void setArtColumnTitle(String artColumnTitle) {
		ArtColumnTitle = (artColumnTitle == null || artColumnTitle.trim().length() <= 0) ? "" : artColumnTitle;
	}


	public static String getArtContent() {
		return ArtContent;
	}

	public static void setArtContent(String artContent) {
		ArtContent = (artContent == null || artContent.trim().length() <= 0) ? "" : artContent;
	}
	
	

	public static String getArtTitleTimeValue() {
		return ArtTitleTimeValue;
	}

	public static void setArtTitleTimeValue(String artTitleTimeValue) {
		// A blank value is replaced by StrUtil.getcur_short_time() rather than by "".
		ArtTitleTimeValue = (artTitleTimeValue == null || artTitleTimeValue
				.trim().length() <= 0) ? StrUtil.getcur_short_time() : artTitleTimeValue;
	}

	public static String getVideoUrl() {
		return videoUrl;
	}

	/**
	 * Unlike the other setters, this stores the value unchanged, null included.
	 */
	public static void setVideoUrl(String videoUrl) {
		ShowVideoActivity.videoUrl = videoUrl;
	}

}
