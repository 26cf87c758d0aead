package com.raltenex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.util.StrUtil;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 名师介绍：按 id 加载名师文章（标题、时间、正文）
 */
public class TheteacherViewActivity extends Activity {
	public static String id = "0";
	private Applicationi app;
	private TextView Arttitle, ArtTitleTime;
	private WebView artcontent_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theteacher_view);
		app = (Applicationi) getApplication();
		Arttitle = (TextView) findViewById(R.id.Arttitle);
		ArtTitleTime = (TextView) findViewById(R.id.ArtTitleTime);
		artcontent_text = (WebView) findViewById(R.id.ArtCont);
		artcontent_text.setBackgroundColor(Color.parseColor("#ffffff"));
		artcontent_text.getSettings().setDefaultTextEncodingName("utf-8");
		init();
	}

	public void init() {
		loadArticle(this, id, new ArticleView() {
			@Override
			public void show(JSONObject jo) throws JSONException {
				Arttitle.setText(jo.getString("title"));
				ArtTitleTime.setText(StrUtil.formatDate(StrUtil.getLongDateToString(jo.getString("addtime")), "yyyy-MM-dd"));
				String body = "<html><head><style type=\"text/css\">body {text-align:justify;font-size:13dp;}</style></head><body>"
						+ jo.getString("body") + "</body></html>";
				artcontent_text.loadDataWithBaseURL(app.getWebUrl(), body, "text/html", "utf-8", null);
			}
		});
	}

	/**
	 * 显示加载到的文章（jo 为文章数据）
	 */
	public interface ArticleView {
		void show(JSONObject jo) throws JSONException;
	}

	/**
	 * 按 id 加载文章（c=article），成功时交给 view 显示，失败时提示
	 */
	public static void loadArticle(final Activity activity, String id, final ArticleView view) {
		final ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage("正在加载，请稍侯...");
		dialog.setCancelable(true);
		dialog.show();
		Applicationi app = (Applicationi) activity.getApplication();
		FinalHttp fh = new FinalHttp();
		fh.get(app.getJumpUrl() + "index.php?c=article&id=" + id + "&app=1", new AjaxCallBack<String>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				dialog.dismiss();
				Toast.makeText(activity, "网络连接失败！", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(String Art) {
				try {
					JSONObject json = new JSONObject(Art);
					String staticString = json.getString("code");
					String Msg = json.getString("message");
					dialog.dismiss();
					if (staticString.trim().equals("200")) {
						view.show(new JSONObject(json.getString("data")));
					} else {
						Toast.makeText(activity, Msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					dialog.dismiss();
					Toast.makeText(activity, "-_- 您好，出错了！" + e.toString(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.theteacher_view, menu);
		return true;
	}

	public void exit(View btn) {
		finish();
	}

	public static void setId(String id) {
		TheteacherViewActivity.id = (id == null || id.trim().length() <= 0) ? "0" : id;
	}
}
