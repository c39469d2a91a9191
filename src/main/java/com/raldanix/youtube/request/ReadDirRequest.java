/*
 * Lists a remote directory with a WebDAV PROPFIND that asks for all properties, and treats only
 * 207 Multi-Status as success; XMLRequest parses the reply for the listener.
 */
package com.raldanix.youtube.request;

import com.raldanix.youtube.NetworkAccess;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;

public class ReadDirRequest extends XMLRequest
{
	public ReadDirRequest(RequestListener listener, String path)
	{
		super(listener);
		mURLString = path;
	}
	
	public String getPath()
	{
		return mURLString;
	}
	
	@Override
	protected void createConnection()
	{
		try
		{
			HttpPropfind request = new HttpPropfind();
			request.setURI(new URI(createURL()));
			request.setHeader("Session", NetworkAccess.sharedInstance().getHash());
			// Depth 1 covers the directory and its direct children, not deeper levels.
			request.setHeader("Depth", "1");
			
			StringEntity stringEntity = new StringEntity("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
														"<D:propfind xmlns:D=\"DAV:\">\n" +									
														"<D:allprop/>\n" +									
														"</D:propfind>\n");
			stringEntity.setContentType("text/xml; charset=UTF-8");
			
			request.setEntity(stringEntity);
			
			BasicHttpParams params = new BasicHttpParams();
		    // With Expect: 100-continue off, the body is sent at once instead of waiting for an
		    // interim reply.
		    HttpProtocolParams.setUseExpectContinue(params, false);
			request.setParams(params);
			
			// startRealRequest executes mRequest, so without this assignment the PROPFIND is never
			// sent.
			mRequest = request; // important!
		} 
		catch (URISyntaxException e)
		{
			e.printStackTrace();
		} 
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		catch(NullPointerException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected boolean isStatusOK(int statusCode)
	{
		boolean ret = false;
		
		if (statusCode == HttpStatus.SC_MULTI_STATUS) // WebDAV: 207 Multi-Status
		{
			ret = true;
		}
		
		return ret;
	}
}
