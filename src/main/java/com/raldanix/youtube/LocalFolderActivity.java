/*
 * Lists the files under the download root plus the current path straight from the file system,
 * marks each one downloaded, and opens files with ACTION_VIEW by MIME type. mPath holds the
 * URL-encoded path: entering a folder extends it and leaving one cuts it back. mFolderDataStack
 * holds one frame per level, and its top keeps the current adapter. startRequest rebuilds the rows
 * for whatever mPath and the stack hold.
 */
package com.raldanix.youtube;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

/**
 * Browses the downloaded copies (download root + path) without the NAS, opens them, and drops the
 * row of a copy deleted with its button.
 */
public class LocalFolderActivity extends AbstractFolderActivity
{
	// MIME type by DirListItem type; folders and unknown types have none.
	private static final String[] MIME_TYPES = { null, "image/*", "audio/*", "video/*", "text/plain",
			"application/pdf", "application/msword", "application/vnd.ms-excel",
			"application/vnd.ms-powerpoint", "application/x-rar-compressed", "application/zip" };

	private FolderArrayAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (!UserDefault.isInit())
		{
			startActivity(new Intent(this, SplashScreenActivity.class));
			finish();
		}
		else
		{
			abstractFolderActivityInit();
		}
	}

	private File localFile(String name)
	{
		try
		{
			// mPath is URL-encoded while names on disk are not, so it is decoded first. For
			// example, mPath /dav/My%20Clips/ with name a.txt gives the root plus /dav/My
			// Clips/a.txt.
			return new File(DownloadManager.sharedInstance().getDownloadRoot() + URLDecoder.decode(mPath, "UTF-8") + name);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void startRequest(View v)
	{
		ArrayList<DirListItem> filedata = new ArrayList<DirListItem>();
		// The parent row appears only below the first level, and setSort keeps it first.
		if (mFolderDataStack.size() > 1)
		{
			filedata.add(new DirListItem(mPath, "..", DirListItem.DIRLIST_TYPE_DIR, new Date(), 0));
		}
		File[] files = localFile("").listFiles();
		// listFiles gives null when the folder has no local copy, which leaves just the parent
		// row.
		if (files != null)
		{
			for (File file : files)
			{
				DirListItem item = new DirListItem(mPath, file.getName(),
						file.isDirectory() ? DirListItem.DIRLIST_TYPE_DIR : WebDAVParser.getFileType(file.getName()),
						new Date(file.lastModified()), file.isDirectory() ? 0 : file.length());
				// Everything found here exists locally, so every row shows as downloaded.
				item.setDownloadStatus(DirListItem.DIRLIST_DOWNLOAD_STATUS_DOWNLOADED);
				filedata.add(item);
			}
		}
		filedata = setSort(filedata, sortType, sortCollection);

		adapter = new FolderArrayAdapter(this, R.layout.folderlist, mPath, filedata);
		if (getType() == TYPE_LIST)
		{
			mListView.setAdapter(adapter);
		}
		else
		{
			mGridView.setAdapter(adapter);
		}
		mFolderDataStack.peek().adapter = adapter;
	}

	@Override
	public void setSortRequest(int aSortType, int aSortCollection)
	{
		// Only stores the keys; the next startRequest applies them through setSort.
		sortType = aSortType;
		sortCollection = aSortCollection;
	}

	public void removeItem(DirListItem item)
	{
		adapter.remove(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		DirListItem item = adapter.getItem(position);
		if (item.getName().equals(".."))
		{
			backOneLevel();
		}
		else if (item.getType() == DirListItem.DIRLIST_TYPE_DIR)
		{
			tv.setText(item.getName());
			try
			{
				// URLEncoder writes spaces as +, and they are rewritten to %20, the form of the
				// NAS paths; My Clips becomes My%20Clips. localFile's decoding gives the space
				// back.
				mPath = mPath + URLEncoder.encode(item.getName(), "UTF-8").replace("+", "%20") + File.separator;
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			mFolderDataStack.push(new FolderData(item.getName(), null));
			startRequest(null);
		}
		else if (item.getType() < MIME_TYPES.length)
		{
			// Types at or past the table's length open nothing.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(localFile(item.getName())), MIME_TYPES[item.getType()]);
			// With no app that handles this type, a toast is shown and nothing is started.
			if (intent.resolveActivity(getPackageManager()) != null)
			{
				startActivity(intent);
			}
			else
			{
				Toast.makeText(this, R.string.applicationnotfound, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		item = adapter.getItem(position);
		// The parent row has no details; returning true consumes the long click either way.
		if (!item.getName().equals(".."))
		{
			startActivity(new Intent(this, FolderDetailDialog.class));
		}
		return true;
	}

	private void backOneLevel()
	{
		mFolderDataStack.pop();
		tv.setText(mFolderDataStack.peek().title);
		// Drops the trailing slash, then cuts after the previous one, so /dav/docs/ becomes
		// /dav/docs and then /dav/.
		mPath = mPath.substring(0, mPath.length() - 1);
		mPath = mPath.substring(0, mPath.lastIndexOf('/') + 1);
		startRequest(null);
	}

	@Override
	public void onBackPressed()
	{
		// Back climbs one folder while below the first level, and leaves the screen only from the
		// top.
		if (mFolderDataStack.size() > 1)
		{
			backOneLevel();
		}
		else
		{
			super.onBackPressed();
		}
	}
}
