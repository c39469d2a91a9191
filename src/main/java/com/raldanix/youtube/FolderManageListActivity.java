/*
 * Lets the user browse server folders below "/dav/", create folders, and save the current folder
 * path under the preference key passed as the "type" extra. Navigation keeps two things in step:
 * the URL-encoded path mPath and a stack of FolderData (title plus adapter), one entry per level.
 * Entering a folder appends a path segment and pushes an entry; going back pops it and trims the
 * path. Listings come from ReadDirRequest through onRequestResponse, which builds a sorted
 * FolderArrayAdapter and stores it in the top entry. A visible progress bar marks a request in
 * flight and blocks new requests and backing out.
 */
package com.raldanix.youtube;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raldanix.youtube.request.BaseRequest;
import com.raldanix.youtube.request.CreateDirectoryRequest;
import com.raldanix.youtube.request.ReadDirRequest;
import com.raldanix.youtube.request.RequestListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Stack;

import org.w3c.dom.Node;

public class FolderManageListActivity extends ListActivity implements RequestListener{

	private TextView tv;
	private ProgressBar pb;
	private Button back;
	
	private String mType;
	private String mPath;
	
	/**
	 * The bottom entry is the root level and the top entry is the level on screen, so a size above
	 * one means a subfolder is shown.
	 */
	private Stack<FolderData> mFolderDataStack;
	
	private EditText et;

