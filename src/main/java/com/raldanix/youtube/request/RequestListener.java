/*
 * Receives a request back on the main thread when it finishes, or after each uploaded chunk.
 */
package com.raldanix.youtube.request;

public interface RequestListener
{
	public void onRequestResponse(BaseRequest request);
}
