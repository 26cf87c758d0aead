/*
 * Shows a screen whose content comes entirely from the activity_rongoriginality layout, with no
 * logic.
 */
package com.raltenex;

import android.app.Activity;
import android.os.Bundle;

public class RongoriginalityActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rongoriginality);
	}
	
}
