/*
 * Runs one upload at a time from a queue made of the files in an app-private directory. Progress
 * is stored in UserDefault under "UploadProgress" as ";"-separated records "name,sent,total,path".
 * startUpload reads these records to resume, and cancelUpload uses them to find the remote path to
 * delete. onRequestResponse is the request callback: while the upload is running it rewrites the
 * file's record and reports a percent to the registered list screen. On failure or completion it
 * reports to the list, removes the local file and record (on success only), and starts the next
 * file. initUploadManager must run before sharedInstance returns anything.
 */
package com.raldanix.youtube;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.raldanix.youtube.request.BaseRequest;
import com.raldanix.youtube.request.DeleteRequest;
import com.raldanix.youtube.request.RequestListener;
import com.raldanix.youtube.request.UploadRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class UploadManager implements RequestListener
{
	public static final String ACTION_UPLOAD_PROGRESS_CHANGE = "com.raldanix.isharing.UploadProgressChange";
	public static final String KEY_UPLOAD_NAME               = "UploadName";
	public static final String KEY_UPLOAD_PROGRESS           = "UploadProgress";
	public static final String ACTION_UPLOAD_COMPLETE        = "com.raldanix.isharing.UploadComplete";
	public static final String KEY_UPLOAD_COMPLETE_PATH      = "UploadCompletePath";
	private static final String UPLOAD_PROGRESS_SEPARATOR    = ";";
	private static final String UPLOAD_PATH_DIR              = "UploadManager";
	private static UploadManager instance                    = null;
	/**
	 * Null means no upload is active; onRequestResponse compares against this field to drop stale
	 * callbacks.
	 */
	private UploadRequest         request;
	private String                uploadManagerDir;
	/**
	 * Set only while the upload list screen exists, so every use checks it for null first.
	 */
	private UploadListActivity    list;
	private UploadManager()
	{
	}

	public static UploadManager sharedInstance()
	{
		return instance;
	}

	public static void initUploadManager(Application application)
	{
		instance = new UploadManager();
		// getDir creates the directory if it doesn't exist; MODE_PRIVATE keeps it private to the app.
		instance.uploadManagerDir = application.getDir(UPLOAD_PATH_DIR, Context.MODE_PRIVATE).getAbsolutePath();
		instance.list = null;
	}

	public String getUploadManagerDir()
	{
		return uploadManagerDir;
	}

	private void writeProgress(ArrayList<String> array)
	{
		// Joins the records with ";"; for example ["a,10,100,p", "b,0,50,q"] becomes
		// "a,10,100,p;b,0,50,q". An empty list stores an empty string, which readers treat as
		// having no records.
		String progress = "";
		if(array.size() == 0)
		{
			progress = "";
		}
		else
		{
			progress = array.get(0);
			for(int i = 1; i < array.size(); i++)
			{
				progress += (UPLOAD_PROGRESS_SEPARATOR + array.get(i));
			}
		}
		UserDefault.sharedInstance().putString(KEY_UPLOAD_PROGRESS, progress, true);
	}

	private String createProgress()
	{
		// name,progress,length, path
		return request.getName() + "," + request.getProgress() + "," + request.getTotalLength() + "," + request.getPath();
	}

	public void stopCurrentUpload()
	{
		if(request != null)
		{
			Log.i("UploadManager", "stopCurrentUpload");
			request.abort();
			// Once this is null, late responses from the aborted request fail the identity check
			// in onRequestResponse and are ignored.
			request = null;
		}
	}

	public void startUpload(String name)
	{
		String path = uploadManagerDir + File.separator + name;
		String subName = name.toUpperCase();
		File file = new File(path);
		String uploadPath = null;
		// Chooses the target folder by type. Images match only a lowercase "jpg" and audio only a
		// lowercase "3gpp", while video matches case-insensitively. Any other file is deleted and
		// not uploaded; for example "pic.png" is removed.
		if(name.endsWith("jpg"))
		{
			uploadPath = UserDefault.sharedInstance().getString("ImgUploadPath");
		}
		else if(subName.endsWith("3GP") || subName.endsWith("MP4") || subName.endsWith("AVI") || subName.endsWith("MOV") || subName.endsWith("MPG") || subName.endsWith("MPEG"))
		{
			uploadPath = UserDefault.sharedInstance().getString("VdoUploadPath");
		}
		else if(name.endsWith("3gpp"))
		{
			uploadPath = UserDefault.sharedInstance().getString("AdoUploadPath");
		}
		else
		{
			file.delete();
			path = null;
		}
		
		if(path != null)
		{
			
			stopCurrentUpload();
			try
			{
				// The name is URL-encoded and "+" is replaced with "%20", so "my clip.mp4" becomes
				// "my%20clip.mp4".
				request = new UploadRequest(file, uploadPath + URLEncoder.encode(name, "UTF-8").replace("+", "%20"), name, this);
				String uploadProgress = UserDefault.sharedInstance().getString(KEY_UPLOAD_PROGRESS);
				ArrayList<String> array = new ArrayList<String>();
				if(!uploadProgress.equals(""))
				{
					String[] components;
					boolean found = false;
					String[] items = uploadProgress.split(UPLOAD_PROGRESS_SEPARATOR);
					for(int i = 0; i < items.length; i++)
					{
						array.add(items[i]);
						// If a record exists, the request resumes from its saved byte count; that
						// record is kept as is, and a new record is appended only when none is
						// found.
						if(items[i].startsWith(name + ","))
						{
							components = items[i].split(",");
							request.setProgress(Long.parseLong(components[1]));
							found = true;
						}
					}
					if(!found)
					{
						array.add(createProgress());
					}
				}
				else
				{
					array.add(createProgress());
				}
				writeProgress(array);
				request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			catch(UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only starts work when idle, taking the first name from the directory listing.
	 */
	public void run()
	{
		if(request == null)
		{
			File dir = new File(uploadManagerDir);
			String[] files = dir.list();
			if(files != null && files.length > 0)
			{
				startUpload(files[0]);
			}
		}
	}

	private void removeLocalCopy(String name)
	{
		File file = new File(uploadManagerDir, name);
		file.delete();
		UserDefault ud = UserDefault.sharedInstance();
		String uploadProgress = ud.getString(KEY_UPLOAD_PROGRESS);
		if(!uploadProgress.equals(""))
		{
			String[] items = uploadProgress.split(UPLOAD_PROGRESS_SEPARATOR);
			ArrayList<String> array = new ArrayList<String>();
			for(int i = 0; i < items.length; i++)
			{
				if(!items[i].startsWith(name + ","))
				{
					array.add(items[i]);
				}
			}
			writeProgress(array);
		}
	}

	public void cancelUpload(String name)
	{
		if((request != null) && name.equals(request.getName()))
		{
			request.abort();
			request = null;
		}
		
		UserDefault ud = UserDefault.sharedInstance();
		String uploadProgress = ud.getString(KEY_UPLOAD_PROGRESS);
		if(!uploadProgress.equals(""))
		{
			String[] array = uploadProgress.split(UPLOAD_PROGRESS_SEPARATOR);
			for(int i = 0; i < array.length; i++)
			{
				String progress = array[i];
				if(progress.startsWith(name + ","))
				{
					String components[] = progress.split(",");
					// The remote path is the record's fourth field; the record must be read here,
					// before removeLocalCopy deletes it.
					DeleteRequest dRequest = new DeleteRequest(components[3], null);
					dRequest.execute();
					break;
				}
			}
		}
		removeLocalCopy(name);
	}

	public void onRequestResponse(BaseRequest baseRequest){
		// Answers from a request that is no longer current, finished or replaced, are ignored.
		if(baseRequest != request)
		{
			return;
		}
		String name = request.getName();
		// The upload counts as finished once the status is not OK or all bytes are sent. After a
		// failure the local file and its record remain, so a later start can resume from the saved
		// count.
		if(!request.isStatusOK() || request.getProgress() >= request.getTotalLength())
		{
			if(request.isStatusOK())
			{
				removeLocalCopy(name);
			}

			if(this.list != null)
			{
				this.list.uploadComplete(request.getPath());
			}
			// Cleared before choosing the next file, so the stopCurrentUpload inside startUpload
			// has nothing to abort.
			request = null;

			// Picks the file after the finished name in the listing, or the first file if that
			// name is gone. For [a,b,c] with b failed and still present, c starts; if b succeeded
			// and was deleted, the listing is [a,c] and a starts; if a failed file was last,
			// nothing starts.
			String[] files = new File(uploadManagerDir).list();
			int i = 0;
			for(; i < files.length; i++)
			{
				if(files[i].equals(name))
				{
					break;
				}
			}

			if(i < files.length)
			{
				i++;
				if(i < files.length)
				{
					startUpload(files[i]);
				}
			}
			else
			{
				if(files.length != 0)
				{
					startUpload(files[0]);
				}
			}
		}
		else
		{
			UserDefault ud = UserDefault.sharedInstance();
			String uploadProgress = ud.getString(KEY_UPLOAD_PROGRESS);
			ArrayList<String> array = new ArrayList<String>();
			if(!uploadProgress.equals(""))
			{
				boolean found = false;
				String[] items = uploadProgress.split(UPLOAD_PROGRESS_SEPARATOR);
				for(int i = 0; i < items.length; i++)
				{
					if(items[i].startsWith(name + ","))
					{
						items[i] = createProgress();
						found = true;
					}
					array.add(items[i]);
				}
				if(!found)
				{
					array.add(createProgress());
				}
			}
			else
			{
				array.add(createProgress());
			}
			writeProgress(array);
			if(this.list != null)
			{
				// The percent is computed with integer arithmetic, so 250 bytes sent of 1000
				// reports 25.
				this.list.updateProgress(name, request.getProgress() * 100L / request.getTotalLength());
			}
		}
	}
	
	public int getProgress(String name){
		Log.i("UploadManager", "getProgress_name = " + name);
		int ret = 0;
		String uploadProgress = UserDefault.sharedInstance().getString("UploadProgress");
		if(!uploadProgress.equals(""))
		{
			String[] items = uploadProgress.split(";");
			for(int i = 0; i < items.length; i++){
				if(items[i].startsWith(name + ",")){
					String[] s = items[i].split(",");
					// The float percent is truncated, so 1 sent of 3 returns 33; a name with no
					// record returns 0.
					ret = (int)(100 * Float.parseFloat(s[1]) / Float.parseFloat(s[2]));
					break;
				}
			}
		}
		return ret;
	}
	
	public String getCurrentUpload(){
		String ret = null;
		if(request != null)
		{
			ret = request.getName();
		}
		return ret;
	}
	
	public void setList(UploadListActivity list){
		this.list = list;
	}
	
	public boolean checkRequestIsNull(){
		return request == null;
	}
}
