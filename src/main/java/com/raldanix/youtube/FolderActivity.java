/*
 * Browses a folder on the remote server and merges in what is already saved under the local
 * download root. startRequest lists the local copy of the current path once per folder and marks
 * each entry as downloading or downloaded from the DownloadManager queue. With no network it shows
 * that local list; otherwise it clears the view and fetches the remote listing with
 * ReadDirRequest, which onRequestResponse parses into an adapter. A stack of FolderData holds one
 * frame per level, each with a title and an adapter: entering a folder pushes a frame and appends
 * an encoded segment to mPath, and backOneLevel pops it and trims mPath. Taps open subfolders,
 * images in a viewer, audio and video as a streaming URL, and downloaded documents from local
 * storage.
 */
package com.raldanix.youtube;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.raldanix.youtube.request.BaseRequest;
import com.raldanix.youtube.request.ReadDirRequest;
import com.raldanix.youtube.request.RequestListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Node;

public class FolderActivity extends AbstractFolderActivity implements
		RequestListener {
	/**
	 * Local entries of the current folder. Null means not yet listed; navigation resets it to null
	 * so startRequest lists the new folder.
	 */
	private ArrayList<DirListItem> mLocalFiles = null;
	/**
	 * Time of the last back press at the top level, used for the two-press exit.
	 */
	private long exitTime = 0;
	// to adjust the listView
	private View moreView;// 加载更多视图
	private Button bt;// 加载更多-->按钮
	private int lastVisibleIndex; // 最后的可视项索引
	private ProgressBar pg;
	private ArrayList<DirListItem> nowFilesData;
	private ArrayList<DirListItem> realFilesData;
	private FolderArrayAdapter adapter;
	private Handler handler;
	private int listViewMaxitems = 50;
	/**
	 * Static, so a single pending refresh is shared by all instances. startTimer schedules one
	 * notifyDataSetChanged after 2000 ms, and refreshData then clears it.
	 */
	private static Handler updateHandler;

	private Runnable refreshData = new Runnable() {   

		@Override
		public void run() { 
			// Redraws the adapter of the top stack frame, then clears the handler so a later
			// startTimer can schedule again.
			mFolderDataStack.peek().adapter.notifyDataSetChanged();
			stopTimer();
		}        
	}; 

	public void startTimer() 
	{
		// While a refresh is pending, further calls do nothing, so many quick calls lead to one
		// redraw.
		if (updateHandler == null)
		{
			updateHandler =new Handler();
			updateHandler.postDelayed(refreshData, 2000);
		}
	}
	public void stopTimer() 
	{
		if (updateHandler != null) 
		{
			updateHandler.removeCallbacks(refreshData);
			updateHandler = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.myserver);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Without initialised user defaults the splash screen opens instead, and this activity
		// finishes before the folder views are set up.
		if (!UserDefault.sharedInstance().isInit()) {
			Intent intent = new Intent(this, SplashScreenActivity.class);
			startActivity(intent);
			finish();
		} else
			abstractFolderActivityInit();
	}

	@Override
	public void startRequest(View view) {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		// The local listing runs once per folder, because mLocalFiles stays non-null until
		// navigation resets it.
		if (mLocalFiles == null) {
			if ((Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED) == true)
					|| (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED_READ_ONLY)) == true) {
				mLocalFiles = new ArrayList<DirListItem>();
				try {
					// mPath is kept URL-encoded, so it is decoded to build the file path under the
					// download root.
					String path = DownloadManager.sharedInstance()
							.getDownloadRoot()
							+ URLDecoder.decode(mPath, "UTF-8");
					File dir = new File(path);
					File[] files = dir.listFiles();
					// listFiles returns null when the directory is missing or unreadable, and the
					// local list then stays empty.
					if (files != null) {
						for (int i = 0; i < files.length; i++) {
							DirListItem dirListItem;
							if (files[i].isDirectory() == true) {
								dirListItem = new DirListItem(mPath, files[i]
										.getName(), DirListItem.DIRLIST_TYPE_DIR,
										new Date(files[i].lastModified()), 0);
							} else {
								dirListItem = new DirListItem(mPath, files[i]
										.getName(), WebDAVParser
										.getFileType(files[i].getName()),
										new Date(files[i].lastModified()),
										files[i].length());
							}
							// A file still in the DownloadManager queue is marked as downloading;
							// every other local file counts as downloaded.
							if (DownloadManager.sharedInstance()
									.isInDownloadList(
											mPath + files[i].getName()) == true) {
								dirListItem.setDownloadStatus(DirListItem.DIRLIST_DOWNLOAD_STATUS_DOWNLOADING);
							} else {
								dirListItem.setDownloadStatus(DirListItem.DIRLIST_DOWNLOAD_STATUS_DOWNLOADED);
							}
							mLocalFiles.add(dirListItem);
						}
					}
					// With no active network the sorted local list alone is shown and stored as
					// the top frame's adapter. Below the root a ".." row is added first so the
					// user can go back a level.
					if (ni == null) {
						ArrayList<DirListItem> filedata;
						filedata = new ArrayList<DirListItem>();
						if (mFolderDataStack.size() > 1) {
							DirListItem parent = new DirListItem(mPath,
									"..", DirListItem.DIRLIST_TYPE_DIR, new Date(), 0);
							filedata.add(parent);
						}
						filedata.addAll(mLocalFiles);
						filedata = setSort(filedata, sortType, sortCollection);

						adapter = new FolderArrayAdapter(FolderActivity.this,
								R.layout.folderlist, mPath,
								filedata);
						if (getType() == TYPE_LIST) {
							mListView.setAdapter(adapter);
						} else {
							mGridView.setAdapter(adapter);
						}
						mFolderDataStack.peek().adapter = adapter;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}

		// With a network and no fetch already running (bar hidden), the view is emptied and the
		// remote listing is fetched; the result arrives in onRequestResponse.
		if ((ni != null) && (pb.getVisibility() != View.VISIBLE)) {
			if (getType() == TYPE_LIST) {
				mListView.setAdapter(null);
			} else {
				mGridView.setAdapter(null);
			}
			ReadDirRequest rdr = new ReadDirRequest(FolderActivity.this, mPath);
			pb.setVisibility(View.VISIBLE);
			rdr.execute();
		}

	}
	@Override
	public void setSortRequest(int aSortType, int aSortCollection) {
		sortType = aSortType;
		sortCollection = aSortCollection;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes the top frame's adapter, which is what the list or grid is showing.
		FolderArrayAdapter adapter = mFolderDataStack.peek().adapter;
		DirListItem dirListItem = adapter.getItem(position);
		if (dirListItem.getName().equals("..") == true) {
			backOneLevel();
		} else if (dirListItem.getType() == DirListItem.DIRLIST_TYPE_DIR) {
			// Entering a folder forces a fresh local listing. The name is URL-encoded with spaces
			// as %20 instead of URLEncoder's +, then a separator is added, so "My Docs" turns
			// mPath "/a/" into "/a/My%20Docs/".
			mLocalFiles = null;
			String title = dirListItem.getName();
			tv.setText(title);
			try {
				mPath = mPath + URLEncoder.encode(title, "UTF-8").replace("+", "%20")
						+ File.separator;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// The new frame starts with no adapter; startRequest or onRequestResponse fills it in.
			mFolderDataStack.push(new AbstractFolderActivity.FolderData(title, null));
			startRequest(null);
		} else if (dirListItem.getType() == DirListItem.DIRLIST_TYPE_IMAGE_FILE) {
			Intent intent = new Intent(this, PictureViewerActivity.class);
			intent.putExtra("com.raldanix.isharing.PictureViewerActivity.path",
					mPath);
			intent.putExtra(
					"com.raldanix.isharing.PictureViewerActivity.foloderfrom",
					"OnlineFolder");
			// The viewer gets only the image names and the tapped image's index among them. With
			// items [dir, img1, txt, img2] and img2 tapped, the list is [img1, img2] and the index
			// is 1.
			int index = 0;
			ArrayList<String> array = new ArrayList<String>();
			for (int i = 0; i < adapter.getCount(); i++) {
				if (adapter.getItem(i).getType() == DirListItem.DIRLIST_TYPE_IMAGE_FILE) {
					if (i == position)
						index = array.size();
					array.add(adapter.getItem(i).getName());
				}
			}
			intent.putExtra("com.raldanix.isharing.PictureViewerActivity.list",
					array.toArray(new String[array.size()]));
			intent.putExtra("com.raldanix.isharing.PictureViewerActivity.index",
					index);
			startActivity(intent);
		} else if ((dirListItem.getType() == DirListItem.DIRLIST_TYPE_AUDIO_FILE)
				|| (dirListItem.getType() == DirListItem.DIRLIST_TYPE_VIDEO_FILE)) {
			try {
				String path = mPath
						+ URLEncoder.encode(dirListItem.getName(), "UTF-8")
								.replace("+", "%20");
				NetworkAccess na = NetworkAccess.sharedInstance();

				String url;
				// Picks the host: the LAN IP when enabled and known, else UPnP when enabled with
				// LAN off and known, else the server address. The user name goes in the login
				// query parameter.
				if ((na.getUselanIPKey() == true) && (na.getLanIP() != null)) {
					url = "http://" + na.getLanIP() + path + "?login="
							+ na.getUser();
				} else if ((na.getUseUpnpKey() == true)
						&& (na.getUselanIPKey() == false)
						&& (na.getUpnp() != null)) {
					url = "http://" + na.getUpnp() + path + "?login="
							+ na.getUser();
				} else {
					url = "http://" + na.getServer() + path + "?login="
							+ na.getUser();
				}

				Intent intent = new Intent(Intent.ACTION_VIEW);

				if (dirListItem.getType() == DirListItem.DIRLIST_TYPE_AUDIO_FILE) {
					intent.setDataAndType(Uri.parse(url), "audio/*");
				} else {
					intent.setDataAndType(Uri.parse(url), "video/*");
				}

				// resolveActivity returns null when no app handles the type, so a toast is shown
				// instead of starting the intent.
				if (intent.resolveActivity(getPackageManager()) != null) {
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.applicationnotfound,
							Toast.LENGTH_SHORT).show();
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else if ((dirListItem.getDownloadStatus() == DirListItem.DIRLIST_DOWNLOAD_STATUS_DOWNLOADED)
				&& ((Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED) == true) || (Environment
						.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED_READ_ONLY)) == true)) {

			// Only downloaded items on readable storage reach this branch. Folders and types not
			// listed below leave type null, so nothing opens.
			String type = null;
			switch (dirListItem.getType()) {
			case DirListItem.DIRLIST_TYPE_DIR:
				break;

			case DirListItem.DIRLIST_TYPE_TEXT_FILE:
				type = "text/plain";
				break;

			case DirListItem.DIRLIST_TYPE_PDF_FILE:
				type = "application/pdf";
				break;

			case DirListItem.DIRLIST_TYPE_WORD_FILE:
				type = "application/msword";
				break;

			case DirListItem.DIRLIST_TYPE_EXCEL_FILE:
				type = "application/vnd.ms-excel";
				break;

			case DirListItem.DIRLIST_TYPE_POWERPOINT_FILE:
				type = "application/vnd.ms-powerpoint";
				break;
			}
			String decodePath = null;
			if (type != null) 
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				String path = mPath;
				try 
				{
					// URLDecoder turns both %20 and + into a space, so this gives the plain
					// relative path, which is then joined to the download root.
					path = path.replace("%20", "+");
					decodePath = URLDecoder.decode(path, "UTF8") + dirListItem.getName();
				}
				catch (UnsupportedEncodingException e) 
				{
					e.printStackTrace();
				}
				intent.setDataAndType(Uri.fromFile(new File(DownloadManager
						.sharedInstance().getDownloadRoot()
						+ decodePath)), type);
				if (intent.resolveActivity(getPackageManager()) != null) {
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.applicationnotfound,
							Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			// Anything else, such as a document not yet downloaded, asks the user to download it
			// first.
			Toast.makeText(this, R.string.downloadfirst, Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		FolderArrayAdapter adapter = mFolderDataStack.peek().adapter;
		// Stores the entry in item before FolderDetailDialog starts; the ".." row opens nothing.
		// Returning true consumes the long press.
		item = adapter.getItem(position);
		if (item.getName().equals("..") == false) {
			Intent intent = new Intent(this, FolderDetailDialog.class);
			startActivity(intent);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		if (mFolderDataStack.size() > 1) {
			backOneLevel();
		} else {
			// At the root, the first press shows a hint and records the time, and a second press
			// within 2000 ms closes the activity.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getBaseContext(), R.string.pressagainbackhome,
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				super.onBackPressed();
			}
		}
	}

	private void backOneLevel() {
		// Ignored while a remote fetch is running, so the stack does not change under a pending
		// response.
		if (pb.getVisibility() != View.VISIBLE) {
			mLocalFiles = null;
			// Discards the current frame, then pops the parent to reuse its stored adapter. The
			// parent is pushed back below, so it becomes the new top.
			mFolderDataStack.pop();
			AbstractFolderActivity.FolderData data = mFolderDataStack.pop();
			if (getType() == TYPE_LIST) {
				mListView.setAdapter(data.adapter);
			} else {
				mGridView.setAdapter(data.adapter);
			}

			// The load-more footer is taken off when the parent list fits in listViewMaxitems
			// rows, or when the shown data holds one more entry than the real data.
			if (data.adapter.getCount() > listViewMaxitems) {
				try {
					if (nowFilesData.size() == realFilesData.size() + 1) {
						mListView.removeFooterView(moreView);
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}

			} else {
				mListView.removeFooterView(moreView);
			}

			tv.setText(data.title);
			mFolderDataStack.push(data);
			// Drops the trailing separator, then everything after the previous '/', so "/a/b/"
			// becomes "/a/b" and then "/a/".
			mPath = mPath.substring(0, mPath.length() - 1);
			mPath = mPath.substring(0, mPath.lastIndexOf('/') + 1);
		}
	}

	@Override
	public void onRequestResponse(BaseRequest request) {

		Log.i("FolderActivity", "onRequestResponse()");

		// A null result is treated as a timeout: a toast is shown and the views are left as they
		// are.
		Node result = (Node) request.getResult();
		ArrayList<DirListItem> filedata;

		if (result != null) {
			filedata = new ArrayList<DirListItem>();
			if (mFolderDataStack.size() > 1) {
				DirListItem parent = new DirListItem(mPath, "..", DirListItem.DIRLIST_TYPE_DIR,
						new Date(), 0);
				filedata.add(parent);
			}
			filedata.addAll(WebDAVParser.parseReadDirResult(result, WebDAVParser.WEBDAVPARSER_TYPE_ALL, mPath));
			filedata = setSort(filedata, sortType, sortCollection);

			// Below the root the ".." row makes this always true. An empty listing at the root
			// leaves the frame's stored adapter unchanged.
			if (filedata.size() > 0) {
				FolderArrayAdapter adapter;

				adapter = new FolderArrayAdapter(FolderActivity.this,
						R.layout.folderlist, mPath, filedata);
				// Both views get the same adapter, so switching between list and grid needs no new
				// request.
				mListView.setAdapter(adapter);
				mGridView.setAdapter(adapter);
				mFolderDataStack.peek().adapter = adapter;
			}
		} else {
			Toast.makeText(this, R.string.timeOut, Toast.LENGTH_LONG).show();
		}
		// Hiding the bar allows new fetches in startRequest and lets backOneLevel run again.
		pb.setVisibility(View.INVISIBLE);
	}

	private void loadMoreData() {

		int count = adapter.getCount();
		if (count + listViewMaxitems < realFilesData.size() + 1) {
			for (int i = count - 1; i < listViewMaxitems + count - 1; i++) {
				nowFilesData.add(realFilesData.get(i));
			}
		} else {
			for (int i = count - 1; i < realFilesData.size(); i++) {
				nowFilesData.add(realFilesData.get(i));
			}
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on each preparation: it is cleared, inflated from resources and
		// given the slideshow item, so no item is added twice.
		menu.clear();
		UserDefault.sharedInstance();
		Resources r = getResources();
		getMenuInflater().inflate(R.menu.folder_bar_menu, menu);
		MenuItem slide = menu.add(r.getString(R.string.slideshowsetting));
		slide.setTitle(r.getString(R.string.slideshowsetting));
		slide.setIcon(r.getDrawable(R.drawable.device_access_data_usage));
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true lets the menu show; its items are filled in by onPrepareOptionsMenu.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items are matched by their displayed title against string resources. The three
		// upload-folder entries match by prefix and all others match exactly.
		String string = item.getTitle().toString();

		Resources r = getResources();
		if (string.equals(r.getString(R.string.logout)))
		{
			NetworkAccess.sharedInstance().logout();
			// Logout also removes the stored "Password" entry before the activity closes.
			UserDefault.sharedInstance().remove("Password", true);
			finish();
		}
		else if (string.startsWith(r.getString(R.string.photos)) == true) 
		{
			Intent intent = new Intent(this, FolderManageListActivity.class);
			intent.putExtra("titleid", R.string.photos);
			intent.putExtra("type", "ImgUploadPath");
			startActivity(intent);
		} 
		else if (string.startsWith(r.getString(R.string.videos)) == true) 
		{
			Intent intent = new Intent(this, FolderManageListActivity.class);
			intent.putExtra("titleid", R.string.videos);
			intent.putExtra("type", "VdoUploadPath");
			startActivity(intent);
		} 
		else if (string.startsWith(r.getString(R.string.audios)) == true) 
		{
			Intent intent = new Intent(this, FolderManageListActivity.class);
			intent.putExtra("titleid", R.string.audios);
			intent.putExtra("type", "AdoUploadPath");
			startActivity(intent);
		}
		else if (string.equals(r.getString(R.string.slideshowsetting))) 
		{
			showDialog(DIALOG_SLIDESHOW_SETTING);
		}
		else if (string.equals(r.getString(R.string.about))) 
		{
			Intent intent = new Intent(this, AboutDialog.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} 
		else if (string.equals(r.getString(R.string.myserver))) 
		{
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(FolderActivity.this, ApplicationsActivity.class);
			startActivity(intent);
			finish();
		} 
		else if (string.equals(r.getString(R.string.refresh)) == true) 
		{
			// Refresh, layout type and sort reach selectMenuItem as indexes 0, 1 and 2.
			selectMenuItem(0);
		} 
		else if (string.equals(r.getString(R.string.menutype)) == true) 
		{
			selectMenuItem(1);
		} 
		else if (string.equals(r.getString(R.string.menusort)) == true) 
		{
			selectMenuItem(2);
		}
				
		return super.onOptionsItemSelected(item);
	}
}
