/*
 * Runs the login screen. A button reads the server, user and password fields and hands them to the
 * shared NetworkAccess, with this activity registered as the receiver of the reply. While the
 * request runs, a LoginProgressDialogAsync spinner shows its progress. loginResult then either
 * saves the login and opens MainActivity, or shows a toast built from the failure reason. Up to
 * five recent logins are loaded from UserDefault slots Login0 to Login4 into a newest-first list,
 * and tapping one fills in the server and user fields. Every entry point except onDestroy assumes
 * that onCreate found UserDefault initialised; otherwise onCreate sends the user to the splash
 * screen.
 */
package com.raldanix.youtube;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.Iterator;
import java.util.TreeSet;

public class LoginActivity extends ListActivity implements NetworkAccessResponse {
	
	private EditText mServerField;
	private EditText mUserField;
	private EditText mPasswordField;
	private CheckBox mCheckBox;
	private ProgressDialog mDialog;
	/**
	 * Ordered by LoginRecord.compareTo, newest lastLogin first. The TreeSet treats records with an
	 * equal timestamp as duplicates, even if their server or user differ.
	 */
	private TreeSet<LoginRecord> recentLogin;
	
	/* UI relative flag */
	private static final int DIALOG_PROXY_NAME = 1;
	private static final int DIALOG_ABOUT_SETTING_ID = 2;
	private static final int DIALOG_CLEAN_SETTING_ID = 3;
	/**
	 * This request code shares the value 1 with DIALOG_PROXY_NAME, but one is a dialog id and the
	 * other an activity result code, so they never meet.
	 */
	private static final int FIND_IP = 1;
	
	private ArrayAdapter<LoginRecord> adapter;

	/**
	 * The spinner task for the current login attempt, or null when no attempt is running or it has
	 * been stopped.
	 */
	private LoginProgressDialogAsync lpda;
	
    public void mydownloadButtonClicked(View view) {
    	Intent intent = new Intent().setClass(this, LocalFolderActivity.class);
    	intent.putExtra("title", this.getResources().getString(R.string.mydownload));
    	intent.putExtra("path", "/dav/");
    	startActivity(intent);
    }
	
	/**
	 * A still-running earlier attempt is cancelled, both its network work and its spinner, before
	 * a new one starts, so only one request and one dialog are alive at a time.
	 */
	public void loginButtonClicked (View view) {
		
		NetworkAccess access = NetworkAccess.sharedInstance();
		if(lpda != null){
    		if(lpda.getStatus() != AsyncTask.Status.FINISHED){
    			access.cancelAllAsync();
    			lpda.cancel(true);
    			lpda = null;
    		}
    	}
    	//Get ProgressDialog wait message
    	LoginProgressDialogAsync.setWaitMsg((String)getResources().getText(R.string.pleasewait));
    	lpda = new LoginProgressDialogAsync(this);
		lpda.execute();
		
		// Registering before login ensures that the reply reaches this activity's loginResult.
		access.setResponse(this);
		access.login(mServerField.getText().toString(), mUserField.getText().toString(), 
					 mPasswordField.getText().toString());
	}
	
	public void findButtonClicked (View view) {
		Intent i = new Intent(this, IPFinderActivityFix.class);  
	    startActivityForResult(i, FIND_IP);  
		return;
	}
	
	/**
	 * Rewrites the five saved slots with the current login marked newest, then saves the password.
	 * With a Proxy value of "px" and a server of "box.px", indexOf gives 4, so the server is saved
	 * as "box". An index of 0 or -1 leaves the server unchanged.
	 */
	private void saveSuccessfulLogin () {
		UserDefault userDefault = UserDefault.sharedInstance();
		NetworkAccess access = NetworkAccess.sharedInstance();
		
		//Strip the proxy suffix (and the character before it) from the server name
		String server = mServerField.getText().toString();
		int index = server.indexOf(userDefault.getString("Proxy"));
		if(index > 0){
			server = server.substring(0, index-1);
		}
		// The matching record's date is changed before it goes into a fresh set. A TreeSet does
		// not re-sort an element whose key changes in place, which is why a new set is built
		// instead of editing recentLogin.
		Iterator<LoginRecord> it = recentLogin.iterator();
		TreeSet<LoginRecord> newLoginSet = new TreeSet<LoginRecord>();
		boolean isContained = false;
		
		while (it.hasNext()) {
			LoginRecord lr = it.next();
			if (lr.getServer().equals(server)
					&& lr.getUser().equals(access.getUser())) {
				lr.setLastLogin(new Date());
				isContained = true;
			}
			
			newLoginSet.add(lr);
		}
		
		if (isContained == false) {
			newLoginSet.add(new LoginRecord(server, access.getUser(),
					new Date()));
		}
		it = newLoginSet.iterator();
		int i = 0;
		
		// Slots are filled in newest-first order, so only the five most recent logins survive.
		while(it.hasNext() && i < 5) {
			// "commit" at the last one for I/O efficiency
			userDefault.putString("Login" + i, it.next().getSaveString(), false);
			i++;
		}
		
		// Unused slots are blanked so that entries from an earlier, longer list do not reload. For
		// example, with three records, Login0 to Login2 are written and Login3 and Login4 are
		// cleared.
		while(i < 5) {
			userDefault.putString("Login" + i, "", false);
			i++;
		}
		
		// This write passes true, which commits the slot writes made above with false.
		userDefault.putString("Password", mPasswordField.getText().toString(), true);
	}
	
