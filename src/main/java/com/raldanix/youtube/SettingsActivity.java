package com.raldanix.youtube;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;

/**
 * This activity represents the settings that the user can set.
 */
public class SettingsActivity extends ListActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		UserDefault.sharedInstance();
		// Without initialised defaults, open the splash screen and remove this screen from the
		// back stack.
		if (!UserDefault.isInit()) {
			startActivity(new Intent(this, SplashScreenActivity.class));
			finish();
		}
	}
	
}
