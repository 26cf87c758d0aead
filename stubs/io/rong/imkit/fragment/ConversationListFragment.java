// Stand-in for RongCloud's io.rong.imkit.fragment.ConversationListFragment (the IM kit cannot be
// had): lists the connected user's conversations, newest first, as the app server stand-in keeps
// them (im/conversations); a row opens that conversation through RongIM. Its views are built in
// code; it has no resources of its own.
package io.rong.imkit.fragment;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import io.rong.imkit.IMSession;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConversationListFragment extends Fragment {
	private Uri uri;
	private ListView list;
	private TextView empty;
	private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		android.widget.FrameLayout root = new android.widget.FrameLayout(getActivity());
		root.setBackgroundColor(Color.WHITE);
		list = new ListView(getActivity());
		// Each row shows only a title with its time and the last message text, while RongIM's own
		// conversation list also shows each conversation's portrait and unread count.
		adapter = new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
				new String[] { "line1", "line2" }, new int[] { android.R.id.text1, android.R.id.text2 });
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				open(rows.get(position));
			}
		});
		empty = new TextView(getActivity());
		empty.setText("暂无会话");
		empty.setPadding(20, 20, 20, 20);
		list.setEmptyView(empty);
		root.addView(list);
		root.addView(empty);
		return root;
	}

	/** rong://<package>/conversationlist?...: shows the connected user's conversations. */
	public void setUri(Uri uri) {
		// Only whether a URI was set is used here, since its query is never read. RongIM's own
		// fragment takes from the URI's query parameters which conversation types to list and
		// whether to aggregate each one.
		this.uri = uri;
		IMSession.whenConnected(new Runnable() {
			public void run() {
				load();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		if (uri != null && IMSession.getToken() != null) {
			load();
		}
	}

	private void load() {
		Map<String, String> p = new HashMap<String, String>();
		p.put("token", IMSession.getToken());
		IMSession.call("conversations", p, new IMSession.Answer() {
			public void onAnswer(JSONObject json) {
				String data = IMSession.data(json);
				if (data == null || adapter == null) {
					return;
				}
				try {
					JSONArray array = new JSONArray(data);
					rows.clear();
					for (int i = 0; i < array.length(); i++) {
						JSONObject c = array.getJSONObject(i);
						Map<String, String> row = new HashMap<String, String>();
						String type = c.optString("type");
						String target = c.optString("target");
						String title = "private".equals(type) ? IMSession.nameOf(target, c.optString("title"))
								: c.optString("title");
						row.put("type", type);
						row.put("target", target);
						row.put("title", title);
						row.put("line1", title + "  " + time(c.optString("addtime")));
						row.put("line2", c.optString("content"));
						rows.add(row);
					}
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void open(Map<String, String> row) {
		String type = row.get("type");
		if (Conversation.ConversationType.GROUP.getName().equals(type)) {
			RongIM.getInstance().startGroupChat(getActivity(), row.get("target"), row.get("title"));
		} else if (Conversation.ConversationType.DISCUSSION.getName().equals(type)) {
			RongIM.getInstance().startDiscussionChat(getActivity(), row.get("target"), row.get("title"));
		} else {
			RongIM.getInstance().startPrivateChat(getActivity(), row.get("target"), row.get("title"));
		}
	}

	private static String time(String unixSeconds) {
		try {
			return DateFormat.format("yyyy-MM-dd kk:mm", Long.parseLong(unixSeconds.trim()) * 1000L).toString();
		} catch (Exception e) {
			return "";
		}
	}
}