	@Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        
        /* UserDefault must be initialized in SplashScreenActivity first */
        UserDefault.sharedInstance();
        // In this branch the fields stay null. onDestroy still runs, so it must cope with
        // NetworkAccess never having been created.
        if (!UserDefault.isInit()) {
        	Intent splashScreenIntent = new Intent(this, SplashScreenActivity.class);
        	startActivity(splashScreenIntent);
        	finish();
        } else {
	        
	        // Initialize NetworkAccess
	        NetworkAccess na = NetworkAccess.sharedInstance();
	        // NetworkAccess is created here, with the application context, only the first time
	        // sharedInstance returns null.
	        if (na == null) {
	        	NetworkAccess.initNetworkAccess(this.getApplication());
	        	na = NetworkAccess.sharedInstance();
	        }
	        na.setResponse(this);
	        
	        // findViewById part
	        mServerField   = (EditText) findViewById(R.id.server_field);
	        mUserField     = (EditText) findViewById(R.id.user_field);
	        mPasswordField = (EditText) findViewById(R.id.password_field);
	        mCheckBox	   = (CheckBox) findViewById(R.id.checkBox_password);
	
	        lpda = null;
	        
	        /* Load login information */
	        
	        UserDefault userDefault = UserDefault.sharedInstance();
	        // The stored password is cleared whenever this screen is created, so it is kept only
	        // from a successful login until the login screen next appears.
	        userDefault.putString("Password", "", true);
	
	        recentLogin = new TreeSet<LoginRecord>();
	        
	        // Load login info
			int i = 0;
			// Missing or empty slots are skipped. A NullPointerException from getString is caught
			// and logged, so a bad slot does not stop the loading.
			while (i < 5) {
				String str = null;
				try {
					str = userDefault.getString("Login" + i);
				} catch (NullPointerException e) {
					Log.i("ERROR_LoginActivity", "str = null");
				}
				
				if (str != null && str.length() != 0) {
					recentLogin.add(new LoginRecord(str));
				}
				i++;
			}
			
			// recentLogin is not empty
			if (recentLogin.size() > 0) {
				// first() is the newest record, and it pre-fills the fields. The adapter is built
				// from an array copy taken at this point.
				LoginRecord lr = recentLogin.first();
				mServerField.setText(lr.getServer());
				mUserField.setText(lr.getUser());
				LoginRecord[] array = new LoginRecord[recentLogin.size()];
				
				adapter = new ArrayAdapter<LoginRecord>(this, R.layout.listitem,recentLogin.toArray(array))
				{
					@Override
				   public View getView(int position, View convertView, ViewGroup parent)
				   {
						// convertView is reused when the list recycles a row, and the layout is
						// inflated only for new rows. Each row shows LoginRecord.toString, which
						// is "user@server".
						if (convertView == null) {
				                LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService
				                (Context.LAYOUT_INFLATER_SERVICE);
				                convertView = mInflater.inflate(R.layout.listitem, null);
				        }
				       TextView tv = (TextView) convertView.findViewById(R.id.ListItemText);
				       tv.setText(getItem(position).toString());
				       
				       return convertView;
				   }
				};
				
				this.setListAdapter(adapter);
			}
			
			if (mCheckBox != null) {
	        	mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							// The checkbox switches the password field between visible and masked
							// text.
							mPasswordField.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						} else {
							mPasswordField.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
						}
						
					}
	        		
	        	});
	        }
        }
	}
	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Only server and user are filled in; the password must be typed again.
		LoginRecord lr = adapter.getItem(position);
		mServerField.setText(lr.getServer());
		mUserField.setText(lr.getUser());
	}
	
	/**
	 * Called by NetworkAccess with the outcome of login. On success the activity saves the login,
	 * opens MainActivity with CLEAR_TOP and finishes. On failure, four known reason strings map to
	 * their own messages. A reason of "OK", a null reason, or "Too many open files" all give the
	 * generic message, and any other text is shown as it is.
	 */
	public void loginResult (boolean result) {
		if (result == true) {
			saveSuccessfulLogin();
			Intent newIntent = new Intent(this, MainActivity.class);
			newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(newIntent);
			finish();
		} else {
			// login failed
			String loginFailReason = NetworkAccess.getloginFailReason();
			if (loginFailReason != null) {
				if(loginFailReason.equals("Wrong Username or Password")){
					Toast.makeText(this, R.string.loginfailedWUP,
							Toast.LENGTH_LONG).show();
				}else if(loginFailReason.equals("Device non-exist")){
					Toast.makeText(this, R.string.loginfailedDNE,
							Toast.LENGTH_LONG).show();
				}else if(loginFailReason.equals("Too many open files")){
					Toast.makeText(this, R.string.loginfailed,
							Toast.LENGTH_SHORT).show();
				}else if(loginFailReason.equals("Device offline")){
					Toast.makeText(this, R.string.loginfailedDO,
							Toast.LENGTH_LONG).show();
				}else if(!loginFailReason.equals("OK")){
					Toast.makeText(this, loginFailReason,
							Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(this, R.string.loginfailed,
							Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(this, R.string.loginfailed,
						Toast.LENGTH_SHORT).show();
			}
			
			// The reason is reset so that a later failure cannot show a stale message.
			NetworkAccess.setloginFailReason(null);
		}
		if(lpda != null){
			if(lpda.getStatus() != AsyncTask.Status.FINISHED){
				// beforeCancel clears bRunning, the only condition the polling loop checks, and
				// dismisses the spinner.
				lpda.beforeCancel();
				lpda.cancel(true);
    			lpda = null;
    		}
		}
	}
	
	public void logoutFinished () {
		
	}
	@Override
	protected void onPause() {
		// The spinner is stopped when the screen leaves the foreground, so the dialog does not
		// outlive the activity.
		if(lpda != null){
    		if(lpda.getStatus() != AsyncTask.Status.FINISHED){
    			lpda.beforeCancel();
    			lpda.cancel(true);
    			lpda = null;
    		}
    	}
		super.onPause();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {   
		super.onActivityResult(requestCode, resultCode, data);
	    switch (requestCode) {   
	        case (FIND_IP):   
	            if (resultCode == Activity.RESULT_OK) {
	            	// The IP finder returns the address in this extra; a cancelled finder leaves
	            	// the field unchanged.
	            	mServerField.setText(data.getStringExtra("com.raldanix.isharing.EXTRA_SERVER_IP"));
	            }   
	            break;   
	    }   
	}
	
	/**
	 * Items carry no ids, so each one is recognised by comparing its title with the same string
	 * resource used in onPrepareOptionsMenu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String title = item.getTitle().toString();
		Resources r = getResources();
		
		if ( title.equals(r.getString(R.string.proxyname)) ) {	
			showDialog(DIALOG_PROXY_NAME);			
		} else if ( title.equals(r.getString(R.string.version)) ){
			showDialog(DIALOG_ABOUT_SETTING_ID);			
		} else if ( title.equals(r.getString(R.string.clean)) ) {
			showDialog(DIALOG_CLEAN_SETTING_ID);
		} 
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it is prepared, so the three items are never added twice.
		menu.clear();
		
		Resources r = getResources();
		
		//Setting 
		menu.add(r.getString(R.string.proxyname));
		menu.add(r.getString(R.string.version));
		menu.add(r.getString(R.string.clean));
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		final Context context = this;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		Resources r = getResources();
		
		// Activity caches a dialog after its first creation, so the proxy field is filled from
		// UserDefault only the first time it is shown. The OK button writes the Proxy value that
		// saveSuccessfulLogin strips from server names.
		if ( id == DIALOG_PROXY_NAME ) {
			final UserDefault ud  = UserDefault.sharedInstance();
			builder.setTitle( r.getString(R.string.proxyname) );
			final EditText input = new EditText(context);
			input.setText(ud.getString("Proxy"));
			builder.setView(input);
			builder.setPositiveButton(r.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					ud.putString("Proxy", input.getText().toString(), true);
				}
			});
			builder.setNegativeButton(r.getString(R.string.cancel), null);
			
			dialog = builder.create();	
		} else if ( id == DIALOG_ABOUT_SETTING_ID ) {
			builder.setTitle( r.getString(R.string.version) );
			// If the package lookup fails, versionName stays null and the message reads "null"
			// after the colon.
			String versionName = null;
			try {
				versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			String msg = r.getString(R.string.version) + " : " + versionName;
			
			builder.setMessage(msg);
			builder.setNegativeButton(r.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					/** Do Nothing */
				}
			});
	
			dialog = builder.create();
		} else if ( id == DIALOG_CLEAN_SETTING_ID ) {
			// No dialog is built for this id. The saved logins and password are wiped directly,
			// and the activity restarts so that onCreate reloads the now empty list.
			UserDefault userDefault = UserDefault.sharedInstance();
			
			for ( int i = 0 ; i < 5 ; i++ )
				userDefault.putString("Login" + i, "", true);
			userDefault.putString("Password", "", true);
			
			this.finish();
			Intent intent = new Intent(LoginActivity.this, LoginActivity.class);
			startActivity(intent);
		}
		
		return dialog;
	}
	
	@Override
	protected void onDestroy() {
		NetworkAccess access = NetworkAccess.sharedInstance();
		// A screen that finished before init never created it.
		if (access != null) {
			access.cancelAllAsync();
		}
		
		super.onDestroy();
	}
}
