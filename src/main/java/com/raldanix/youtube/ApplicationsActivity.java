/*
 * Shows a four-entry launcher list and routes each tap. The entries open the server folder
 * browser, open a video picker, open the same picker plus a YouTube submit screen when the YouTube
 * login check passes, or open the upload list. onCreate fills the list only when UserDefault
 * reports it is initialised; otherwise it starts the splash screen and finishes, leaving
 * preferences and ytbLoginData null. A picked video comes back through onActivityResult, which
 * looks up its file path through MediaStore and builds a timestamped name that keeps the original
 * extension. It then hands the stream to a SaveTask, whose completion runs UploadManager. The
 * options menu offers logout, the video upload folder and about, and pressing back twice within
 * two seconds logs out and ends the process.
 */
package com.raldanix.youtube;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.raldanix.youtube.tools.Util;
import com.raldanix.youtube.tools.YtbLoginData;

import java.io.InputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ApplicationsActivity extends ListActivity {
	/**
	 * Bundle key under which mImagePath is written in onSaveInstanceState and read back in
	 * onRestoreInstanceState.
	 */
	private final static String IMAGE_PATH_KEY = "mImagePath";
	private String mImagePath;

	/**
	 * List positions; they must match the order of the objects array built in onCreate, because
	 * onListItemClick switches on the tapped position.
	 */
	private static final int POSITION_MYCLOUD = 0;
	private static final int POSITION_VIDEOS = 1;
	private static final int POSITION_VIDEOS_AND_YOUTUBE = 2;
	private static final int POSITION_UPLOAD_MANAGER = 3;

	private static final int POSITION_MAX = 4;
	private static final int DIALOG_SLIDESHOW_SETTING_ID = 1;
	/**
	 * Request codes for the YouTube submit and login screens; they must stay distinct from 1 and 2
	 * (video picks) and 3 (upload list) so onActivityResult can tell the results apart.
	 */
	private static final int SUBMIT_RETURN = 5;
	private static final int YTBLOGIN_RETURN = 6;

	private YtbLoginData ytbLoginData;

	// YouTube
	private String ytdDomain = null;
	private String assignmentId = null;

	private SharedPreferences preferences = null;
	public static final String SHARED_PREF_NAME = "com.google.ytd.PREF";

	/**
	 * Formats the current local time as yyyyMMdd-HHmmss, a 15-character stamp used both as the
	 * upload file name and as the default YouTube title.
	 */
	private String getNowFileName() {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
		return sdf.format(date);
	}

	/**
	 * For request codes 1 and 2, returns the stamp plus the picked file's extension, for example
	 * "/sdcard/a.mov" gives the stamp followed by ".mov", or null when the extension is not one of
	 * the six video types. onActivityResult treats null as the cue for ErrorDialog. Any other
	 * request code gets the bare stamp.
	 */
	private String generateOutputName(int requestCode, String filename) {
		String ret = "";
		try {
			ret = this.getNowFileName();

		} catch (NullPointerException e) {
			Log.i("ERROR_ApplicationsActivity", "ret = null");
			ret = "ERROR_NAME_" + System.currentTimeMillis();
		}
		switch (requestCode) {
		case 1:
		case 2:
			// The extension keeps its dot and its original case, for example "clip.Mp4" gives
			// ".Mp4". Only the uppercase copy is used for the check.
			// A path without a dot, or none at all, has no extension and is not supported.
			String subName = (filename == null || filename.lastIndexOf(".") < 0) ? "" : filename.substring(filename.lastIndexOf("."));
			String support = subName.toUpperCase();
			Log.i("Support file name= ", support);
			if (support.endsWith("3GP") || support.endsWith("MP4")
					|| support.endsWith("AVI") || support.endsWith("MOV")
					|| support.endsWith("MPG") || support.endsWith("MPEG")) {
				ret += subName;
			} else {
				ret = null;
			}

			break;
		}

		return ret;
	}

	/**
	 * Returns null when the key is absent; preferences is assigned only in the initialised branch
	 * of onCreate, so this must not run before it.
	 */
	private String getSharedPreference(String key) {
		return preferences.getString(key, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setTitle(R.string.applications);

		Log.i("ApplicationsActivity","OK~~!!");

		/* check initial status */
		UserDefault.sharedInstance();
		// When not initialised the else branch is skipped, so the list, preferences, ytdDomain and
		// ytbLoginData stay unset while the activity finishes.
		if (!UserDefault.isInit()) {
			Intent intent = new Intent(this, SplashScreenActivity.class);
			startActivity(intent);
			finish();
		} else {

			preferences = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);

			// Read once here and passed to YoutubeSubmitActivity as "ytd_domain"; it may be null.
			ytdDomain = this.getSharedPreference("ytd_domain");

			// Entry order defines the positions 0 to 3; reordering this array changes which action
			// each tap triggers.
			ApplicationsListItem[] objects = {
					new ApplicationsListItem(R.drawable.icon_apps_mycloud,
							R.string.myserver),
					new ApplicationsListItem(R.drawable.icon_apps_uploadvideos,
							R.string.videos),
					new ApplicationsListItem(
							R.drawable.icon_apps_uploadvideos_youtube,
							R.string.youtubeandvideo),
					new ApplicationsListItem(
							R.drawable.icon_apps_uploadmanager,
							R.string.uploadmanager) };
			ApplicationsArrayAdapter listAdapter = new ApplicationsArrayAdapter(
					this, R.layout.imagelistitem, objects);
			setListAdapter(listAdapter);
			ytbLoginData = new YtbLoginData();
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(IMAGE_PATH_KEY, mImagePath);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		mImagePath = state.getString(IMAGE_PATH_KEY);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent;
		super.onListItemClick(l, v, position, id);
		switch (position) {
		case POSITION_MYCLOUD:
			intent = new Intent().setClass(this, FolderActivity.class);
			// CLEAR_TOP reuses a FolderActivity already in the back stack and drops the activities
			// above it, rather than stacking another browser; "/dav/" is the root path it opens.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("title",
					getResources().getString(R.string.myserver));
			intent.putExtra("path", "/dav/");
			startActivity(intent);
			break;
		case POSITION_VIDEOS:
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("video/*");
			// Code 1 marks a plain pick; its result is only sent to the server.
			startActivityForResult(intent, 1);

			break;

		case POSITION_VIDEOS_AND_YOUTUBE:
			if (ytbLoginData.checkYtbLogin()) {
				intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("video/*");
				// Code 2 marks a pick that is sent to the server and then submitted to YouTube.
				startActivityForResult(intent, 2);
			} else {
				notLoginYouTubedo();
			}
			break;
		case POSITION_UPLOAD_MANAGER:

			intent = new Intent(this, UploadListActivity.class);
			// The request code is POSITION_UPLOAD_MANAGER (3). onActivityResult closes this screen
			// when that activity returns KEYCODE_HOME (3) as its result code.
			startActivityForResult(intent, POSITION_UPLOAD_MANAGER);
			break;

		default:
			break;
		}
	}

	/**
	 * The dialog's OK opens YoutubeLoginActivity with YTBLOGIN_RETURN, and a successful result
	 * only shows a toast, so the user must tap the YouTube entry again afterwards.
	 */
	public void notLoginYouTubedo() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Warning");
		builder.setMessage(R.string.mustloginytb);
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						Intent intent = new Intent(ApplicationsActivity.this,
								YoutubeLoginActivity.class);
						startActivityForResult(intent, YTBLOGIN_RETURN);

					}
				});
		AlertDialog pdialog = builder.create();
		pdialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Checked before and apart from the RESULT_OK branch; finish() does not return, so the
		// rest of the method still runs.
		if (requestCode == POSITION_UPLOAD_MANAGER && resultCode == KeyEvent.KEYCODE_HOME) {
			finish();
		}
		if (resultCode == RESULT_OK) {

			// Path lookup and naming run before the switch, for the two video picks; the YouTube
			// screens return RESULT_OK without data.
			Uri uri = null;
			String filename = null;
			// data is read only for the two picks. A URI with no file path yields a null path,
			// which generateOutputName turns into null and so into ErrorDialog.
			if (requestCode == 1 || requestCode == 2) {
				uri = data.getData();
				filename = generateOutputName(requestCode, getRealPathFromURI(uri));
			}

			switch (requestCode) {
			case 1:
				if (filename == null) {
					ErrorDialog();

				} else {
					ContentResolver cr = getContentResolver();
					uploadToMycloud(uri, cr, filename);
				}
				break;
			case 2:
				if (filename == null) {
					ErrorDialog();

				} else {
					ContentResolver cr = getContentResolver();
					uploadToMycloud(uri, cr, filename);

					// Youtube Intent
					Intent intent = new Intent(this,
							YoutubeSubmitActivity.class);

					// The same URI feeds both the server copy and the submit screen; defaultTitle
					// is a fresh stamp and can differ by a second from the uploaded file name.
					intent.setData(data.getData());
					intent.putExtra("defaultTitle", this.getNowFileName());

					intent.putExtra("ytd_domain", ytdDomain);
					if (!Util.isNullOrEmpty(assignmentId)) {
						intent.putExtra("assignment_id", assignmentId);
					}
					// Its result reaches case SUBMIT_RETURN only when it is RESULT_OK; other
					// result codes show nothing.
					startActivityForResult(intent, SUBMIT_RETURN);
				}
				break;
			case SUBMIT_RETURN:
				Toast.makeText(this, "Youtube Upload Success!",
						Toast.LENGTH_LONG).show();
				break;
			case YTBLOGIN_RETURN:
				Log.i("Youtube login", "resultCode:" + resultCode);
				if (resultCode == RESULT_OK) {
					Toast.makeText(this, "Login Success!!", Toast.LENGTH_LONG)
							.show();

				}
				break;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Queries the content URI for the MediaStore DATA column, which holds a file path, and reads
	 * the first row. loadInBackground is called directly, so the query runs on the calling thread.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		CursorLoader loader = new CursorLoader(this, contentUri, proj, null,
				null, null);
		Cursor cursor = loader.loadInBackground();
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String path = cursor.getString(column_index);
		cursor.close();
		return path;
	}

	/**
	 * An exception while opening the stream is printed, and no upload starts. Otherwise
	 * UploadManager is run after the SaveTask finishes.
	 */
	private void uploadToMycloud(Uri uri, ContentResolver cr, String filename) {
		try {
			InputStream isFrom = cr.openInputStream(uri);

			SaveTask save_task = new SaveTask(isFrom, filename) {
				@Override
				protected void onPostExecute(Boolean result) {
					UploadManager.sharedInstance().run();
					super.onPostExecute(result);

				}
			};
			save_task.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shown when the picked file has no path or an unsupported extension.
	 */
	private void ErrorDialog() {
		AlertDialog.Builder ErrorDialogBuilder = new AlertDialog.Builder(this);
		ErrorDialogBuilder
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.video_not_support_title)
				.setMessage(R.string.video_not_support_msg)
				.setNegativeButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
							}
						}).show();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on each prepare, so clearing it first avoids duplicate entries and
		// the folder label shows the current stored path.
		menu.clear();
		UserDefault ud = UserDefault.sharedInstance();
		Resources r = getResources();
		MenuItem item = menu.add(r.getString(R.string.logout)).setIntent(
				new Intent(this, LoginActivity.class));
		item.setIcon(r.getDrawable(R.drawable.content_undo));

		SubMenu uploadMenu = menu.addSubMenu(r.getString(R.string.uploadlocation));
		uploadMenu.setIcon(r.getDrawable(R.drawable.av_upload));

		// Drops the first four characters of the stored path and URL-decodes the rest for display;
		// the label starts with the videos string, which onOptionsItemSelected matches with
		// startsWith.
		String imgpath = ud.getString("VdoUploadPath").substring(4);
		uploadMenu.add(r.getString(R.string.videos) + ": "
				+ URLDecoder.decode(imgpath));

		ud.getString("AdoUploadPath");

		item = menu.add(r.getString(R.string.about));
		item.setIcon(r.getDrawable(R.drawable.action_about));

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are recognised by title text, not by id; upload-folder entries use startsWith
		// because their titles carry ": path" after the name.
		String itemTitle = item.getTitle().toString();
		Resources r = getResources();

		Log.i("onOptionsItemSelected", itemTitle);

		if (itemTitle.equals(r.getString(R.string.logout))) {
			NetworkAccess.sharedInstance().logout();
			UserDefault.sharedInstance().remove("Password", true);
			finish();
		} else if (itemTitle.startsWith(r.getString(R.string.photos))) {
			Intent intent = new Intent(this, FolderManageListActivity.class);
			intent.putExtra("titleid", R.string.photos);
			intent.putExtra("type", "ImgUploadPath");
			startActivity(intent);
		} else if (itemTitle.startsWith(r.getString(R.string.videos))) {
			Intent intent = new Intent(this, FolderManageListActivity.class);
			intent.putExtra("titleid", R.string.videos);
			intent.putExtra("type", "VdoUploadPath");
			startActivity(intent);
		} else if (itemTitle.startsWith(r.getString(R.string.audios))) {
			Intent intent = new Intent(this, FolderManageListActivity.class);
			intent.putExtra("titleid", R.string.audios);
			intent.putExtra("type", "AdoUploadPath");
			startActivity(intent);
		} else if (itemTitle.equals(r.getString(R.string.slideshowsetting))) {
			showDialog(DIALOG_SLIDESHOW_SETTING_ID);
		} else if (itemTitle.equals(r.getString(R.string.about))) {
			Intent intent = new Intent(this, AboutDialog.class);
			startActivity(intent);
		} else if (itemTitle.equals(r.getString(R.string.myserver))) {
			Intent intent = new Intent().setClass(this, FolderActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("title",
					getResources().getString(R.string.myserver));
			intent.putExtra("path", "/dav/");
			startActivity(intent);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		Resources r = getResources();

		if (id == DIALOG_SLIDESHOW_SETTING_ID) {
			dialogBuilder.setTitle(r.getString(R.string.playeachslidefor));
			// The stored SlideShowDelay is the index of the chosen entry in
			// R.array.slideshowdelay, not a delay value; it also preselects that entry.
			dialogBuilder.setSingleChoiceItems(R.array.slideshowdelay,
					UserDefault.sharedInstance().getInt("SlideShowDelay"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							UserDefault.sharedInstance().putInt(
									"SlideShowDelay", which, true);
							dialog.dismiss();
						}
					});
			dialog = dialogBuilder.create();
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		try {
			UploadManager.sharedInstance().stopCurrentUpload();
		} catch (NullPointerException e) {
		}

		super.onDestroy();
	}

	/**
	 * Time of the last back press that showed the toast; 0 at first, so the first press always
	 * warns.
	 */
	private long exitTime = 0;

	@Override
	public void onBackPressed() {
		// Example: a press at t shows the toast; a second press at t+1500 ms gives 1500, which is
		// not over 2000, so the app logs out and exits, while a press at t+2500 warns again and
		// resets the timer.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			Toast.makeText(getBaseContext(), R.string.pressagaintoexit,
					Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else {
			NetworkAccess.sharedInstance().logout();
			finish();
			// Ends the whole process, not only this activity.
			System.exit(0);
		}
	}
}
