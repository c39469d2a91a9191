/*
 * Keeps a saved queue of remote paths to download and runs them one at a time. initDownloadManager
 * must run first: it builds the singleton, sets the download root on external storage and reloads
 * the queue from a serialized set in app-private storage, and until then sharedInstance returns
 * null. download adds a path, saves the set and calls run. run starts a DownloadRequest for the
 * first path the set's iterator gives, but only while no request is active and storage is mounted.
 * When that request reports back through onRequestResponse, its path is removed, the set is saved
 * and run is called again, so the queue drains in a chain.
 */
package com.raldanix.youtube;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.raldanix.youtube.request.BaseRequest;
import com.raldanix.youtube.request.DownloadRequest;
import com.raldanix.youtube.request.RequestListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class DownloadManager implements RequestListener
{
	private static final String DOWNLOAD_LIST = "DownloadList.dat";
	private static final String DOWNLOAD_ROOT = "MyiSharing";
	private Application application;
	/**
	 * Holds queued paths in their stored form. A HashSet has no order, so the next download is
	 * whichever path iteration yields first, and a repeated path is kept once.
	 */
	private HashSet<String> downloadSet;
	private static DownloadManager instance = null;
	private String downloadRoot;
	/**
	 * The one download in flight, or null when idle; run starts a new request only while this is
	 * null.
	 */
	private DownloadRequest request = null;
	
	private DownloadManager()
	{
	}
	
	public static DownloadManager sharedInstance()
	{
		return instance;
	}
	
	public static void initDownloadManager(Application application)
	{
		instance = new DownloadManager();
		instance.application = application;
		instance.downloadRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + DOWNLOAD_ROOT;
		try
		{
			FileInputStream fis = application.openFileInput(DOWNLOAD_LIST);
			ObjectInputStream ois = new ObjectInputStream(fis);
			// Any failure here, such as no file on first launch or content that does not read back
			// as the set, falls to the catch and starts with an empty queue.
			instance.downloadSet = (HashSet<String>)ois.readObject();
			ois.close();
			fis.close();
		}
		catch(Exception e)
		{
			instance.downloadSet = new HashSet<String>();
		}		
	}
	
	public String getDownloadRoot()
	{
		return downloadRoot;
	}
	
	public void run()
	{
		if (request == null)
		{
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == true)
			{
				try
				{
					// On an empty set next() throws NoSuchElementException, which is caught below
					// so the manager simply stays idle.
					String path = downloadSet.iterator().next();
					Log.i("DownloadManager", "run()_path : " + path);
					request = new DownloadRequest(path, this);
					request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				catch(NoSuchElementException e)
				{
				}
			}
		}
	}
	
	public void download(String path)
	{
		if (isInDownloadList(path) == false)
		{
			downloadSet.add(path);
			saveDownloadList();
			run();
		}
	}
	
	public int getDownloadProgress(String path)
	{
		// Progress is known only for the request in flight; a queued or unknown path reports 0.
		if ((request != null) && (path.equals(request.getPath()) == true))
		{
			return request.getDownloadProgress();
		}
		else
		{
			return 0;
		}
	}
	
	public boolean isInDownloadList(String path)
	{
		for(String name: downloadSet)
		{
			String decodedPath;
			try 
			{
				// Stored names are URL-decoded before being compared with the given path, so a
				// stored "a%20b.mp4" matches "a b.mp4". A decoding failure stops the scan, and the
				// method returns false.
				decodedPath = URLDecoder.decode(name, "UTF-8");
			}
			catch(Exception e)
			{
				break;
			}
			if (decodedPath.equals(path) == true)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Unlike isInDownloadList, this compares the stored names exactly, without decoding. When the
	 * running download is cancelled, the next queued one starts.
	 */
	public void cancelDownload(String path)
	{
		Iterator<String> iter = downloadSet.iterator();  
		while (iter.hasNext()) 
		{  
			String name = (iter.next());
			if (name.equals(path) == true) 
			{  
				iter.remove();
				saveDownloadList();
				if ((request != null) && (request.getPath().equals(path) == true))
				{
					request.abort();
					request = null;
					run();
				}
			}  
		} 		
	}
	
	public void cancelAll()
	{
		downloadSet.clear();
		saveDownloadList();
		
		if (request != null)
		{
			// Joins the root and the running request's stored path to find its local file, which
			// is deleted before the request is aborted.
			String path = downloadRoot + request.getPath();
			
			File file = new File(path);
			file.delete();
			
			request.abort();
			request = null;
		}
	}
	
	private void saveDownloadList()
	{
		// The old file is deleted and the whole set is written again. On an I/O failure only a
		// stack trace is printed, and the in-memory set stays as it is until the next save.
		application.deleteFile(DOWNLOAD_LIST);
		
		try
		{
			FileOutputStream fos = application.openFileOutput(DOWNLOAD_LIST, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(downloadSet);
			oos.flush();
			oos.close();
			fos.flush();
			fos.close();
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
	
	@Override
	public void onRequestResponse(BaseRequest request)
	{
		// Accepts only the current request, so a response from a request that was already aborted
		// and replaced is ignored.
		if (request == this.request)
		{
			downloadSet.remove(this.request.getPath());
			saveDownloadList();
			this.request = null;
			run();
		}
	}
}
