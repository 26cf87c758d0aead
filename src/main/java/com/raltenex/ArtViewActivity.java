package com.raltenex;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.util.StrUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资讯详情：按 id 从服务器读取文章，显示标题、时间和正文。
 */
public class ArtViewActivity extends Activity {
	public static String id = "0";
	public static String ArtTile = "";
	public static String ArtContent = "";
	public static String ArtTitleTimeValue = "";
	private TextView Arttitle;
	private TextView ArtTitleTime;
	private WebView artcontent_text;
	private Applicationi app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_art_view);
		app = (Applicationi) getApplication();
		Arttitle = (TextView) findViewById(R.id.Arttitle);
		ArtTitleTime = (TextView) findViewById(R.id.ArtTitleTime);
		artcontent_text = (WebView) findViewById(R.id.ArtCont);
		artcontent_text.getSettings().setDefaultTextEncodingName("utf-8");
		artcontent_text.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		artcontent_text.getSettings().setSupportZoom(false);
		artcontent_text.setBackgroundColor(Color.parseColor("#ffffff"));
		init();
	}

	public void init() {
		TheteacherViewActivity.loadArticle(this, id, new TheteacherViewActivity.ArticleView() {
			@Override
			public void show(JSONObject jo) throws JSONException {
				setArtTile(jo.getString("title"));
				setArtTitleTimeValue(StrUtil.formatDate(
						StrUtil.getLongDateToString(jo.getString("addtime")), "yyyy-MM-dd"));
				setArtContent(jo.getString("body"));
				Arttitle.setText(ArtTile);
				ArtTitleTime.setText(ArtTitleTimeValue);
				String html = "<html><head><style type=\"text/css\">body {text-align:justify;font-size:15px;line-height:1.8;}</style></head><body>"
						+ ArtContent + "</body></html>";
				artcontent_text.loadDataWithBaseURL(app.getWebUrl(), html, "text/html", "utf-8", null);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.art_view, menu);
		return true;
	}

	public static void setId(String id) {
		ArtViewActivity.id = (id == null || id.trim().length() <= 0) ? "" : id;
	}

	public static void setArtTile(String artTile) {
		ArtTile = (artTile == null || artTile.trim().length() <= 0) ? "" : artTile;
	}

	public static void setArtContent(String artContent) {
		ArtContent = (artContent == null || artContent.trim().length() <= 0) ? "" : artContent;
	}

	public static void setArtTitleTimeValue(String artTitleTimeValue) {
		ArtTitleTimeValue = (artTitleTimeValue == null || artTitleTimeValue.trim().length() <= 0)
				? StrUtil.getcur_short_time() : artTitleTimeValue;
	}
}
