/*
 * Requests a hash from an absolute URL built from the LAN IP, the UPnP address, or email and ip
 * joined by a dot. createURL raises both static flags so BaseRequest uses the URL unchanged and
 * applies login timeouts.
 */
package com.raldanix.youtube.request;

import com.raldanix.youtube.NetworkAccess;

public class GenHashResult2 extends XMLRequest
{
	NetworkAccess na = NetworkAccess.sharedInstance();
	public static boolean GenHashResult2Key = false;
	public static boolean GenHashResult2LoginKey = false;
	public GenHashResult2(RequestListener listener,String email, String ip)
	{
		super(listener);
		if(na.getUselanIPKey())
		{
			mURLString = "http://" + na.getLanIP()+ "/nas/gen/hash";	
		}
		else if(na.getUseUpnpKey() && na.getUselanIPKey()==false)
		{			
			mURLString = "http://" + na.getUpnp() + "/nas/gen/hash";
		}
		else
		{
			mURLString = "http://" + email+"."+ip + "/nas/gen/hash";
		}
	}

	@Override
	protected String createURL()
	{
		// Set just before BaseRequest reads them on this thread, so no other request takes them.
		GenHashResult2Key = true;
		GenHashResult2LoginKey = true;
		return super.createURL();
	}
}
