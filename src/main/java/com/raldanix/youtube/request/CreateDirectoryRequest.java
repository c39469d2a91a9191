/*
 * Creates a remote directory with a WebDAV MKCOL request carrying the session hash, and counts
 * only 201 Created as success.
 */
package com.raldanix.youtube.request;

import com.raldanix.youtube.NetworkAccess;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;

public class CreateDirectoryRequest extends XMLRequest
{
	public CreateDirectoryRequest(String url, RequestListener listener)
	{
		super(listener);
		mURLString = url;
	}
	
	@Override
	protected void createConnection()
	{
		try
		{
			// An anonymous subclass supplies the MKCOL method name; on a bad URI, mRequest is not
			// assigned.
			HttpRequestBase request = new HttpRequestBase(){

				@Override
				public String getMethod()
				{
					return "MKCOL";
				}
				
			};
			request.setURI(new URI(createURL()));
			request.setHeader("Session", NetworkAccess.sharedInstance().getHash());
			mRequest = request;
		} 
		catch (URISyntaxException e) 
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected boolean isStatusOK(int statusCode)
	{	
		boolean ret = false;
		
		if (statusCode == HttpStatus.SC_CREATED) // 201 = Created
		{
			ret = true;
		}
		
		return ret;
	}
}