	public void startRequest(View v)
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		
		// Skipped when offline or while a request is running; the visible progress bar doubles as
		// the busy flag. The list is cleared either way, as the new level has no adapter yet.
		this.setListAdapter(null);
		if (ni != null && pb.getVisibility() != ProgressBar.VISIBLE) 
		{
			
			ReadDirRequest rdr = new ReadDirRequest(this, mPath);
			pb.setVisibility(ProgressBar.VISIBLE);
			rdr.execute();
		}
	}
	
	/**
	 * Two pops reach the parent's saved adapter and title, and the parent is pushed back as the
	 * top. The path loses its trailing slash and then its last segment: "/dav/a/b/" becomes
	 * "/dav/a/b" and then "/dav/a/".
	 */
	private void backOneLevel()
	{
		if (pb.getVisibility() != ProgressBar.VISIBLE)
		{
			mFolderDataStack.pop();
			FolderData data = mFolderDataStack.pop();
			setListAdapter(data.adapter);
			tv.setText(data.title);
			mFolderDataStack.push(data);
			
			mPath = mPath.substring(0, mPath.length()-1);
			mPath = mPath.substring(0, mPath.lastIndexOf('/')+1);
		}
	}
	
	private void select()
	{
		UserDefault ud = UserDefault.sharedInstance();
		// The stored path stays URL-encoded, exactly as used in requests.
		ud.putString(mType, mPath, true);
		finish();
	}

	private void createFolder(String name)
	{
		// An empty name is ignored. A non-empty one is encoded like the adapter's names, with
		// spaces as "%20".
		if (name.length() > 0)
		{
			pb.setVisibility(ProgressBar.VISIBLE);

			try {
				CreateDirectoryRequest req = new CreateDirectoryRequest(mPath + URLEncoder.encode(name, "UTF-8").replace("+", "%20"), this);
				req.execute();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		LayoutInflater factory = LayoutInflater.from(this);
		View textEntryView = factory.inflate(R.layout.inputname, null);
		et = (EditText)textEntryView.findViewById(R.id.inputnameedittext);

		return new AlertDialog.Builder(this)
			.setTitle(R.string.inputfoldername)
			.setView(textEntryView)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
			 	public void onClick(DialogInterface dialog, int whichButton) 
			 	{
			 		createFolder(et.getText().toString());
			 	}
			})
			.setNegativeButton(R.string.cancel, null)
			.create();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getActionBar();
		actionBar.hide();
		
		UserDefault ud = UserDefault.sharedInstance();
		if(!ud.isInit())
		{
			startActivity(new Intent(FolderManageListActivity.this, SplashScreenActivity.class));
			FolderManageListActivity.this.finish();
		}
		else{
			mFolderDataStack = new Stack<FolderData>();
	
			setContentView(R.layout.foldermanagelist);
			Intent intent = getIntent();
	
			tv = (TextView)this.findViewById(R.id.foldermanagetitle);
			// The title comes from a string resource id passed in the intent, with the upload
			// location string as default.
			String title = getResources().getString(intent.getIntExtra("titleid", R.string.uploadlocation));
			tv.setText(title);
			// The root entry has no adapter until its first listing arrives.
			mFolderDataStack.push(new FolderData(title, null));
	
			pb = (ProgressBar)this.findViewById(R.id.foldermanageprogress);
	
			back = (Button)this.findViewById(R.id.foldermanageback);
			back.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					backOneLevel();
				}});
			back.setVisibility(View.INVISIBLE);
	
			Button b = (Button)this.findViewById(R.id.foldermanageselect);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					select();
				}
			});
	
			b = (Button)this.findViewById(R.id.foldermanagenew);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog(0);
				}
			});
	
			mPath = "/dav/";
			mType = intent.getStringExtra("type");
			
			startRequest(null);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The top stack entry holds the adapter being shown, so positions map to its items.
		FolderArrayAdapter adapter = mFolderDataStack.peek().adapter;
		DirListItem item = adapter.getItem(position);
		if (item.getName().equals("..")) {
			backOneLevel();	
		}
		else
		{
			// type 0 is a folder
			if (item.getType() == DirListItem.DIRLIST_TYPE_DIR) {
				// The back button is labelled with the parent's title before the new level is
				// pushed.
				back.setText(mFolderDataStack.peek().title);
				String s = item.getName();
				tv.setText(s);
				try {
					// The segment is appended encoded with a trailing separator, for example
					// "/dav/" plus "My Dir" gives "/dav/My%20Dir/".
					mPath += URLEncoder.encode(s, "UTF-8").replace("+", "%20") + File.separator;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				mFolderDataStack.push(new FolderData(s, null));
				
				startRequest(null);
			}
		}
	}
	
	@Override
	public void onBackPressed () {
		if (mFolderDataStack.size() > 1) {
			backOneLevel();
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	private class FolderData {
		private FolderData(String t, FolderArrayAdapter a)
		{
			title = t;
			adapter = a;
		}
		
		private String title;
		private FolderArrayAdapter adapter;
	}

	@Override
	public void onRequestResponse(BaseRequest data) {
		if (data instanceof ReadDirRequest) {
			Node n = (Node)data.getResult();
			if (n != null) {
				ArrayList<DirListItem> items = new ArrayList<DirListItem>();
				if (mFolderDataStack.size() > 1) {
					// Only non-root levels get a ".." entry, and clicking it goes up a level.
					DirListItem item = new DirListItem(mPath, "..", DirListItem.DIRLIST_TYPE_DIR, new Date(), 0L);
					items.add(item);
					Log.i("onRequestResponse", "dir");
				}
				
				items.addAll(WebDAVParser.parseReadDirResult(n, WebDAVParser.WEBDAVPARSER_TYPE_DIR, mPath));
				
				// ".." always sorts first. Other names sort alphabetically, ignoring case.
				Collections.sort(items, new Comparator<DirListItem>() {

					@Override
					public int compare(DirListItem d1, DirListItem d2) {
						if (d1.getName().equals("..") || d2.getName().equals("..")) {
							return d1.getName().equals(d2.getName()) ? 0 : d1.getName().equals("..") ? -1 : 1;
						}
						return d1.getName().compareToIgnoreCase(d2.getName());
					}});

				// An empty listing sets no adapter, so the list stays cleared and the top entry
				// keeps a null adapter.
				if (items.size() > 0)
				{
					FolderArrayAdapter adapter = new FolderArrayAdapter(this, R.layout.foldermanagelist, mPath, items);
					setListAdapter(adapter);
					mFolderDataStack.peek().adapter = adapter;
				}
			}
			// The bar is hidden whether or not a result arrived, which ends the busy state.
			pb.setVisibility(ProgressBar.INVISIBLE);
		} 
		else if (data instanceof CreateDirectoryRequest)
		{
			pb.setVisibility(ProgressBar.INVISIBLE);
			if (data.isStatusOK())
			{
				// On success the current folder is listed again so the new folder appears.
				startRequest(null);
			}
		}
	}
}
