package com.raltenex;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.Robolectric;

public class H3DebugTest extends AppTestBase {
	@Test
	public void photo() throws Exception {
		logIn("2", "13800000002", "3", "");
		Activity a = Robolectric.buildActivity(MyActivity.class).setup().get();
		ImageView photo = (ImageView) a.findViewById(R.id.imageView3);
		System.out.println("H3 before " + photo.getDrawable());
		waitFor(() -> ((TextView) a.findViewById(R.id.UserName)).getText().toString().equals("李会员"));
		for (int i = 0; i < 50; i++) { waitFor(() -> true); Thread.sleep(20); }
		System.out.println("H3 after " + photo.getDrawable());
		System.out.println("H3 resp " + new String(new java.net.URL(app.getJumpUrl()+"index.php?c=member&id=2&app=1").openStream().readAllBytes(), "UTF-8"));
		new net.tsz.afinal.FinalBitmap().display(photo, app.getWebUrl() + "/uploads/user2.png");
		for (int i = 0; i < 50; i++) { waitFor(() -> true); Thread.sleep(20); }
		System.out.println("H3 after2 " + photo.getDrawable());
	}
}
