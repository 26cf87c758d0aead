// Stand-in for RongCloud's IM kit entry point io.rong.imkit.RongIM (the SDK and its cloud cannot be
// had): connect asks the app server stand-in, which issued the token, whose it is; the start*Chat
// calls open the conversation link rong://<package>/conversation/<type>?targetId=..&title=..,
// which the app's manifest routes to its conversation screen. Called members only.
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RongIM {
	private static RongIM instance;
	private static LocationProvider locationProvider;

	/** Where the app hands a location to the chat (kept; the stand-in sends no locations). */
	public interface LocationProvider {
		void onStartLocation(Context context, LocationCallback locationCallback);

		interface LocationCallback {
		}
	}

	public static void init(Context context) {
		Context app = context.getApplicationContext();
		IMSession.reset(app != null ? app : context);
		instance = new RongIM();
		locationProvider = null;
	}

	public static RongIM getInstance() {
		if (instance == null) {
			instance = new RongIM();
		}
		return instance;
	}

	/**
	 * Connects with the token: onSuccess(userId) when the server knows it, onTokenIncorrect() when
	 * it does not, onError when the server cannot be reached. Answers on the main looper.
	 */
	public static void connect(String token, final RongIMClient.ConnectCallback callback) {
		final String key = token == null ? "" : token.trim();
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", key);
		IMSession.call("whois", params, new IMSession.Answer() {
			public void onAnswer(JSONObject json) {
				if (json == null) {
					callback.onError(RongIMClient.ErrorCode.RC_NET_UNAVAILABLE);
					return;
				}
				String data = IMSession.data(json);
				if (data == null) {
					callback.onTokenIncorrect();
					return;
				}
				String userId;
				try {
					userId = new JSONObject(data).getString("userId");
				} catch (Exception e) {
					callback.onError(RongIMClient.ErrorCode.UNKNOWN);
					return;
				}
				IMSession.connected(key, userId);
				callback.onSuccess(userId);
			}
		});
	}

	public static void setLocationProvider(LocationProvider provider) {
		locationProvider = provider;
	}

	public void refreshUserInfoCache(UserInfo userInfo) {
		if (userInfo != null && userInfo.getUserId() != null) {
			IMSession.users.put(userInfo.getUserId(), userInfo);
		}
	}

	public void startPrivateChat(Context context, String targetUserId, String title) {
		startConversation(context, Conversation.ConversationType.PRIVATE, targetUserId, title);
	}

	public void startGroupChat(Context context, String targetGroupId, String title) {
		startConversation(context, Conversation.ConversationType.GROUP, targetGroupId, title);
	}

	public void startDiscussionChat(Context context, String targetDiscussionId, String title) {
		startConversation(context, Conversation.ConversationType.DISCUSSION, targetDiscussionId, title);
	}

	private void startConversation(Context context, Conversation.ConversationType type,
			String targetId, String title) {
		Uri uri = Uri.parse("rong://" + context.getApplicationInfo().packageName).buildUpon()
				.appendPath("conversation").appendPath(type.getName())
				.appendQueryParameter("targetId", targetId)
				.appendQueryParameter("title", title == null ? "" : title).build();
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
