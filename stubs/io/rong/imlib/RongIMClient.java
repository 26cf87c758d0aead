// Stand-in for RongCloud's io.rong.imlib.RongIMClient (the IM SDK cannot be had): the connect
// callback RongIM.connect answers through, and the error codes it can give.
package io.rong.imlib;

public class RongIMClient {

	public enum ErrorCode {
		/** The IM server (here the app server stand-in) could not be reached. */
		RC_NET_UNAVAILABLE,
		/** The server answered something that is no IM answer. */
		UNKNOWN
	}

	public static abstract class ConnectCallback {
		/** The server does not know the token. */
		public abstract void onTokenIncorrect();

		/** Connected as userId. */
		public abstract void onSuccess(String userId);

		public abstract void onError(ErrorCode errorCode);
	}
}
