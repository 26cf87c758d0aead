/*
 * Shows a vertical strip of 27 index entries, A–Z and then "#", each given an equal share of the
 * height. dispatchTouchEvent maps the touch's Y position to an entry. On each change of entry it
 * calls the listener and shows that letter in the optional overlay TextView. choose holds the
 * highlighted index, which onDraw paints blue and bold.
 */
package com.raltenex.lib.directory;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 通讯录右侧的字母条：按下或滑到一个字母时回调 onLetterSelected，并在 mTextView 中显示该字母，
 * 抬起后隐藏。
 */
public class SideBar extends View {
	private static String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H",
			"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
			"V", "W", "X", "Y", "Z", "#" };
	private OnLetterSelectedListener letterSelectedListener;
	private TextView mTextView;
	/**
	 * -1 means no letter is highlighted; a release or cancel sets it back to -1.
	 */
	private int choose = -1;
	private Paint paint = new Paint();

	public interface OnLetterSelectedListener {
		public void onLetterSelected(String letter);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setmTextView(TextView mTextView) {
		this.mTextView = mTextView;
	}

	public void setLetterSelectedListener(OnLetterSelectedListener letterSelectedListener) {
		this.letterSelectedListener = letterSelectedListener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		int width = getWidth();
		float singleHeight = (float) height / letters.length;
		paint.setAntiAlias(true);
		// The text size is 80% of a cell or of the width, whichever is smaller, but at least 10
		// px: a height of 540 gives 20-px cells and size 16 when the width is at least 20.
		paint.setTextSize(Math.max(10f, Math.min(singleHeight * 0.8f, width * 0.8f)));
		for (int i = 0; i < letters.length; i++) {
			paint.setColor(i == choose ? Color.parseColor("#3399ff") : Color.parseColor("#555555"));
			paint.setFakeBoldText(i == choose);
			float x = width / 2f - paint.measureText(letters[i]) / 2f;
			// The baseline sits 80% of the way down each cell.
			float y = singleHeight * i + singleHeight * 0.8f;
			canvas.drawText(letters[i], x, y, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// Example: a touch at y = 100 on a bar 540 high gives 100 / 540 × 27 = 5, which is "F".
		int index = (int) (event.getY() / getHeight() * letters.length);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			choose = -1;
			if (mTextView != null) {
				mTextView.setVisibility(View.INVISIBLE);
			}
			invalidate();
			return true;
		}
		// Moves that stay on the same letter don't fire again, and a touch above or below the bar
		// gives an out-of-range index that is ignored.
		if (index != choose && index >= 0 && index < letters.length) {
			choose = index;
			if (letterSelectedListener != null) {
				letterSelectedListener.onLetterSelected(letters[index]);
			}
			if (mTextView != null) {
				mTextView.setText(letters[index]);
				mTextView.setVisibility(View.VISIBLE);
			}
			invalidate();
		}
		// Returning true for every event keeps the whole gesture coming to this view.
		return true;
	}
}
