/*
 * Downloads an image with the user's login in the query and decodes it on the background thread,
 * so getResult gives the listener a Bitmap, or null when there was no body or decoding failed.
 */
package com.raldanix.youtube.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.raldanix.youtube.NetworkAccess;

public class DownloadBitmapRequest extends BaseRequest
{
	private Bitmap mBitmap = null;
	
	public DownloadBitmapRequest(String url, RequestListener listener)
	{
		super(listener);
		
		mURLString = url + "?login=" + NetworkAccess.sharedInstance().getUser() + "&download=true";
	}
	
	@Override
	protected Void doInBackground(Void... params)
	{
		super.doInBackground(params);
		
		if (mData != null)
		{
			mBitmap = BitmapFactory.decodeStream(mData);
		}
		
		return null;
	}
	
	@Override
	public Object getResult()
	{
		return mBitmap;
	}
}
