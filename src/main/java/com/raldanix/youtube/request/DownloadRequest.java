/*
 * Downloads a file to the download root at the URL-decoded request path. The background thread
 * copies the body in 1024-byte blocks and stops once abort has cleared the listener. It deletes
 * the file if the listener was cleared or the copy did not reach end of stream.
 * getDownloadProgress can be polled meanwhile.
 */
package com.raldanix.youtube.request;

import com.raldanix.youtube.DownloadManager;
import com.raldanix.youtube.NetworkAccess;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;

public class DownloadRequest extends BaseRequest
{
	private String path;
	
	public DownloadRequest(String url, RequestListener listener)
	{
		super(listener);
		path = url;
		mURLString = url + "?login=" + NetworkAccess.sharedInstance().getUser() + "&download=true";
	}
	
	@Override
	protected Void doInBackground(Void... params)
	{
		super.doInBackground(params);

		if (mData != null)
		{
			try
			{
				byte[] buf = new byte[1024];
				// Decoding turns escapes such as "%20" into real characters; a ".." segment throws
				// into the IOException handler below, and nothing is written.
				String decodedPath = URLDecoder.decode(path, "UTF-8");
				if (hasParentSegment(decodedPath))
				{
					throw new IOException("Invalid download path: " + decodedPath);
				}
				String unicodePath = DownloadManager.sharedInstance().getDownloadRoot() + decodedPath;
				File dir = new File(unicodePath.substring(0, unicodePath.lastIndexOf(File.separatorChar)));
				if (!dir.exists())
				{
					dir.mkdirs();
				}
				FileOutputStream fos = new FileOutputStream(unicodePath);
				
				int length = 0;
				
				try
				{
					length = mData.read(buf);
					
					while (length != -1)
					{		
						if ( mListener == null )
						{
							break;
						}
						
						fos.write(buf, 0, length);
						
						length = mData.read(buf);
					}
					
					fos.flush();
				}
				finally
				{
					fos.close();
					
					// An abort or a failed read or write leaves no partial file.
					if ( mListener == null || length != -1 )
					{
						File f = new File(unicodePath);
						f.delete();
					}
				}
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/**
	 * Splits on both kinds of slash: "/a/../b" gives "", "a", "..", "b" and returns true, while
	 * "a..b" is one segment and passes.
	 */
	private static boolean hasParentSegment(String p)
	{
		for (String segment : p.split("[/\\\\]"))
		{
			if (segment.equals(".."))
			{
				return true;
			}
		}
		return false;
	}
	
	public String getPath()
	{
		return path;
	}
	
	/**
	 * File size on disk over contentSize, so 512 of 2048 bytes gives 25; an unknown or zero
	 * length, or any error, gives 0.
	 */
	public int getDownloadProgress()
	{
		int value = 0;
		
		try
		{
			String unicodePath = DownloadManager.sharedInstance().getDownloadRoot() + URLDecoder.decode(path, "UTF-8");
			File outputFile = new File(unicodePath);
		    long fileLen = outputFile.length();
		    value = contentSize > 0 ? (int) (fileLen * 100 / contentSize) : 0;
		}
		catch (Exception e)
		{
			
		}
		
		return value;
	}
}
