// Stand-in for RongCloud's io.rong.imlib.model.Conversation (the IM SDK cannot be had): only the
// conversation types the app names; getName() is the word used in conversation links and by the
// app server stand-in's im actions.
package io.rong.imlib.model;

public class Conversation {

	public enum ConversationType {
		PRIVATE("private"), DISCUSSION("discussion"), GROUP("group"), SYSTEM("system");

		private final String name;

		ConversationType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
