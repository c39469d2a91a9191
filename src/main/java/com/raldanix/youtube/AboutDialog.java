/*
 * Shows device, network and disk details from NetworkAccess and the app version in a window sized
 * as a full-width dialog, along with a YouTube login toggle. A click on the image button, or on
 * the ytbText view through onClickButton, either logs out and posts to the handler or starts
 * YoutubeLoginActivity for a result. The handler is the one place that rebuilds the label from the
 * current YtbLoginData state. onRestart posts to the handler so that a login finished in the other
 * activity shows when this screen comes back.
 */
package com.raldanix.youtube;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raldanix.youtube.tools.YtbLoginData;

public class AboutDialog extends Activity {

	private TextView mVersion,mDevice,mUsername,mUpnp,mLanip,mCapacity,mAvailable,mUsed2,ytbText;
	private ProgressBar mhddUsedPb;
	private ImageButton ytbLoginButton;
	private YtbLoginData ytbLoginData;
	private String ytbUsername;
	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final int YTBLOGIN_RETURN = 0;
	String[] permissions = new String[] { "offline_access", "publish_stream",
			"user_photos", "publish_checkins", "photo_upload" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		UserDefault.sharedInstance();
		// When UserDefault is not initialised, the splash screen is started and this activity
		// finishes, so the views and ytbLoginData are left unset on that path.
		if(!UserDefault.isInit()){
			Intent i = new Intent(this, SplashScreenActivity.class);
			startActivity(i);
			finish();
		}else{
			NetworkAccess n = NetworkAccess.sharedInstance();
			
			// The window spans the full width but only as tall as its content; the change takes
			// effect only after setAttributes.
			final WindowManager.LayoutParams attrs = getWindow().getAttributes(); 
			attrs.width = ViewGroup.LayoutParams.FILL_PARENT;
			attrs.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			getWindow().setAttributes(attrs);
			
			mVersion = (TextView)findViewById(R.id.versionName);
			mDevice = (TextView)findViewById(R.id.serverName);
			mUsername = (TextView)findViewById(R.id.userName);
			mUpnp= (TextView)findViewById(R.id.upnp);
			mLanip= (TextView)findViewById(R.id.lanip);
			mCapacity= (TextView)findViewById(R.id.capacity);
			mAvailable= (TextView)findViewById(R.id.available);
			mUsed2= (TextView)findViewById(R.id.used2);
			ytbText= (TextView)findViewById(R.id.ytbText);
			mhddUsedPb  = (ProgressBar)findViewById(R.id.hddProgressBar);
			mVersion.setText(getVersion());
			mDevice.setText(n.getServerName());
			mUsername.setText(n.getUser());
			mUpnp.setText(n.getUpnp());
			mLanip.setText(n.getLanIP());
			mCapacity.setText(n.getBlocks()+" GB");
			mAvailable.setText(n.getAvailable()+" GB");
			mUsed2.setText(n.getUsed()+" GB ("+n.getPercent()+"%)");
			// The bar takes the same getPercent value that is shown in the used-space text.
			mhddUsedPb.setProgress(n.getPercent());
			
			//To check if there is any youtube user login
			ytbLoginButton = (ImageButton)findViewById(R.id.ytbImage);
			ytbLoginData = new YtbLoginData();
				
			// The initial label uses the same check and text as the handler, so both paths show
			// identical wording.
			if(ytbLoginData.checkYtbLogin()){
				ytbUsername = ytbLoginData.getYtbusername();
				ytbText.setText("Welcome " + ytbUsername + " (Logout)");
			}else{
				ytbText.setText("Login");
			}
			
			ytbLoginButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					if(ytbLoginData.checkYtbLogin()){
						ytbLoginData.ytbLogout();
						// The label is refreshed by posting to the handler rather than set here;
						// the handler ignores the message code.
						handler.sendEmptyMessage(0);
					}else{
						Intent intent =new Intent(AboutDialog.this, YoutubeLoginActivity.class);
			            startActivityForResult(intent, YTBLOGIN_RETURN);
					}
				}

			}); 
		}
	}
	/**
	 * Mirrors the image button listener for clicks on the view whose id is ytbText; clicks from
	 * any other view do nothing.
	 */
	public void onClickButton(View v) {
		if(v.getId() == R.id.ytbText){
			
			if(ytbLoginData.checkYtbLogin()){
				ytbLoginData.ytbLogout();
				handler.sendEmptyMessage(0);
			}else{
				Intent intent =new Intent(this, YoutubeLoginActivity.class);
	            startActivityForResult(intent, YTBLOGIN_RETURN);
			}
			
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {			
		// Only a RESULT_OK login shows the toast; a cancelled login does nothing here, and the
		// label is refreshed from onRestart.
		if (resultCode== Activity.RESULT_OK){
			switch(requestCode)
	        {
			case YTBLOGIN_RETURN:	
				if(resultCode == Activity.RESULT_OK){
					Toast.makeText(AboutDialog.this, "Login Success!!", Toast.LENGTH_LONG).show();
				}
				break;
			
	        }
		}
	}
	@Override
	protected void onRestart() {
		// Runs when the activity comes back after being stopped, for example on return from
		// YoutubeLoginActivity, so the label matches the new login state.
		handler.sendEmptyMessage(0);
		super.onRestart();
	}
	private String getVersion() {
		// Stays null if the package lookup fails, and the version view then gets null text.
		String versionName = null;
		try {
			versionName = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
	/**
	 * Built without a Looper, so it runs on the thread that created the activity. Each message
	 * rereads the login state whatever its code.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(ytbLoginData.checkYtbLogin()){
				ytbUsername = ytbLoginData.getYtbusername();
				ytbText.setText("Welcome " + ytbUsername + " (Logout)");
			}else{
				ytbText.setText("Login");
			}
		}
		
	};
}
