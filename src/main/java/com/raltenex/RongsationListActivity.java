/*
 * Shows a tabbed chat screen that first gets a chat token, either the one already stored on the
 * application object or one fetched from the server and saved to the local UserInfo table. It then
 * connects the RongIM client and, on success, configures the conversation-list fragment through a
 * URI. The four tab containers call onClick, which routes to selectNavSelection; that method
 * resets all tabs, highlights one, moves an indicator image, and for tabs 1 and 2 starts a server
 * request. Tab 1 fills the shared Datelist with paid and then free video entries shown through
 * groupadapter, and tab 2 fills it with friends shown through adapter. Each loader sets its own
 * adapter on tongshil after filling the list, and tapping a row opens a discussion chat or a
 * private chat.
 */
package com.raltenex;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.util.StrUtil;

import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationListFragment;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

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

/**
 * 融云会话列表的实现
 *
 */
public class RongsationListActivity extends FragmentActivity {
	/**
	 * Current chat token, read from the application object or set by InitMyToken, then passed to
	 * RongIM.connect by initRong.
	 */
	String token = "";
	private Applicationi app;
	/**
	 * Opened in onCreate and closed in onDestroy; it stays null if opening throws SQLException.
	 */
	SQLiteDatabase db;
	FinalBitmap fb;
	private ImageView mMainSelectImg;
	private TextView main_conversation_tv;
	private TextView main_group_tv;
	private TextView main_chatroom_tv;
	private TextView main_customer_tv;
	/**
	 * Pixel width of the indicator and the step between tab offsets: a 1080 px wide screen gives
	 * 360, so tab 2 sits at 720.
	 */
	private int indicatorWidth;
	// 融云 初始化客户端 获取token
	FinalHttp fh = new FinalHttp();
	private ListView tongshil;
	/**
	 * Row maps shared by adapter and groupadapter. initgroup and initTongshi clear it before
	 * filling it, while initvoid only appends. Friend rows carry userid and prop6, and video rows
	 * carry lx and discussionId, the keys their adapter reads.
	 */
	List<Map<String, Object>> Datelist = new ArrayList<Map<String, Object>>();
	private SimpleAdapter adapter;
	/**
	 * Holds the dialog of the last initgroup or initTongshi call; their callbacks read this field
	 * when they run, so each dismisses whichever dialog is stored at that moment.
	 */
	private ProgressDialog dialog;
	private ProgressDialog dialogtoken;
	/**
	 * Cursor from the latest token save, kept in a field so onDestroy can close it.
	 */
	private Cursor curdows = null;
	private LinearLayout tongshi;
	private SimpleAdapter groupadapter;
	private LinearLayout top3;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rongsation_list);
		app = (Applicationi) getApplication();

		fb = FinalBitmap.create(this);
		mMainSelectImg = (ImageView) findViewById(R.id.main_switch_img);
		// init cursor imageview width
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		indicatorWidth = dm.widthPixels / 3; // one tab: the layout shows three of the four
		ViewGroup.LayoutParams cursor_Params = mMainSelectImg.getLayoutParams();
		cursor_Params.width = indicatorWidth;

		mMainSelectImg.setLayoutParams(cursor_Params);

		main_conversation_tv = (TextView) findViewById(R.id.main_conversation_tv);
		main_group_tv = (TextView) findViewById(R.id.main_group_tv);
		main_chatroom_tv = (TextView) findViewById(R.id.main_chatroom_tv);
		main_customer_tv = (TextView) findViewById(R.id.main_customer_tv);
		tongshil = (ListView) findViewById(R.id.tongshil);
		tongshi = (LinearLayout) findViewById(R.id.tongshi);
		top3 = (LinearLayout) findViewById(R.id.top3);
		// Tab 0 needs neither adapter, so it can be selected before inittongshi builds them; tabs
		// 1 and 2 depend on inittongshi having run.
		selectNavSelection(0);
		// The path is the files directory string with the database name appended directly; on
		// failure only a toast is shown and db stays null.
		try {
			// 创建或打开数据库
			db = SQLiteDatabase.openOrCreateDatabase(
					String.valueOf(getFilesDir().toString())
							+ app.getDbName(), null);
		} catch (SQLException e) {
			e.printStackTrace();
			Toast.makeText(this, "-_- 您好，出错了！" + e.toString(),
					Toast.LENGTH_SHORT).show();
		}
		// Starts the token and connect chain, then builds both adapters; the request and the
		// connect are asynchronous, so the adapters exist before either finishes.
		inittongshi();
	}

	/**
	 * 后台获取Token
	 */
	public void InitMyToken() {
		// The dialog cannot be cancelled, so it blocks the screen until a reply; every branch of
		// both callbacks dismisses it.
		dialogtoken = new ProgressDialog(this);

		dialogtoken.setMessage("正在加载中...");
		dialogtoken.setCancelable(false);
		dialogtoken.show();

		fh.get(app.getJumpUrl()
				+ "index.php?c=member&a=token_sx&app=1&id="
				+ app.getCurrentUserId(), new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String Art) {
				try {
					JSONObject json = new JSONObject(Art);
					String staticString = json.getString("code");
					String Msg = json.getString("message");
					// Only code "200" counts as success; any other code shows the server's message
					// and leaves token unchanged.
					if (staticString.trim().equals("200")) {
						dialogtoken.dismiss();
						// data is reparsed from its string form to read token, which is trimmed
						// before it is stored on the application object.
						JSONObject jso = new JSONObject(json.getString("data"));
						token = jso.getString("token").trim();
						app.setToken(token);
						if (token != null && !token.trim().equals("")) {
							// 加载token到sqlite中
							curdows = db.rawQuery(
									"select UserId from UserInfo where UserId=?",
									new String[] { String.valueOf(app.getCurrentUserId()) });
							ContentValues values = new ContentValues();
							values.put("Usertoken", token);
							// Only an existing UserInfo row for the current user is updated; with
							// no row, nothing is written to the database, but the token stays on
							// the application object.
							if (curdows.getCount() > 0) {
								db.update("UserInfo", values, "UserId=?",
										new String[] { app.getCurrentUserId() });
							}
						}
						initRong();
					} else {
						Toast.makeText(RongsationListActivity.this, Msg,
								Toast.LENGTH_SHORT).show();
						dialogtoken.dismiss();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					dialogtoken.dismiss();
					Toast.makeText(RongsationListActivity.this, e.toString(),
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				dialogtoken.dismiss();
				Toast.makeText(RongsationListActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
			}
		});

	};

	public void inittongshi() {
		token = this.app.getToken();
		// A token with at least five characters after trimming is used as is. For example, a
		// stored "abc" triggers InitMyToken, while a longer one connects at once.
		if (token != null && token.trim().length() >= 5) {
			token = app.getToken();
			initRong();
		} else {
			InitMyToken();
		}

		// Friend rows: username and datetime fill text views, and user_photo goes through
		// setViewImage below.
		adapter = new SimpleAdapter(this, Datelist, R.layout.tongshiuserlist,
				new String[] { "username", "datetime", "user_photo" }, new int[] {
						R.id.username, R.id.datetime, R.id.newsimg }) {
			// SimpleAdapter sends each string bound to an ImageView here. For newsimg, a non-blank
			// value is loaded as a remote image through FinalBitmap and a blank one shows the kt
			// drawable; other image views keep the default handling.
			public void setViewImage(ImageView v, String value) {
				if (v.getId() == R.id.newsimg) {
					if (value != "" && !value.trim().equals("")) {
						fb.display(v, value);
					} else {
						v.setImageResource(R.drawable.kt);
					}
				} else {
					super.setViewImage(v, value);
				}
			}

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				// Label, colour and click listener are set on every call because super.getView may
				// return a recycled row that still carries the previous row's state.
				View view = super.getView(position, convertView, parent);
				LinearLayout linout2 = (LinearLayout) view
						.findViewById(R.id.mmfl);
				TextView duhua = (TextView) view.findViewById(R.id.duhua);
				// 通过prop6 判断是对话还是未开通
				String pop = Datelist.get(position).get("prop6")
						.toString();
				// 通过UserID 判断是否存在该用户
				String UserId = Datelist.get(position).get(
						"userid").toString();
				// A blank userid gets a listener that does nothing, replacing any chat listener
				// left on a recycled row.
				if (UserId.trim().equals("")) {
					linout2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
				} else {
					// An empty prop6 marks the friend as not yet opened ("未开通") and drops any
					// chat listener left on a reused row. Any non-empty value enables a private chat keyed by userid.
					if (pop.trim().equals("")) {
						linout2.setOnClickListener(null);
						duhua.setText("未开通");
						duhua.setTextColor(getResources().getColor(
								R.color.rc_draft_color));
					} else {
						duhua.setText("对话");
						duhua.setTextColor(getResources().getColor(
								R.color.rc_normal_bg));
						linout2.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Reads the row through the position captured when this view was
								// bound, so title and userid belong to the tapped row.
								String title = Datelist.get(position)
										.get("username").toString();// 获取title
								// 调用融云个人对话
								RongIM.getInstance().startPrivateChat(
										RongsationListActivity.this,
										Datelist.get(position).get("userid")
												.toString(), title);
							}
						});
					}
				}
				return view;
			}
		};

		// Video rows: discussionTitle goes into the username view, and num (a single space from
		// both loaders) and price fill their own views.
		groupadapter = new SimpleAdapter(this, Datelist,
				R.layout.grouplist, new String[] { "discussionTitle",
						"datetime", "num", "price" }, new int[] {
						R.id.username, R.id.datetime, R.id.num, R.id.price }) {
			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				LinearLayout linout2 = (LinearLayout) view
						.findViewById(R.id.mmfl);
				LinearLayout viplin = (LinearLayout) view
						.findViewById(R.id.viplin);
				TextView price = (TextView) view.findViewById(R.id.price);
				// 通过lx 判断是否收费
				String lx = Datelist.get(position).get("lx")
						.toString();

				// lx "1" marks a paid entry and shows the badge and price; any other value hides
				// both.
				if (lx.trim().equals("1")) {
					viplin.setVisibility(View.VISIBLE);
					price.setVisibility(View.VISIBLE);
				} else {
					viplin.setVisibility(View.GONE);
					price.setVisibility(View.GONE);
				}
				// The discussion chat uses the entry's id as discussion id and its title as chat
				// title.
				linout2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 调用融云群对话
						RongIM.getInstance().startDiscussionChat(RongsationListActivity.this,Datelist.get(position)	.get("discussionId").toString(),Datelist.get(position).get("discussionTitle")
										.toString());

					}
				});
				return view;
			}
		};
	}

	/**
	 * 刷新用户信息
	 */
	public void RefreshuserInfo() {
		RongIM.getInstance().refreshUserInfoCache(new UserInfo(app.getCurrentUserId(),
				app.getUserName(), Uri
						.parse("http://rongcloud-web.qiniudn.com/docs_demo_rongcloud_logo.png")));
	}

	/**
	 * 连接融云服务器
	 */
	public void initRong() {
		// Only onSuccess continues to enterFragment; an incorrect token or an error code is just
		// logged.
		RongIM.connect(token, new RongIMClient.ConnectCallback() {
			@Override
			public void onTokenIncorrect() {
				Log.d("LoginActivity", "--onTokenIncorrect");
			}
			@Override
			public void onSuccess(String userid) {
				Log.d("LoginActivity", "--onSuccess" + userid);
				enterFragment();
			}
			@Override
			public void onError(RongIMClient.ErrorCode errorCode) {
				Log.d("LoginActivity", "--onError" + errorCode);
			}
		});
	}

	/**
	 * 设置会话列表界面，并与Activity建立联系
	 */
	private void enterFragment() {
		// The fragment is expected in the layout under R.id.content; this method only configures
		// it.
		ConversationListFragment fragment = (ConversationListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.content);
		Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName)
				.buildUpon()
				.appendPath("conversationlist")
				.appendQueryParameter(Conversation.ConversationType.PRIVATE.getName(), "false")
				.appendQueryParameter(Conversation.ConversationType.GROUP.getName(), "false")
				.appendQueryParameter(Conversation.ConversationType.DISCUSSION.getName(), "false")
				.appendQueryParameter(Conversation.ConversationType.SYSTEM.getName(), "false")
				.build();
		fragment.setUri(uri);
	}

	/**
	 * 选择模式
	 * 
	 * @param index
	 *            选项卡序号
	 */
	private void selectNavSelection(int index) {
		// Resets every tab and hides both panels first, so each case only turns on its own tab and
		// panel.
		clearSelection();

		switch (index) {
		case 0:
			main_conversation_tv.setTextColor(getResources().getColor(R.color.top1_bg));
			// Start and end x are equal, so the indicator jumps rather than slides, and
			// setFillAfter keeps it there after the 100 ms run. Tab n uses an offset of n *
			// indicatorWidth.
			TranslateAnimation animation = new TranslateAnimation(0, 0, 0, 0);

			animation.setInterpolator(new LinearInterpolator());
			animation.setDuration(100);
			animation.setFillAfter(true);
			mMainSelectImg.startAnimation(animation);
			top3.setVisibility(View.VISIBLE);

			break;

		case 1:
			main_group_tv.setTextColor(getResources().getColor(R.color.top1_bg));
			TranslateAnimation animation1 = new TranslateAnimation(
					indicatorWidth, indicatorWidth, 0, 0);

			animation1.setInterpolator(new LinearInterpolator());
			animation1.setDuration(100);
			animation1.setFillAfter(true);
			mMainSelectImg.startAnimation(animation1);
			tongshi.setVisibility(View.VISIBLE);
			// Every visit to the tab re-requests its data; nothing is cached between tab switches.
			initgroup();
			break;
		case 2:
			main_chatroom_tv.setTextColor(getResources().getColor(R.color.top1_bg));
			TranslateAnimation animation2 = new TranslateAnimation(
					indicatorWidth * 2, indicatorWidth * 2, 0, 0);

			animation2.setInterpolator(new LinearInterpolator());
			animation2.setDuration(100);
			animation2.setFillAfter(true);
			mMainSelectImg.startAnimation(animation2);
			tongshi.setVisibility(View.VISIBLE);
			initTongshi();
			break;
		// Tab 3 only highlights its label and moves the indicator; both panels stay hidden after
		// clearSelection.
		case 3:
			main_customer_tv.setTextColor(getResources().getColor(R.color.top1_bg));
			TranslateAnimation animation3 = new TranslateAnimation(
					indicatorWidth * 3, indicatorWidth * 3, 0, 0);

			animation3.setInterpolator(new LinearInterpolator());
			animation3.setDuration(100);
			animation3.setFillAfter(true);
			mMainSelectImg.startAnimation(animation3);

			break;
		default:
			break;
		}
	}

	private void clearSelection() {
		main_conversation_tv.setTextColor(getResources().getColor(R.color.Black));
		main_group_tv.setTextColor(getResources().getColor(R.color.Black));
		main_chatroom_tv.setTextColor(getResources().getColor(R.color.Black));
		main_customer_tv.setTextColor(getResources().getColor(R.color.Black));
		top3.setVisibility(View.GONE);
		tongshi.setVisibility(View.GONE);
	}

	/**
	 * First of two chained requests for tab 1: it loads the paid entries (lx=1, tid=34) and on
	 * success hands over to initvoid for the free ones.
	 */
	public void initgroup() {
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在加载VIP视频...");
		dialog.setCancelable(false);
		dialog.show();
		AjaxParams params = new AjaxParams();
		params.put("c", "product");
		params.put("id", app.getCurrentUserId());
		params.put("a", "type");
		params.put("app", "1");
		params.put("list", "1");
		params.put("lx", "1");
		params.put("tid", "34");
		fh.get(app.getJumpUrl() + "index.php", params,
				new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String Art) {
				try {
					JSONObject json = new JSONObject(Art);
					String staticString = json.getString("code");
					String Msg = json.getString("message");
					if (staticString.trim().equals("200")) {
						Map<String, Object> map;
						map = new HashMap<String, Object>();
						JSONArray array = new JSONArray(json
								.getString("data"));
						// Clearing here and not in initvoid lets the free entries follow the paid
						// ones. For example, 3 paid and 2 free entries give 5 rows, and the first
						// three show the paid badge.
						Datelist.clear();
						for (int i = 0; i < array.length(); i++) {
							JSONObject jo = (JSONObject) array.get(i);
							// Elements with no keys are skipped, and each remaining one gets a
							// fresh map, so rows never share a map.
							if (jo != null && jo.length() >= 1) {
								map = new HashMap<String, Object>();
								// addtime goes through the two StrUtil helpers with the pattern
								// yyyy-MM-dd.
								map.put(
										"datetime",
										StrUtil
										.formatDate(
												StrUtil
												.getLongDateToString(jo
														.getString("addtime")),
														"yyyy-MM-dd"));
								map.put("prop6", "");
								map.put("areaCode", jo
										.getString("description"));
								map.put("type", jo.getString("user"));
								map.put("mobile", jo.getString("price"));
								map.put("price", "\uffe5" + jo.getString("price"));
								map.put("tel", "");
								map.put("userSex", "");
								map.put("num", " ");
								map.put("lx", "1");// 收费
								map.put("discussionTitle", jo
										.getString("title"));
								map.put("discussionId", jo.getString("id"));
								Datelist.add(map);
							}
						}
						// The paid rows are shown at once, so the list first appears with them
						// alone until initvoid appends.
						tongshil.setAdapter(groupadapter);
						groupadapter.notifyDataSetChanged();
						dialog.dismiss();
						// Reached only after the paid load succeeds; a failed or non-200 paid load
						// skips the free entries too.
						initvoid();
					} else {
						Toast.makeText(RongsationListActivity.this, Msg,
								Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					dialog.dismiss();
					Toast.makeText(RongsationListActivity.this, e.toString(),
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				dialog.dismiss();
				Toast.makeText(RongsationListActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
			}
		});
	}
	/**
	 * 加载免费专区数据
	 */
	public void initvoid() {
		// A local dialog, unlike initgroup's field, so this callback dismisses exactly the dialog
		// it showed.
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage("正在加载普通视频...");
		dialog.setCancelable(false);
		dialog.show();
		AjaxParams params = new AjaxParams();
		params.put("c", "product");
		params.put("id", app.getCurrentUserId());
		params.put("a", "type");
		params.put("app", "1");
		params.put("list", "1");
		params.put("tid", "34");
		params.put("lx", "0");// 0是免费分类
		fh.get(app.getJumpUrl() + "index.php", params,
				new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String Art) {
				try {
					JSONObject json = new JSONObject(Art);
					String staticString = json.getString("code");
					String Msg = json.getString("message");
					if (staticString.trim().equals("200")) {// 成功
						Map<String, Object> map;
						map = new HashMap<String, Object>();
						JSONArray array = new JSONArray(
								json.getString("data"));
						// No clear before the loop: entries are appended after what initgroup
						// loaded.
						for (int i = 0; i < array.length(); i++) {
							JSONObject jo = (JSONObject) array.get(i);
							if (jo != null && jo.length() >= 1) {
								map = new HashMap<String, Object>();
								map.put(
										"datetime",
										StrUtil
										.formatDate(
												StrUtil
												.getLongDateToString(jo
														.getString("addtime")),
														"yyyy-MM-dd"));
								map.put("prop6", "");
								map.put("areaCode", jo
										.getString("description"));
								map.put("type", jo.getString("user"));
								map.put("mobile", jo.getString("price"));
								// The free price has no currency character; groupadapter hides it
								// anyway because lx is "0".
								map.put("price", jo.getString("price"));
								map.put("tel", "");
								map.put("userSex", "");
								map.put("num", " ");
								map.put("lx", "0");// 免费
								map.put("discussionTitle", jo
										.getString("title"));
								map.put("discussionId", jo.getString("id"));
								Datelist.add(map);
							}
						}
						tongshil.setAdapter(groupadapter);
						groupadapter.notifyDataSetChanged();
						dialog.dismiss();
					} else {
						Toast.makeText(RongsationListActivity.this, Msg,
								Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					dialog.dismiss();
					Toast.makeText(RongsationListActivity.this, e.toString(),
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				dialog.dismiss();
				Toast.makeText(RongsationListActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 初始化通识私聊列表
	 */
	public void initTongshi() {
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在加载中...");
		dialog.setCancelable(false);
		dialog.show();
		AjaxParams params = new AjaxParams();
		params.put("c", "member");
		params.put("id", app.getCurrentUserId());
		params.put("a", "list_friend");
		params.put("app", "1");
		fh.get(app.getJumpUrl() + "index.php", params,
				new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String Art) {
				try {
					JSONObject json = new JSONObject(Art);
					String staticString = json.getString("code");
					String Msg = json.getString("message");
					if (staticString.trim().equals("200")) {// 成功
						// Clears first, so friend rows replace any video rows left from tab 1.
						Datelist.clear();
						Map<String, Object> map;
						map = new HashMap<String, Object>();
						JSONArray array = new JSONArray(
								json.getString("data"));
						for (int i = 0; i < array.length(); i++) {
							JSONObject jo = (JSONObject) array.get(i);
							if (jo != null && jo.length() >= 1) {
								map = new HashMap<String, Object>();
								map.put(
										"datetime",
										StrUtil
										.formatDate(
												StrUtil
												.getLongDateToString(jo
														.getString("addtime")),
														"yyyy-MM-dd"));
								// prop6: the friend's chat id, empty while the friend has not
								// opened chat.
								map.put("prop6", jo.optString("prop6"));
								map.put("areaCode", "");
								map.put("type", jo.getString("status"));
								map.put("mobile", "");
								map.put("tel", "");
								// Unlike prop6, read with optString, these keys use getString, so
								// a missing one throws JSONException and the load ends in the
								// catch with a toast.
								map.put("user_photo", jo
										.getString("user_photo"));// 头像
								map.put("username", jo.getString("u_name"));
								map.put("userid", jo.getString("id"));
								Datelist.add(map);
							}
						}
						// Switches tongshil back to the friend adapter, since tab 1 may have set
						// groupadapter.
						tongshil.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						dialog.dismiss();
					} else {
						Toast.makeText(RongsationListActivity.this, Msg,
								Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					dialog.dismiss();
					Toast.makeText(RongsationListActivity.this, e.toString(),
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				dialog.dismiss();
				Toast.makeText(RongsationListActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Maps the four tab containers to indices 0 to 3; any other id falls through and does nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_conversation_liner:
			selectNavSelection(0);
			break;
		case R.id.main_group_liner:
			selectNavSelection(1);
			break;
		case R.id.main_chatroom_liner:
			selectNavSelection(2);
			break;
		case R.id.main_customer_liner:
			selectNavSelection(3);
			break;
		}
	}

	public void exit(View btn) {
		this.finish();
	}
	/**
	 * Reconnects with whatever token holds now, without fetching a new one.
	 */
	public void LoginRongYun(View btn) {
		initRong();
	}

	@Override
	protected void onDestroy() {
		// Both checks are needed: db stays null when opening failed, and curdows stays null until
		// a token response has been saved.
		if (db != null) {
			db.close();
		}
		if (curdows != null) {
			curdows.close();
		}
		super.onDestroy();
	}
}
