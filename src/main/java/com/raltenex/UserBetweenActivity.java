package com.raltenex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.util.StrUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 互动详情：帖子正文、评论列表、发表评论
 */
public class UserBetweenActivity extends Activity {
	public static String id = "0";
	private Applicationi app;
	private ProgressDialog dialog;
	private TextView Arttitle, ArtTitleTime, Artcontent;
	private EditText messword;
	private ListView listView1;
	private SimpleAdapter adapter;
	List<Map<String, Object>> Datelist = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_between);
		app = (Applicationi) getApplication();
		Arttitle = (TextView) findViewById(R.id.Arttitle);
		ArtTitleTime = (TextView) findViewById(R.id.ArtTitleTime);
		Artcontent = (TextView) findViewById(R.id.Artcontent);
		messword = (EditText) findViewById(R.id.messword);
		listView1 = (ListView) findViewById(R.id.listView1);
		adapter = new SimpleAdapter(this, Datelist, R.layout.between_messview,
				new String[] { "name", "content", "addtime" }, new int[] { R.id.name, R.id.content, R.id.time });
		listView1.setAdapter(adapter);
		init();
	}

	public void init() {
		TheteacherViewActivity.loadArticle(this, id, new TheteacherViewActivity.ArticleView() {
			@Override
			public void show(JSONObject jo) throws JSONException {
				Arttitle.setText(jo.getString("title"));
				ArtTitleTime.setText(jo.getString("user") + "  "
						+ StrUtil.formatDate(StrUtil.getLongDateToString(jo.getString("addtime")), "yyyy-MM-dd"));
				Artcontent.setText(Html.fromHtml(jo.getString("body")));
				initComment();
			}
		});
	}

	/**
	 * 加载评论列表
	 */
	public void initComment() {
		FinalHttp fh = new FinalHttp();
		AjaxParams params = new AjaxParams();
		params.put("app", "1");
		params.put("c", "comment");
		params.put("a", "list");
		params.put("aid", id);
		fh.get(app.getJumpUrl() + "index.php", params, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String Art) {
				try {
					JSONObject json = new JSONObject(Art);
					String staticString = json.getString("code");
					String Msg = json.getString("message");
					if (staticString.trim().equals("200")) {
						JSONArray array = new JSONArray(json.getString("data"));
						Datelist.clear();
						for (int i = 0; i < array.length(); i++) {
							JSONObject jo = (JSONObject) array.get(i);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("id", jo.getString("id"));
							map.put("name", jo.getString("user"));
							map.put("content", jo.getString("body"));
							map.put("addtime", StrUtil.formatDate(StrUtil.getLongDateToString(jo.getString("addtime")), "yyyy-MM-dd"));
							Datelist.add(map);
						}
						adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(UserBetweenActivity.this, Msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(UserBetweenActivity.this, "-_- 您好，出错了！" + e.toString(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * 发表评论
	 */
	public void UserBetweenSubmit(View btn) {
		if (app.getCurrentUserId().trim().equals("") || app.getCurrentUserId().trim().equals("0")) {
			Intent intent = new Intent(UserBetweenActivity.this, UserLoginActivity.class);
			startActivity(intent);
			return;
		}
		String body = messword.getText().toString();
		if (body.trim().equals("")) {
			Toast.makeText(UserBetweenActivity.this, "请输入评论内容！", Toast.LENGTH_SHORT).show();
			return;
		}
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在提交，请稍侯...");
		dialog.setCancelable(true);
		dialog.show();
		FinalHttp fh = new FinalHttp();
		AjaxParams params = new AjaxParams();
		params.put("app", "1");
		params.put("c", "comment");
		params.put("a", "add");
		params.put("aid", id);
		params.put("id", app.getCurrentUserId());
		params.put("body", body.trim());
		fh.post(app.getJumpUrl() + "index.php?", params, new AjaxCallBack<String>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				dialog.dismiss();
				Toast.makeText(UserBetweenActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(String Art) {
				try {
					JSONObject json = new JSONObject(Art);
					String staticString = json.getString("code");
					String Msg = json.getString("message");
					dialog.dismiss();
					Toast.makeText(UserBetweenActivity.this, Msg, Toast.LENGTH_SHORT).show();
					if (staticString.trim().equals("200")) {
						messword.setText("");
						initComment();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					dialog.dismiss();
					Toast.makeText(UserBetweenActivity.this, "-_- 您好，出错了！" + e.toString(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.user_between, menu);
		return true;
	}

	public void exit(View btn) {
		finish();
	}

	public static void setId(String id) {
		UserBetweenActivity.id = (id == null || id.trim().length() <= 0) ? "0" : id;
	}
}
