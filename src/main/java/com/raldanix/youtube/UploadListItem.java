/*
 * Holds one upload row: the file name, which also serves as its identity, a cached progress
 * percent, and a thumbnail decoded once on a background thread. Progress starts at -1 and is
 * looked up in UploadManager's saved records on first read, unless updateProgress set it first.
 * equals compares names only, which lets lists find rows with a new item built from just a name.
 */
package com.raldanix.youtube;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.File;

public class UploadListItem
{
	private String name;
	private long progress;
	private Bitmap thumbnail;
	private Handler mHandler;
	private Thread thread;
	public UploadListItem(String name)
	{
		this.name = name;
		this.thumbnail = null;
		this.thread = null;
		// -1 marks progress as not yet known; getProgress then asks the manager for a value.
		this.progress = -1;
	}

	public long getProgress()
	{
		if(progress == -1)
		{
			progress = UploadManager.sharedInstance().getProgress(name);
		}
		return progress;
	}
	
	public void setProgress(long progress)
	{
		this.progress = progress;
	}
	
	public boolean isUploading()
	{
		boolean ret = false;
		String currentUpload = UploadManager.sharedInstance().getCurrentUpload();
		if((currentUpload != null) && (currentUpload.equals(this.name))){
			ret = true;
		}
		return ret;
	}
	
	public Bitmap getThumbnail()
	{
		return thumbnail;
	}
	public String getName()
	{
		return name;
	}
	
	public void loadThumbnail(Handler handler)
	{
		// Only starts a decode when none is running and no bitmap is loaded yet.
		if((thumbnail == null) && (thread == null))
		{
			mHandler = handler;
			thread = new Thread(new Runnable()
			{
				public void run()
				{
					String path = UploadManager.sharedInstance().getUploadManagerDir() + File.separator + name;
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The image is decoded heavily subsampled, which keeps the thumbnail small in
					// memory.
					options.inSampleSize = 40;
					thumbnail = BitmapFactory.decodeFile(path, options);
					// The empty message makes the adapter refresh. Clearing thread afterwards
					// allows a later call to retry if decodeFile returned null.
					mHandler.sendEmptyMessage(0);
					mHandler = null;
					thread = null;
				}
			});
			thread.setPriority(Thread.NORM_PRIORITY - 1);
			thread.start();
		}
	}
	
	public boolean equals(Object o)
	{
		boolean ret = false;
		if(o instanceof UploadListItem)
		{
			UploadListItem item = (UploadListItem) o;
			ret = name.equals(item.getName());
		}
		return ret;
	}
}
