/*
 * Starts the app by setting up the shared upload, preference, network and download singletons,
 * then decides which screen comes next. With no stored password it opens the login screen after a
 * 500 ms timer. With a password but no active network it opens the main screen after the same
 * delay. Otherwise it shows the progress bar and logs in with the saved "Login0" record,
 * registering itself as the response target so that loginResult chooses the next screen. Pressing
 * back cancels pending network work and clears the stored password.
 */
package com.raldanix.youtube;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ProgressBar;

import java.util.Date;

public class SplashScreenActivity extends Activity implements NetworkAccessResponse 
{
	private LoginRecord lastLogin;
	private ProgressBar progress;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.splashscreen);
		progress = (ProgressBar) this.findViewById(R.id.splashScreenProgress);
		Application app = this.getApplication();
		// All four init calls must run before any sharedInstance lookup, since UserDefault is read
		// just below.
		UploadManager.initUploadManager(app);
		UserDefault.initUserDefault(app);
		NetworkAccess.initNetworkAccess(app);
		DownloadManager.initDownloadManager(app);
		UserDefault ud = UserDefault.sharedInstance();
		String password = ud.getString("Password");
		if(password.length() == 0)
		{
			// Duration and interval are both 500 ms and onTick does nothing, so the timer only
			// serves as a short delay before onFinish.
			CountDownTimer cdm = new CountDownTimer(500, 500)
			{
				public void onTick(long millisUntilFinished)
				{}
				
				public void onFinish()
				{
					Intent intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					SplashScreenActivity.this.startActivity(intent);
				}
			};
			cdm.start();
		}
		else
		{
			ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE); 
			// getActiveNetworkInfo returns null when no network is connected, so the login attempt
			// is skipped and the main screen opens directly.
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if(ni == null)
			{
				CountDownTimer cdm = new CountDownTimer(500, 500)
				{
					public void onTick(long millisUntilFinished)
					{}
					
					public void onFinish()
					{
						Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						SplashScreenActivity.this.startActivity(intent);
					}
				};
				cdm.start();
			}
			else
			{
				progress.setVisibility(View.VISIBLE);
				NetworkAccess access = NetworkAccess.sharedInstance();
				// Registers before calling login so the result is delivered to loginResult in this
				// activity.
				access.setResponse(this);
				// Kept in a field because loginResult stamps and saves this same record.
				lastLogin = new LoginRecord(ud.getString("Login0"));
				access.login(lastLogin.getServer(), lastLogin.getUser(), password);
			}
		}
	}
	
	public void loginResult(boolean result) 
	{
		if(result)
		{
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(intent);
			// Only a successful login stamps the record with the current time and writes it back
			// under "Login0"; a failure leaves the stored record unchanged.
			lastLogin.setLastLogin(new Date());
			UserDefault.sharedInstance().putString("Login0", lastLogin.getSaveString(), true);
		}
		else
		{
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(intent);
		}
	}
	
	public void logoutFinished(){}

    @Override
    public void onBackPressed()
    {
		NetworkAccess access = NetworkAccess.sharedInstance();
		UserDefault ud = UserDefault.sharedInstance();
		access.cancelAllAsync();
		// With the password empty, the next launch takes the no-password branch and goes straight
		// to login.
		ud.putString("Password", "", true);
		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
    }
}
