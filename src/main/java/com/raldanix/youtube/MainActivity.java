/*
 * Opens right after a successful login and closes again at once. If UserDefault is not
 * initialised, it sends the user to the splash screen. Otherwise it opens ApplicationsActivity
 * with CLEAR_TOP and shows the help screen once on first install. It then starts the upload and
 * download managers and finishes itself, so it never stays on the back stack.
 */
package com.raldanix.youtube;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class MainActivity extends Activity {

	private Handler mHandler;
	public final static int HOMEKEY_FINISH = 0x0003;
	public static final String SHARED_PREF_NAME = "com.google.ytd.PREF";
	public static boolean finishTag = true;
	
	
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        /* UserDefault must be initialized in SplashScreenActivity first */
        UserDefault.sharedInstance();
        if (!UserDefault.isInit()) {
        	startActivity(new Intent(this, SplashScreenActivity.class));
        	finish();
        } else {
        
        	Intent homeIntent = new Intent().setClass(this, ApplicationsActivity.class);
        	homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(homeIntent);
            
        	// show the help screen on first install
        	Log.i("MainActivity", "Login~~!!");
        	UserDefault userDefault = UserDefault.sharedInstance();
        	// The flag is cleared and committed before help opens, so help appears only on the
        	// first launch.
        	if (userDefault.getBoolean("FirstInstall")) {
        		userDefault.putBoolean("FirstInstall", false, true);
        		
        		Intent intent = new Intent(this, HelpDialog.class);
        		startActivity(intent);
        	}
            
            // run process at start
            try {
            	UploadManager.sharedInstance().run();
            	DownloadManager.sharedInstance().run();
            } catch(NullPointerException e) {
            	Log.i("MainActivity", "UploadManager.sharedInstance().run();");
            	Log.i("MainActivity", "NullPointerException");
            }
            
            finish();
        }
    }
    
    @Override
    public void onBackPressed() {
    	// Back logs out of NetworkAccess instead of closing the screen.
    	NetworkAccess.sharedInstance().logout();
    	// super.onBackPressed() is intentionally not called
    }
 
}
