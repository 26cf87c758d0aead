// Stand-in for RongCloud's io.rong.imkit.fragment.ConversationFragment (the IM kit cannot be had):
// shows one conversation's messages, kept by the app server stand-in (im/messages), with a text box
// and a send button (im/send). Its views are built in code; it has no resources of its own.
package io.rong.imkit.fragment;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import io.rong.imkit.IMSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConversationFragment extends Fragment {
	private Uri uri;
	private String type;
	private String targetId;
	private ListView messageList;
	private EditText input;
	private Button send;
	private final List<String> messages = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		messageList = new ListView(getActivity());
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, messages);
		messageList.setAdapter(adapter);
		messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		root.addView(messageList, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout bar = new LinearLayout(getActivity());
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		input = new EditText(getActivity());
		input.setHint("输入消息");
		bar.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		send = new Button(getActivity());
		send.setText("发送");
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				send();
			}
		});
		bar.addView(send, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		root.addView(bar, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return root;
	}

	/** rong://<package>/conversation/<type>?targetId=<id>: shows that conversation once connected. */
	public void setUri(Uri uri) {
		this.uri = uri;
		type = uri.getLastPathSegment();
		targetId = uri.getQueryParameter("targetId");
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

	private Map<String, String> params() {
		Map<String, String> p = new HashMap<String, String>();
		p.put("token", IMSession.getToken());
		p.put("type", type);
		p.put("target", targetId);
		return p;
	}

	/**
	 * Messages are fetched only here, reached from setUri once connected, from onResume and after
	 * a successful send; nothing polls, so unlike RongCloud's fragment, which shows incoming
	 * messages as they arrive, another user's message appears only on the next of these calls.
	 */
	private void load() {
		IMSession.call("messages", params(), new IMSession.Answer() {
			public void onAnswer(JSONObject json) {
				String data = IMSession.data(json);
				if (data == null || adapter == null) {
					return;
				}
				try {
					JSONArray array = new JSONArray(data);
					messages.clear();
					for (int i = 0; i < array.length(); i++) {
						JSONObject m = array.getJSONObject(i);
						String name = IMSession.nameOf(m.optString("from"), m.optString("name"));
						messages.add(name + "  " + time(m.optString("addtime")) + "\n" + m.optString("content"));
					}
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void send() {
		final String text = input.getText().toString();
		if (text.trim().length() == 0 || IMSession.getToken() == null) {
			return;
		}
		send.setEnabled(false);
		Map<String, String> p = params();
		p.put("content", text);
		IMSession.call("send", p, new IMSession.Answer() {
			public void onAnswer(JSONObject json) {
				send.setEnabled(true);
				if (json == null || !"200".equals(json.optString("code").trim())) {
					if (getActivity() != null) {
						Toast.makeText(getActivity(), json == null ? "发送失败" : json.optString("message"),
								Toast.LENGTH_SHORT).show();
					}
					return;
				}
				input.setText("");
				load();
			}
		});
	}

	private static String time(String unixSeconds) {
		try {
			return DateFormat.format("yyyy-MM-dd kk:mm", Long.parseLong(unixSeconds.trim()) * 1000L).toString();
		} catch (Exception e) {
			return "";
		}
	}
}
