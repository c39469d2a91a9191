/*
 * Uploads a file in chunks of up to 1 MB, one POST per chunk with a Content-Range header and the
 * session hash. doInBackground loops over XMLRequest.doInBackground, which reaches
 * createConnection to read the next chunk from the open stream. Each XML reply must pass
 * NetworkAccess.isResponseOK, or the loop stops with statusOK false. onProgressUpdate reports
 * every accepted chunk to the listener.
 */
package com.raldanix.youtube.request;

import com.raldanix.youtube.NetworkAccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.w3c.dom.Node;

public class UploadRequest extends XMLRequest
{
	private String path;
	private String name;
	private long   progress;
	private long   totalLength;
	private	byte[] buf;
	private InputStream	inputStream;
	
	private static final int BUFFER_LENGTH = 1024 * 1024;
	
	/**
	 * Set by abort and checked between chunks; the base abort cuts the chunk in flight.
	 */
	private boolean isAborted;
	
	public UploadRequest(File file, String path, String name, RequestListener listener)
	{
		super(listener);

		try
		{
			this.inputStream = new FileInputStream(file);
			this.path = path;
			this.name = name;
			this.progress = 0;
			this.isAborted = false;
			
			mURLString = path + "?streaming=false";
			
			buf = new byte[BUFFER_LENGTH];
			
			totalLength = file.length();
		}
		catch (Exception e)
		{
			this.inputStream = null;
			e.printStackTrace();
		}
	}
	
	@Override
	protected void createConnection()
	{
		if (inputStream != null)
		{
			try
			{
				int nByte = inputStream.read(buf, 0, BUFFER_LENGTH);
				
				byte[] bytes;
				
				// A short read is the final chunk, so it is copied into an array of exact size. A
				// full read sends buf itself, which can be reused because each chunk is sent
				// before the next read.
				if (nByte < BUFFER_LENGTH) // last buffer
				{
					bytes = new byte[nByte];
					
					for (int i = 0; i < nByte; i++)
					{
						bytes[i] = buf[i];
					}
				}
				else
				{
					bytes = buf;
				}
				
				HttpPost request = new HttpPost(createURL());
				
				request.setHeader("Session", NetworkAccess.sharedInstance().getHash());
				// For a 2621440-byte file, the ranges are 0-1048575, 1048576-2097151 and
				// 2097152-2621439, each out of 2621440.
				request.setHeader("Content-Range", "bytes " + progress + "-" + (progress + nByte - 1) + "/" + totalLength);
				request.setHeader("Content-Type", "application/octet-stream");
				
				request.setEntity(new ByteArrayEntity(bytes));
				
				BasicHttpParams params = new BasicHttpParams();
			    HttpProtocolParams.setUseExpectContinue(params, false);
				request.setParams(params);
				
				mRequest = request;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getPath()
	{
		return path;
	}
	
	public long getTotalLength()
	{
		return totalLength;
	}
	
	/**
	 * Sets the resume point: the range start moves, and that many unread bytes of the stream are
	 * skipped, so a second call skips further.
	 */
	public void setProgress(long progress)
	{
		this.progress = progress;

		try
		{
			if (inputStream != null)
			{
				inputStream.skip(progress);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public long getProgress()
	{
		return progress;
	}
	
	@Override
	protected Void doInBackground(Void... params)
	{
		Void result = null;
		
		while ((progress < totalLength) && !isAborted)
		{
			result = super.doInBackground(params);
			
			if (NetworkAccess.isResponseOK((Node) getResult(), "tmp"))
			{
				statusOK = true;
				// progress grows by a whole buffer even for the short last chunk, so a
				// 2621440-byte file finishes at 3145728.
				progress += BUFFER_LENGTH;
				publishProgress();
			}
			else
			{
				statusOK = false;
				break;
			}
		}
		
		try
		{
			if (inputStream != null)
			{
				inputStream.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	@Override
	protected void onProgressUpdate(Void... values)
	{
		if (mListener != null)
		{
			// Decided before the call: the upload thread may finish the last chunk while the
			// listener runs, and that last answer must still reach it.
			RequestListener listener = mListener;
			
			if (progress >= totalLength)
			{
				// With the listener dropped after the last chunk, onPostExecute does not notify it
				// a second time.
				mListener = null;
			}
			
			listener.onRequestResponse(this);
		}
	}
	
	@Override
	public void abort()
	{
		isAborted = true;
		
		super.abort();
	}
}
