/*
 * Binds DirListItem entries to list or grid rows and gives each row a button that starts, cancels
 * or deletes that item's local download. The layout depends on the hosting
 * AbstractFolderActivity's display type. A DownloadActionListener built at bind time moves the
 * item between the three download states through DownloadManager. It derives the server path from
 * the adapter's base path mPath plus the encoded name, and decodes that path to find the local
 * copy under the download root. Image rows show a placeholder until a thumbnail is loaded.
 * Downloading rows start the FolderActivity's timer and show the item's progress.
 */
package com.raldanix.youtube;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raldanix.youtube.request.CheckDeviceRequest;
import com.raldanix.youtube.request.GenHashResult2;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

public class FolderArrayAdapter extends ArrayAdapter<DirListItem> {

	/**
	 * Created anew for each row bind, so the button always acts on the item most recently shown in
	 * that row. The parent list view is kept to reach the hosting activity when an item is
	 * deleted.
	 */
	private class DownloadActionListener implements View.OnClickListener {
		
		private DirListItem item;
		private FolderArrayAdapter adapter;
		private ViewGroup parent;
		
		private DownloadActionListener(DirListItem item, FolderArrayAdapter adapter, ViewGroup parent) {
			this.item = item;
			this.adapter = adapter;
			this.parent = parent;
		}

		@Override
		public void onClick(View v) {
			try {
				// URLEncoder writes spaces as '+' and encodes a literal '+' as "%2B", so replacing
				// '+' afterwards only turns spaces into "%20". For example, "My File.jpg" becomes
				// "My%20File.jpg", appended to mPath.
				String path = mPath + URLEncoder.encode(item.getName(), "UTF-8").replace("+", "%20");
				DownloadManager dm = DownloadManager.sharedInstance();
				// download status: 0 = not downloaded, 1 = downloading, 2 = downloaded
				if (item.getDownloadStatus() == DirListItem.DIRLIST_DOWNLOAD_STATUS_DOWNLOADED) {
					// Decoding the whole path turns both mPath's encoded segments and the name
					// back into plain text, so the local copy sits at download root plus the
					// readable server path.
					File f = new File(dm.getDownloadRoot()+URLDecoder.decode(path, "UTF-8"));
					// A folder is emptied first because File.delete fails on a non-empty
					// directory.
					if(item.getType() == DirListItem.DIRLIST_TYPE_DIR)
						DeleteRecursive(f);
					else
						f.delete();
					((ImageButton)v).setImageResource(R.drawable.download_new);
					item.setDownloadStatus(DirListItem.DIRLIST_DOWNLOAD_STATUS_NOT_DOWNLOADED);
					
					// In the local folder view a deleted item no longer exists anywhere, so that
					// activity removes its row.
					if (parent.getContext() instanceof LocalFolderActivity) {
						LocalFolderActivity activity = (LocalFolderActivity)parent.getContext();
						activity.removeItem(item);
					}
				}
				else if (item.getDownloadStatus() == DirListItem.DIRLIST_DOWNLOAD_STATUS_DOWNLOADING) {
					// The transfer is cancelled before its partial file is removed from the local
					// tree.
					dm.cancelDownload(path);
					File f = new File(dm.getDownloadRoot()+URLDecoder.decode(path, "UTF-8"));
					f.delete();
					((ImageButton)v).setImageResource(R.drawable.download_new);
					item.setDownloadStatus(DirListItem.DIRLIST_DOWNLOAD_STATUS_NOT_DOWNLOADED);
				}
				else if (item.getDownloadStatus() == DirListItem.DIRLIST_DOWNLOAD_STATUS_NOT_DOWNLOADED) {
					((ImageButton)v).setImageResource(R.drawable.cancel);
					item.setDownloadStatus(DirListItem.DIRLIST_DOWNLOAD_STATUS_DOWNLOADING);
					
					adapter.notifyDataSetChanged();
					dm.download(path);
				}
				// Rebinding every row redraws the icon and progress bar for the item's new status.
				adapter.notifyDataSetChanged();
			} catch (UnsupportedEncodingException e) {
				// UTF-8 must be supported by every Java platform, so this handler is not expected
				// to run.
				e.printStackTrace();
			}
		}
		
		/**
		 * Depth first: plain children are deleted, subfolders recurse, then the emptied directory
		 * itself is removed. A plain file passed in directly is left in place.
		 */
		void DeleteRecursive(File fileOrDirectory) {
			if (fileOrDirectory.isDirectory()) {
				String[] children = fileOrDirectory.list();
				for (int i = 0; i < children.length; i++) {
					File temp = new File(fileOrDirectory, children[i]);
					if (temp.isDirectory()) {
						DeleteRecursive(temp);
					} else {
						temp.delete();
					}
				}
				fileOrDirectory.delete();
			}
		}
	}

	/**
	 * Overwritten on every getView call, so it holds the item of whichever row was bound last, not
	 * a selection.
	 */
	public DirListItem item;

	/**
	 * Null when the context is not an AbstractFolderActivity. Rows then always use the list layout
	 * and never show a button.
	 */
	private AbstractFolderActivity activity = null;

