package com.raltenex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 购买视频：当前视频（ShowVideoActivity 的 id、标题），下单后进入支付
 */
public class ShowVideoPayActivity extends Activity {
	private Applicationi app;
	private TextView Arttitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_video_pay);
		app = (Applicationi) getApplication();
		Arttitle = (TextView) findViewById(R.id.Arttitle);
		Arttitle.setText(ShowVideoActivity.getArtTile());
	}

	/**
	 * 购买本视频：下单并进入支付
	 */
	public void VideoPaySubmit(View btn) {
		if (app.getCurrentUserId().trim().equals("") || app.getCurrentUserId().trim().equals("0")) {
			Intent intent = new Intent(ShowVideoPayActivity.this, UserLoginActivity.class);
			startActivity(intent);
			return;
		}
		PayInfoActivity.order(this, ShowVideoActivity.getId(), ShowVideoActivity.getArtTile());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 3308) {
			Toast.makeText(this, "购买成功！", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.show_video_pay, menu);
		return true;
	}

	public void exit(View btn) {
		finish();
	}
}
