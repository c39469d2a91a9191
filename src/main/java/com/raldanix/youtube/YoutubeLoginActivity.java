package com.raldanix.youtube;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.raldanix.youtube.tools.Authorizer;
import com.raldanix.youtube.tools.ClientLoginAuthorizer;
import com.raldanix.youtube.tools.YtbLoginData;

/**
 * Asks for YouTube credentials and checks them. On success it saves them through YtbLoginData and
 * finishes with RESULT_OK.
 */
public class YoutubeLoginActivity extends Activity {
	private EditText usernameText;
	private EditText passwordText;
	private Button loginButton;
	private YtbLoginData ytbLoginData;
	private Button cancelButton;
	private ClientLoginAuthorizer clientLoginAuthorizer;
	private LoginYtbAsync loginYtbAsync;
	
	/**
	 * The login error path posts here, so the toast is shown on the thread that created the
	 * activity. msg.what carries a string resource id.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Toast.makeText(YoutubeLoginActivity.this,msg.what,Toast.LENGTH_SHORT).show();
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.youtubelogin);
		
		UserDefault.sharedInstance();
		if( !UserDefault.isInit() ) {
			Intent i = new Intent(this, SplashScreenActivity.class);
			startActivity(i);
			finish();
		} else {
			ytbLoginData = new YtbLoginData();
			usernameText = (EditText)findViewById(R.id.username);
			passwordText = (EditText)findViewById(R.id.password);
			loginButton = (Button)findViewById(R.id.loginButton);
			cancelButton = (Button)findViewById(R.id.cancelButton);
			
			clientLoginAuthorizer = new ClientLoginAuthorizer(this);
			
			// Fills in the saved username. The password field is not pre-filled here.
			usernameText.setText(ytbLoginData.getYtbusername());
			
			loginButton.setOnClickListener
			(
					new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) 
				{
					// A new task on every click, because an AsyncTask instance can execute only
					// once.
					loginYtbAsync = new LoginYtbAsync(YoutubeLoginActivity.this);
					loginYtbAsync.execute();
				}
			});
			
			cancelButton.setOnClickListener
			(
					new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							finish();
						}
					}
			);
		}
	}
	
	/**
	 * The outcome arrives only through the listener. Success saves the credentials and finishes,
	 * an error shows a toast, and cancel only logs.
	 */
	private void loginYoutube(final String username, final String password){
			clientLoginAuthorizer.checkYoutubeLogin(username, password,
			    new Authorizer.AuthorizationListener<String>() {
			      @Override
			      public void onCanceled() {
			    	  Log.i("YoutubeLoginActivity", "onCanceled..");
			      }

			      @Override
			      public void onError(Exception e) {
			    	  Log.i("YoutubeLoginActivity", "Login Fail..");
			    	  Message m = new Message();
			    	  m.what = R.string.loginfailed;
			    	  handler.sendMessage(m);
			      }

			      @Override
			      public void onSuccess(String result) {
			    	  ytbLoginData.ytbLogin(username, password);
			    	  // The only place that reports RESULT_OK to the caller.
			    	  YoutubeLoginActivity.this.setResult(RESULT_OK);
			    	  YoutubeLoginActivity.this.finish();
			      }
			});      
	}
	
	public void onClickButton(View v)
	{
		// if the button of warning label is clicked.
		if(v.getId()==R.id.warning)
		{
			Uri uri = Uri.parse("http://www.youtube.com/");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		}
	}

	@Override
	public void onDestroy()
	{
		// Cancels a login that is still running so it does not outlive the activity.
		if (loginYtbAsync != null && loginYtbAsync.getStatus() != LoginYtbAsync.Status.FINISHED)
		{
			loginYtbAsync. cancel(true);
			// A cancelled task never reaches onPostExecute, so its dialog is closed here.
			loginYtbAsync.mDialog.dismiss();
		}
		super.onDestroy();		
	}
	
	private class LoginYtbAsync extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog mDialog;
		
		public LoginYtbAsync( Context context )
		{
			super();
			
			// Back on the dialog dismisses it and cancels the running login task.
			mDialog = new ProgressDialog(context) {
				@Override
				public void onBackPressed() 
				{
					
					if( mDialog.isShowing() ) {
						mDialog.dismiss();
					}//end if
					if (loginYtbAsync!= null && loginYtbAsync.getStatus() != LoginYtbAsync.Status.FINISHED )
					{
						loginYtbAsync.cancel(true);
					}//end if
					super.onBackPressed();
				}
			};	
		}

		@Override
		protected void onPreExecute() 
		{
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.setMessage(getResources().getText(R.string.pleasewait));
		    mDialog.setIndeterminate(false);
	        // Non-cancelable, so Dialog's own back handling does nothing. The onBackPressed
	        // override above handles back instead.
	        mDialog.setCancelable(false);
	        mDialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) 
		{			
			// The dialog closes when this call returns. The login result is delivered separately
			// through the listener.
			loginYoutube(usernameText.getText().toString(),passwordText.getText().toString());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			if( mDialog.isShowing() ) {
				mDialog.dismiss();
			}//end if
		}	
	}
}
