/*
 * Request type that sends PROPFIND with a body; ReadDirRequest uses it for directory listings.
 */
package com.raldanix.youtube.request;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * Custom PROPFIND method
 */
public class HttpPropfind extends HttpEntityEnclosingRequestBase
{
	public String getMethod()
	{
		return "PROPFIND";
	}
}
