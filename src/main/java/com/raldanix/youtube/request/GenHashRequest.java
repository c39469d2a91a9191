/*
 * Requests a hash from "/nas/gen/hash". On a 302 reply, it stores the redirect target's host as
 * the server that later requests use.
 */
package com.raldanix.youtube.request;

import com.raldanix.youtube.NetworkAccess;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

public class GenHashRequest extends XMLRequest
{
	public GenHashRequest(RequestListener listener)
	{
		super(listener);
		
		mURLString = "/nas/gen/hash";
		
		mClient.setRedirectHandler(new DefaultRedirectHandler()
		{
			@Override
			public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException
			{
				URI uri = super.getLocationURI(response, context);
				
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) // 302
				{
					String[] array = uri.toString().split("/");
					
					NetworkAccess.sharedInstance().setServer(array[2]);
				}
				
				return uri;
			}
		});
	}
}
