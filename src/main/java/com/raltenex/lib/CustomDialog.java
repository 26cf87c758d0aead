/*
 * Builds a dialog with a title, a message and two buttons through a chained Builder. The setters
 * only store text and listeners. create() inflates custom_dialog_layout, fills the title and
 * message, and wires each button through initButton. It returns a CustomDialog styled with
 * R.style.Dialog, which the caller must show.
 */
package com.raltenex.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.raltenex.R;

/**
 * 自定义提示框：标题、内容、左右两个按钮（布局 custom_dialog_layout）。
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * 提示框构造器
	 */
	public static class Builder {
		/**
		 * Each setter returns the same builder so calls chain; nothing is inflated until create()
		 * runs.
		 */
		private Context context;
		private String title;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
			View layout = LayoutInflater.from(context).inflate(
					R.layout.custom_dialog_layout, null);
			((TextView) layout.findViewById(R.id.ctitle)).setText(title);
			// Only a null message hides the message view; an empty string keeps it visible with no
			// text.
			if (message != null) {
				((TextView) layout.findViewById(R.id.message)).setText(message);
			} else {
				layout.findViewById(R.id.message).setVisibility(View.GONE);
			}
			// Both buttons share one routine: lineId names the container to hide when the text is
			// null, and buttonId names the button inside it.
			initButton(dialog, layout, R.id.positiveButtonl, R.id.positiveButton,
					positiveButtonText, positiveButtonClickListener,
					DialogInterface.BUTTON_POSITIVE);
			initButton(dialog, layout, R.id.negativeButtonl, R.id.negativeButton,
					negativeButtonText, negativeButtonClickListener,
					DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			return dialog;
		}

		// 有文字的按钮显示并回调监听器，没有的隐藏
		private void initButton(final CustomDialog dialog, View layout, int lineId,
				int buttonId, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			// A null text hides the whole container given by lineId, not only the button, and sets
			// no click handler.
			if (text == null) {
				layout.findViewById(lineId).setVisibility(View.GONE);
				return;
			}
			Button button = (Button) layout.findViewById(buttonId);
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Without a listener a click only dismisses. With one, the listener gets the
					// dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE, and the dialog stays open
					// unless the listener dismisses it.
					if (listener != null) {
						listener.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});
		}
	}
}