	private String mPath;

	public FolderArrayAdapter(Context context, int textViewResourceId, String path, ArrayList<DirListItem> objects) {
		super(context, textViewResourceId, objects);

		if (context instanceof AbstractFolderActivity)
		{
			activity = (AbstractFolderActivity)context;
		}

		mPath = path;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ImageView imageView;
		if (activity != null && activity.getType() == AbstractFolderActivity.TYPE_GRID)
		{
			// A recycled row is reused only if it contains the image view of the wanted layout. A
			// row inflated for the other mode is inflated again.
			if (convertView == null || convertView.findViewById(R.id.ImageGridItemImage) == null) {
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.imagegriditem, null);
			}
			imageView = (ImageView)convertView.findViewById(R.id.ImageGridItemImage);
		}
		else
		{
			if (convertView == null || convertView.findViewById(R.id.ImageListItemImage) == null) {
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.imagelistitem, null);
			}
			imageView = (ImageView)convertView.findViewById(R.id.ImageListItemImage);
		}
		
		item = getItem(position);

		String name = item.getName();
		TextView tv = (TextView)convertView.findViewById(R.id.ImageListItemText);
		tv.setText(name);

		ProgressBar pb = (ProgressBar)convertView.findViewById(R.id.progress);

		// The row's button starts, cancels or deletes its download; folders get one only for a
		// local copy, and upload locations never.
		ImageButton button = (ImageButton)convertView.findViewById(R.id.ImageListItemButton);
		int status = item.getDownloadStatus();
		if (activity != null && !name.equals("..")
				&& (item.getType() != DirListItem.DIRLIST_TYPE_DIR || status == DirListItem.DIRLIST_DOWNLOAD_STATUS_DOWNLOADED)) {
			// Not downloaded maps to the download icon, downloading to the cancel icon, and
			// downloaded to the remove icon.
			button.setImageResource(status == DirListItem.DIRLIST_DOWNLOAD_STATUS_NOT_DOWNLOADED ? R.drawable.download_new
					: (status == DirListItem.DIRLIST_DOWNLOAD_STATUS_DOWNLOADING ? R.drawable.cancel : R.drawable.remove));
			button.setOnClickListener(new DownloadActionListener(item, this, parent));
			button.setVisibility(View.VISIBLE);
		} else {
			button.setVisibility(View.GONE);
		}

		int type = item.getType();
		if (type == DirListItem.DIRLIST_TYPE_DIR) {
			imageView.setImageResource(item.getIconResource());
		} 
		else if (type == DirListItem.DIRLIST_TYPE_IMAGE_FILE) {
			Bitmap bitmap = item.getThumbnail();
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				imageView.setImageResource(R.drawable.icon_folder_photo);
				// The placeholder stays until the thumbnail is available. loadThumbnail receives
				// the base path and this adapter.
				item.loadThumbnail(mPath, this);
			}
		} else {
			imageView.setImageResource(item.getIconResource());
		}

		if (item.getDownloadStatus() == DirListItem.DIRLIST_DOWNLOAD_STATUS_DOWNLOADED) {
			if (pb != null) {
				pb.setVisibility(ProgressBar.INVISIBLE);
			}
		} else if (item.getDownloadStatus() == DirListItem.DIRLIST_DOWNLOAD_STATUS_DOWNLOADING) {
			// Progress is shown only inside FolderActivity, whose timer is started on every bind
			// of a downloading row.
			if (parent.getContext() instanceof FolderActivity)
			{
				FolderActivity activity = (FolderActivity) parent.getContext();
				activity.startTimer();
				if (pb != null) {
					try {
						pb.setVisibility(ProgressBar.VISIBLE);
						pb.setProgress(item.getDownloadProgress());
					} catch (Exception ex) {
					}
				}
			}
		} else if(item.getDownloadStatus() == DirListItem.DIRLIST_DOWNLOAD_STATUS_NOT_DOWNLOADED) {
			if (parent.getContext() instanceof FolderActivity)
			{
				if (pb != null) {
					pb.setVisibility(ProgressBar.INVISIBLE);
				}
			}
			else if (parent.getContext() instanceof FolderManageListActivity)
			{
				if (pb != null) {
					pb.setVisibility(ProgressBar.INVISIBLE);
				}
			}
		}
		
		return convertView;
	}
	
	private String realServerIP()
	{
		NetworkAccess na = NetworkAccess.sharedInstance();
		String ip;
		
		if(na.isIPAccessible())
		{
			ip = na.getLanIP();	
		}
		else if(na.getUseUpnpKey() && !na.getUselanIPKey() && (!CheckDeviceRequest.CheckDeviceRequestKey && !GenHashResult2.GenHashResult2Key))
		{
			ip = na.getUpnp();
		}
		else if(na.getUselanIPKey() && (!CheckDeviceRequest.CheckDeviceRequestKey && !GenHashResult2.GenHashResult2Key))
		{
			ip = na.getLanIP();
		}
		else
		{
			ip = na.getServer();			
		}
		return ip;
	}

}
