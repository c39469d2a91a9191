/*
 * Holds one entry of a remote folder listing, with its path, name, type code, date, size and a
 * thumbnail loaded on demand. Its download state is worked out again from the local download root
 * and DownloadManager's list each time it is read. loadThumbnail decodes a scaled-down bitmap from
 * the local copy when the item is marked downloaded and storage is mounted. Otherwise it fetches a
 * ".thumbnail/<name>.jpg" image from the server through DownloadBitmapRequest, with this item as
 * listener. onRequestResponse stores the bitmap and refreshes the adapter, and a non-null mRequest
 * marks a fetch in flight so repeated redraws start no second request.
 */
package com.raldanix.youtube;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.raldanix.youtube.request.BaseRequest;
import com.raldanix.youtube.request.DownloadBitmapRequest;
import com.raldanix.youtube.request.RequestListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

public class DirListItem implements RequestListener {
	public static final int DIRLIST_DOWNLOAD_STATUS_NOT_DOWNLOADED = 0;
	public static final int DIRLIST_DOWNLOAD_STATUS_DOWNLOADING = 1;
	public static final int DIRLIST_DOWNLOAD_STATUS_DOWNLOADED = 2;

	/**
	 * Type codes choose the icon in getIconResource; 11 and 12 have no case there and get the
	 * undefined icon.
	 */
	public static final int DIRLIST_TYPE_DIR = 0;
	public static final int DIRLIST_TYPE_IMAGE_FILE = 1;
	public static final int DIRLIST_TYPE_AUDIO_FILE = 2;
	public static final int DIRLIST_TYPE_VIDEO_FILE = 3;
	public static final int DIRLIST_TYPE_TEXT_FILE = 4;
	public static final int DIRLIST_TYPE_PDF_FILE = 5;
	public static final int DIRLIST_TYPE_WORD_FILE = 6;
	public static final int DIRLIST_TYPE_EXCEL_FILE = 7;
	public static final int DIRLIST_TYPE_POWERPOINT_FILE = 8;
	public static final int DIRLIST_TYPE_RAR_FILE = 9;
	public static final int DIRLIST_TYPE_ZIP_FILE = 10;

	public static final int DIRLIST_TYPE_NOT_SUPPORT = 11;
	public static final int DIRLIST_TYPE_INVISIBLE = 12;

	private int downloadStatus = DIRLIST_DOWNLOAD_STATUS_NOT_DOWNLOADED;

	private String name;
	private String path;
	private int type;
	private Date date;
	private long contentLength;

	private DownloadBitmapRequest mRequest;
	private FolderArrayAdapter mAdapter;

	private Bitmap thumbnail;

	/**
	 * path is later joined to name with no separator added, as in getDownloadStatus.
	 */
	public DirListItem(String link, final String name, int type, Date date,
			long contentLength) {
		this.path = link;
		this.name = name;
		this.type = type;
		this.date = date;
		this.contentLength = contentLength;
		this.mRequest = null;
	}

