/*
 * Asks the host stored under "Proxy" about a named device; createURL raises the static flag so
 * that BaseRequest.createURL passes this absolute URL through.
 */
package com.raldanix.youtube.request;

import com.raldanix.youtube.UserDefault;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CheckDeviceRequest extends XMLRequest
{
	public static boolean CheckDeviceRequestKey = false;
	public CheckDeviceRequest(RequestListener listener, String deviceName)
	{
		super(listener);
		String encodeDeviceName = "";
		try 
		{
			// URLEncoder writes spaces as "+", so "My Box" becomes "My%20Box"; if encoding fails,
			// the name stays empty.
			encodeDeviceName = URLEncoder.encode(deviceName, "UTF-8").replace("+", "%20");
		}
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}		
		mURLString = "http://" + UserDefault.sharedInstance().getString("Proxy") + "/gui/check_device?device_name="+ encodeDeviceName + "&cache=false";
	}

	@Override
	protected String createURL()
	{
		// Set just before BaseRequest reads it on this thread, so no other request takes it.
		CheckDeviceRequestKey=true;
		return super.createURL();
	}
}
