/*
 * Keeps YouTube login credentials in the shared UserDefault store, so every instance reads and
 * writes the same values.
 */
package com.raldanix.youtube.tools;

import com.raldanix.youtube.UserDefault;

public class YtbLoginData {
	
    private UserDefault ud;
    
	public YtbLoginData() {
        ud = UserDefault.sharedInstance();
	}
	public String getYtbusername(){
		return ud.getString("YtbUserName");
	}
	public String getYtbpassword(){
		return ud.getString("YtbPassowrd");
	}

	public void ytbLogin(String id, String ps ){
	    ud.putString("YtbUserName", id, true);
	    ud.putString("YtbPassowrd", ps, true);
	}
	public boolean checkYtbLogin(){
	    boolean ret = false;
		// Logged in means a non-empty stored password; the username is not checked.
		if( !ud.getString("YtbPassowrd").equals("") ){
			ret = true;
		}
		return ret;
	}

	public void ytbLogout(){
		// Clears only the password, so getYtbusername still returns the name after logout.
		ud.putString("YtbPassowrd", "", true);
	}
}
