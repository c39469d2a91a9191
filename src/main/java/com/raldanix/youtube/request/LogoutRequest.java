/*
 * Logs out by sending the session hash as a query parameter to "/nas/logout".
 */
package com.raldanix.youtube.request;

import com.raldanix.youtube.NetworkAccess;

public class LogoutRequest extends XMLRequest
{
	public LogoutRequest(RequestListener listener)
	{
		super(listener);
		
		mURLString = "/nas/logout?hash=" + NetworkAccess.sharedInstance().getHash();
	}
}
