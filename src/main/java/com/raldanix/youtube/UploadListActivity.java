/*
 * Lists the files waiting in the upload directory, one row per file, and lets the user delete an
 * entry or, for jpg files, save it to the gallery. While the screen exists it is registered with
 * UploadManager through setList, so the manager can push progress and completion into
 * updateProgress and uploadComplete; onDestroy unregisters it. Rows are matched by file name
 * through UploadListItem.equals. If the shared preferences were never initialised, it hands off to
 * the splash screen instead of building the list.
 */
package com.raldanix.youtube;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class UploadListActivity extends ListActivity 
{
	private ArrayList<UploadListItem> list;
	private int selectedPos = -1;
	/**
	 * The manager aborts the request if it is the current one, asks the server to delete the file,
	 * and removes the local file and its progress record. If nothing is uploading afterwards,
	 * run() starts the first file still in the directory.
	 */
	private void cancelUpload(String name)
	{
		UploadManager uploadManager = UploadManager.sharedInstance();
		uploadManager.cancelUpload(name);
		if(uploadManager.getCurrentUpload() == null){
			uploadManager.run();
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.titlelist);
    	UserDefault.sharedInstance();
		// When the process was started without passing through the splash screen, the singletons
		// are not set up, so the splash screen is opened to do that and this screen finishes.
		if(!UserDefault.isInit())
		{
			Intent intent = new Intent(this, SplashScreenActivity.class);
			this.startActivity(intent);
			this.finish();
		}
		else
		{
	    	ActionBar bar = this.getActionBar();
	    	bar.setTitle(R.string.uploadmanager);
	    	bar.setDisplayShowTitleEnabled(true);
	    	bar.setDisplayHomeAsUpEnabled(true);
	    	bar.setDisplayShowHomeEnabled(true);
			File uploadDir = new File(UploadManager.sharedInstance().getUploadManagerDir());
			File[] uploadFiles = uploadDir.listFiles();
			// The list and adapter are created only when the directory has files, so both may stay
			// null; updateProgress and uploadComplete check for that.
			if(uploadFiles.length > 0){
				list = new ArrayList<UploadListItem>(uploadFiles.length);
				for(int i = 0; i < uploadFiles.length; i++)
				{
					list.add(new UploadListItem(uploadFiles[i].getName()));
				}
				UploadListArrayAdapter adapter = new UploadListArrayAdapter(this, R.layout.uploadlistitem, list);
				setListAdapter(adapter);
			}
			// Registered only after the rows are built, so progress callbacks can find matching
			// items.
			UploadManager.sharedInstance().setList(this);
		}
    }
    
    @Override 
    protected void onListItemClick (ListView l, View v, int position, long id)
    {
    	super.onListItemClick(l, v, position, id);
    	AlertDialog dialog = new AlertDialog.Builder(this).create();
    	Resources resources = UploadListActivity.this.getResources();
    	// Stored in a field because the dialog buttons run later; each action resets it to -1.
    	this.selectedPos = position;
    	dialog.setMessage(resources.getString(R.string.options));
    	dialog.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.delete), new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int which)
    		{
				// The row is removed first, and then cancelUpload clears the request, the remote
				// copy and the local file.
				UploadListItem item = list.remove(selectedPos);
				cancelUpload(item.getName());
				UploadListArrayAdapter adapter = (UploadListArrayAdapter) getListAdapter();
				adapter.notifyDataSetChanged();
				selectedPos = -1;
    		}
    	});
    	// The check is case-sensitive: "a.jpg" gets the save button but "a.JPG" does not.
    	if(list.get(position).getName().endsWith("jpg")){
		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, resources.getString(R.string.savetogallery), new DialogInterface.OnClickListener() 
    		{
        		public void onClick(DialogInterface dialog, int which)
        		{
    					UploadListItem item = list.get(selectedPos);
        				try {
							File file = new File(UploadManager.sharedInstance().getUploadManagerDir(), item.getName());
							// The image is copied into the media store before the upload is
							// cancelled and the local file deleted. If the file is missing, the
							// exception is caught and the row stays in the list.
							MediaStore.Images.Media.insertImage(getContentResolver(), file.getPath(), file.getName(), null);
							cancelUpload(item.getName());
							list.remove(selectedPos);
							UploadListArrayAdapter adapter = (UploadListArrayAdapter) getListAdapter();
							adapter.notifyDataSetChanged();
							selectedPos = -1;
        				} catch (FileNotFoundException e) {
								e.printStackTrace();
						}
        		}
        	});
    	}
    	dialog.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getString(R.string.cancel), new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int which)
    		{}
    	});
    	dialog.show();
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
		// Cleared so the manager stops calling into a destroyed activity.
		UploadManager.sharedInstance().setList(null);
    }
    
    public void updateProgress(String name, long progress)
    {
		// Items compare by name only, so a new item with the same name locates the existing row.
		// A file with no row, such as one queued after the screen opened, is skipped.
		int index = (list == null) ? -1 : list.indexOf(new UploadListItem(name));
		if(index >= 0){
			UploadListItem item = list.get(index);
			item.setProgress(progress);
			UploadListArrayAdapter adapter = (UploadListArrayAdapter) getListAdapter();
			adapter.notifyDataSetChanged();
		}
    }
    
    public void uploadComplete(String path)
    {
    	String name;
    	// Takes the last path segment and URL-decodes it so that it matches a row's plain file
    	// name; for example a final segment "my%20clip.mp4" becomes "my clip.mp4".
    	String[] components = path.split("/");
    	name = components[components.length - 1];
    	name = URLDecoder.decode(name);
    	
    	Log.i("TAG~~!!!UploadListActivity", "uploadComplete~~!!!");
		if(this.list != null){
			this.list.remove(new UploadListItem(name));
		}
		
		UploadListArrayAdapter adapter = (UploadListArrayAdapter) this.getListAdapter();
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
    }
    
    @Override
    public void onAttachedToWindow()
    {
    	// The window type is set before super so it applies when the window attaches; onKeyDown
    	// below handles KEYCODE_HOME.
    	this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
    	super.onAttachedToWindow();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_HOME:
			// Returns the Home key code as the result so the caller can tell how this screen
			// ended; the event still goes on to super.
			UploadListActivity.this.setResult(KeyEvent.KEYCODE_HOME);
			UploadListActivity.this.finish();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		String title = item.getTitle().toString();
		// The item is matched by its title text against the action bar title, so the up arrow
		// behaves like the back button.
		if(title.equals(this.getResources().getString(R.string.uploadmanager)))
		{
			this.onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}
}
