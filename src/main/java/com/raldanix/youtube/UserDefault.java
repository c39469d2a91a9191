package com.raldanix.youtube;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Singleton over one private preferences file. sharedInstance() returns null until initUserDefault
 * has run, so callers check isInit() first.
 */
public class UserDefault {
	
	public static final String KEY_ADO_UPLOAD_PATH		= "AdoUploadPath";
	public static final String KEY_VDO_UPLOAD_PATH		= "VdoUploadPath";
	public static final String KEY_IMG_UPLOAD_PATH		= "ImgUploadPath";
	
	public static final String KEY_PROXY				= "Proxy";
	
	public static final String KEY_UPLOAD_PROGRESS		= "UploadProgress";
	
	public static final String KEY_IMG_COUNT			= "ImgCount";
		
	public static final String KEY_SLIDE_SHOW_DELAY		= "SlideShowDelay";
	
	public static final String KEY_LOGIN = "Login";
	public static final String KEY_PASSWORD="Password";
	public static final String KEY_FIRST_INSTALL = "FirstInstall";
	
	public static final String KEY_YTB_USERNAME="YtbUserName";
	
	public static final String KEY_YTB_PASSWORD="YtbPassowrd";
	
	// Host[:port] that takes YouTube's sign-in and uploads in place of Google's; empty for Google's.
	public static final String KEY_YTB_SERVER="YtbServer";

	private UserDefault()
	{
	}
	
	private static final String APP_PREFERENCE = "AppPref";

	private static UserDefault instance = null;
	
	private SharedPreferences	mPreferences;
	/**
	 * One pending editor is shared by all put and remove calls. Writes made with commit=false
	 * collect here and are saved only by the next call with commit=true.
	 */
	private SharedPreferences.Editor 	mEditor;
	
	static public UserDefault sharedInstance()
	{
		return instance;
	}
	
	static public boolean isInit()
	{
		if( instance == null )
			return false;
		else
			return true;
	}
	
	/**
	 * Replaces any existing instance. Uncommitted edits held by the old instance are dropped.
	 */
	static public void initUserDefault(Application context)
	{
		instance                 = new UserDefault();
		instance.mPreferences    = context.getSharedPreferences(APP_PREFERENCE, Context.MODE_PRIVATE);
		instance.mEditor         = null;
	}
	
	/**
	 * With commit=false the value is only staged, and getInt will not see it until a later call
	 * commits.
	 */
	public void putInt(String key, int value, boolean commit)
	{
		if( mEditor == null )
			mEditor = mPreferences.edit();
		
		mEditor.putInt(key, value);
		
		if( commit ) {
			mEditor.commit();
			// Cleared so the next write starts a fresh editor.
			mEditor = null;
		}
	}
	
	public void putString(String key, String value, boolean commit)
	{
		if( mEditor == null )
			mEditor = mPreferences.edit();
		
		mEditor.putString(key, value);
		
		if( commit ) {
			mEditor.commit();
			mEditor = null;
		}		
	}

	public void putBoolean(String key, boolean value, boolean commit){
		
		if( mEditor == null )
			mEditor = mPreferences.edit();
		
		mEditor.putBoolean(key, value);
		
		if( commit ) {
			mEditor.commit();
			mEditor = null;
		}		
	}
	
	public boolean getBoolean(String key){
		
		// A boolean key that was never written reads as true.
		return mPreferences.getBoolean(key, true);
	}
	
	public int getInt(String key)
	{
		int ret = 0;
		if((key.equals(KEY_SLIDE_SHOW_DELAY)))
		{
			// Default index 1, which getSlideShowDelay maps to 3 seconds.
			ret = mPreferences.getInt(key, 1);
		}
		else
		{
			ret = mPreferences.getInt(key, 0);
		}
		return ret;
	}
	
	public String getString(String key)
	{
		String ret;
		
		// The upload path and proxy keys have their own defaults. Any other missing key returns an
		// empty string.
		if         ( key.equals(KEY_IMG_UPLOAD_PATH  )) {
			ret = mPreferences.getString(key, "/dav/home/Photos/");
		} else if  ( key.equals(KEY_VDO_UPLOAD_PATH  )) {
			ret = mPreferences.getString(key, "/dav/home/Videos/");
		} else if  ( key.equals(KEY_ADO_UPLOAD_PATH  )) {
			ret = mPreferences.getString(key, "/dav/home/Music/");
		} else if  ( key.equals(KEY_PROXY            )) {
			ret = mPreferences.getString(key, "proxy.example");
		} else { 
			ret = mPreferences.getString(key, "");
		}
		return ret;
	}
	
	public void remove(String key, boolean commit)
	{
		if( mEditor == null )
			mEditor = mPreferences.edit();
		
		mEditor.remove(key);
		
		if( commit ) {
			mEditor.commit();
			mEditor = null;
		}		
	}

	// Maps the stored slide show setting index to a delay in seconds.
	public int getSlideShowDelay()
	{
		int delay = 0;
		// The stored value is an index, e.g. 2 gives 5 seconds. Index 1, and any value other than
		// 0, 2, 3 or 4, gives 3 seconds.
		switch(getInt(KEY_SLIDE_SHOW_DELAY))
		{
			case 0:
				delay = 2;
				break;
			case 2:
				delay = 5;
				break;
			case 3:
				delay = 10;
				break;
			case 4:
				delay = 20;
				break;
			default:
				delay = 3;
				break;
		}
		return delay;
	}
}