	public DirListItem(String path, String name, int type) {
		this(path, name, type, null, 0);
	}

	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	/**
	 * If the local file exists, the status becomes downloading while DownloadManager still lists
	 * it and downloaded otherwise. If the file is absent, the last stored value, set here or by
	 * setDownloadStatus, is returned unchanged.
	 */
	public int getDownloadStatus() {
		String fileName = DownloadManager.sharedInstance().getDownloadRoot()
				+ path + name;
		File file = new File(fileName);
		if (file.exists()) {
			if (DownloadManager.sharedInstance().isInDownloadList(
					path + name)) {
				downloadStatus = DIRLIST_DOWNLOAD_STATUS_DOWNLOADING;
			} else
				downloadStatus = DIRLIST_DOWNLOAD_STATUS_DOWNLOADED;
		}
		return this.downloadStatus;

	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public int getType() {
		return this.type;
	}

	public Date getDate() {
		return date;
	}

	public Bitmap getThumbnail() {
		return this.thumbnail;
	}

	public long getContentLength() {
		return contentLength;
	}

	/**
	 * Progress is keyed by path plus the URL-encoded name with "+" turned into "%20", for example
	 * "my clip.mp4" gives "my%20clip.mp4". This key differs from the raw path + name used in
	 * getDownloadStatus.
	 */
	public int getDownloadProgress() throws UnsupportedEncodingException {
		return DownloadManager.sharedInstance().getDownloadProgress(
				path + URLEncoder.encode(this.name, "UTF-8").replace("+", "%20"));
	}

	public int getIconResource() {
		int id;

		switch (type) {
		case DIRLIST_TYPE_DIR:
			id = R.drawable.icon_folder_folder;
			break;
		case DIRLIST_TYPE_IMAGE_FILE:
			id = R.drawable.icon_folder_photo;
			break;
		case DIRLIST_TYPE_AUDIO_FILE:
			id = R.drawable.icon_folder_music;
			break;
		case DIRLIST_TYPE_VIDEO_FILE:
			id = R.drawable.icon_folder_video;
			break;
		case DIRLIST_TYPE_TEXT_FILE:
			id = R.drawable.icon_folder_txt;
			break;
		case DIRLIST_TYPE_PDF_FILE:
			id = R.drawable.icon_folder_pdf;
			break;
		case DIRLIST_TYPE_WORD_FILE:
			id = R.drawable.icon_folder_doc;
			break;
		case DIRLIST_TYPE_EXCEL_FILE:
			id = R.drawable.icon_folder_xls;
			break;
		case DIRLIST_TYPE_POWERPOINT_FILE:
			id = R.drawable.icon_folder_ppt;
			break;
		case DIRLIST_TYPE_RAR_FILE:
			id = R.drawable.icon_folder_rar;
			break;
		case DIRLIST_TYPE_ZIP_FILE:
			id = R.drawable.icon_folder_zip;
			break;
		default:
			id = R.drawable.icon_folder_undefined;
			break;
		}

		return id;
	}

	@Override
	public boolean equals(Object obj) {
		boolean b = false;

		if (obj instanceof DirListItem) {
			if (this.name.equals(((DirListItem) obj).getName())
					&& this.contentLength == ((DirListItem) obj)
							.getContentLength()) {

				b = true;
			} else {
				b = false;
			}
		}

		return b;
	}

	public void loadThumbnail(String currentDir, FolderArrayAdapter adapter) {
		// A thumbnail already held or a fetch in flight ends the call, so repeated list redraws do
		// no extra work.
		if (this.thumbnail != null || mRequest != null) {
			return;
		}

		// Reads the field directly, not getDownloadStatus, so it reflects the last value computed
		// or set.
		if (this.downloadStatus == DIRLIST_DOWNLOAD_STATUS_DOWNLOADED
				&& (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED) || Environment
						.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED_READ_ONLY))) {
			try {
				String fileName = DownloadManager.sharedInstance()
						.getDownloadRoot()
						+ URLDecoder.decode(currentDir, "UTF-8") + this.name;

				/* Decode image size */
				BitmapFactory.Options o = new BitmapFactory.Options();
				// Bounds-only decoding fills outWidth and outHeight without allocating pixels.
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(fileName, o);

				/* Find the scale value from the larger of the two ratios */
				final int THUMBNAIL_WIDTH = 160, THUMBNAIL_HEIGHT = 120;
				// Example: a 1600x1200 image gives max(10, 10) = 10; an image smaller than 160x120
				// gives 0, which BitmapFactory treats as no subsampling.
				int scale = Math.max(o.outWidth / THUMBNAIL_WIDTH, o.outHeight
						/ THUMBNAIL_HEIGHT);

				/* Decode scaled image */
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize = scale;
				this.thumbnail = BitmapFactory.decodeFile(fileName, o2);

				adapter.notifyDataSetChanged();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			/* load thumbnail and set adapter */
			try {
				// Example: currentDir "/dav/pics/" and name "a b.jpg" give
				// "/dav/pics/.thumbnail/a%20b.jpg.jpg".
				String path = currentDir + ".thumbnail/"
						+ URLEncoder.encode(this.name, "UTF-8").replace("+", "%20") + ".jpg";
				// Kept so the callback can refresh the list; the callback also uses it to decide
				// whether to keep the result.
				this.mAdapter = adapter;

				try {
					this.mRequest = new DownloadBitmapRequest(path, this);
					this.mRequest.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onRequestResponse(BaseRequest request) {
		// The bitmap is stored only while an adapter is recorded; mRequest is cleared in every
		// case so a later loadThumbnail can try again.
		if (this.mAdapter != null) {
			this.thumbnail = (Bitmap) request.getResult();
			mAdapter.notifyDataSetChanged();

			this.mAdapter = null;
		}
		this.mRequest = null;
	}
}
