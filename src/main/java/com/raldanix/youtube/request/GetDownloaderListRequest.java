/*
 * Fixed query path sent as a GET; the result is the raw body stream.
 */
package com.raldanix.youtube.request;

public class GetDownloaderListRequest extends BaseRequest
{
	public GetDownloaderListRequest(RequestListener listener)
	{
		super(listener);
		mURLString = "/submit?q=vd+";
	}
}
