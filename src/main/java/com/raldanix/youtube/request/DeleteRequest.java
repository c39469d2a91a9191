/*
 * Sends an HTTP DELETE for the given path with the session hash in a Session header; success means
 * 200.
 */
package com.raldanix.youtube.request;

import com.raldanix.youtube.NetworkAccess;

import org.apache.http.client.methods.HttpDelete;

public class DeleteRequest extends BaseRequest
{
	public DeleteRequest(String path, RequestListener listener)
	{
		super(listener);
		mURLString = path;
	}
	
	@Override
	protected void createConnection()
	{
		mRequest = new HttpDelete(createURL());
		mRequest.setHeader("Session", NetworkAccess.sharedInstance().getHash());
	}
}
