/*
 * Base for folder-browsing screens that show DirListItem entries in either a ListView or a
 * GridView. Subclasses supply startRequest, which loads and shows data, and setSortRequest, which
 * applies a sort choice. A subclass must call abstractFolderActivityInit first, because it sets
 * the layout, creates the folder stack with a root entry, reads the intent path and issues the
 * first request. The options dialog leads to reload, view-type and sort dialogs, and setSort
 * orders a list in place while keeping the ".." entry at the top. Sort kind and direction are
 * static fields, so every instance in the process shares them.
 */
package com.raldanix.youtube;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Stack;

public abstract class AbstractFolderActivity extends Activity
	implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	/**
	 * One FolderData per folder level; the bottom entry holds the intent title and a null adapter.
	 */
	protected Stack<FolderData> mFolderDataStack;

	protected ListView mListView;
	protected GridView mGridView;
	protected String mPath;
	/**
	 * Static, so one value is shared by all instances and read through getDirListItem.
	 */
	protected static DirListItem item;

	protected ProgressBar pb;
	protected TextView tv;

	/**
	 * These values double as indexes into R.array.menutype, since the type dialog passes its
	 * selected index straight to setType.
	 */
	public static final int TYPE_LIST = 0;
	public static final int TYPE_GRID = 1;

	protected static final int DIALOG_SLIDESHOW_SETTING = 3;

	private static final int DIALOG_OPTIONS = 0;
	private static final int DIALOG_MENU_TYPE = 1;

	private static final int DIALOG_MENU_SORT = 2;
	
	/**
	 * These values match the indexes of R.array.menusort, since the sort dialog passes its
	 * selected index to setSortRequest.
	 */
	protected static final int SORT_NAME = 0;
	protected static final int SORT_DATE = 1;
	protected static final int SORT_TYPE = 2;
	protected static final int SORT_SIZE = 3;
	
	protected static int sortType = SORT_NAME;
	/**
	 * Holds SORT_UP (1) or SORT_DOWN (-1), so negating it flips the direction.
	 */
	protected static int sortCollection = 1;
	
	protected static final int SORT_UP = 1;
	protected static final int SORT_DOWN = -1;
	
	//Default is list type
	protected int type = TYPE_LIST;
	/**
	 * Track sort selection
	 */
	protected int sortChoice = SORT_NAME;
	public int getType(){
		return type;
	}
	public abstract void startRequest(View v);

	public static DirListItem getDirListItem(){
		return item;
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Resources r = getResources();

		switch (id) {
		case DIALOG_OPTIONS:
			//create options menu
			builder.setTitle(r.getString(R.string.options));
			// The indices must follow the order of R.array.folderlistoptions: 0 reloads, 1 chooses
			// the view type, 2 chooses the sort. selectMenuItem uses the same mapping.
			builder.setItems(R.array.folderlistoptions, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					case 0:
						startRequest(null);
						break;
					case 1:
						showDialog(DIALOG_MENU_TYPE);
						break;
					case 2:
						showDialog(DIALOG_MENU_SORT);
						break;
					}
				}
			});	
			dialog = builder.create();
			break;
			
		case DIALOG_MENU_TYPE:
			//dialog to select list or grid menu
			builder.setTitle(r.getString(R.string.menutype));
			// The current type is the checked item when the dialog is built. Choosing the view
			// already shown only dismisses the dialog.
			builder.setSingleChoiceItems(R.array.menutype, type, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {						
					if (type != which){
						setType(which);
						startRequest(null);
					}
					dialog.dismiss();
				}
			});
			dialog = builder.create();
			break;
			
		case DIALOG_MENU_SORT:
			//dialog to select sort option
			builder.setTitle(r.getString(R.string.menusort));
			builder.setSingleChoiceItems(R.array.menusort, 0, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					// A different sort kind resets the direction to ascending. Choosing the same
					// kind again passes the negated direction, for example 1 becomes -1. This code
					// does not update sortCollection in that branch, so whether repeated picks
					// keep toggling depends on setSortRequest.
					if(sortChoice != which){
						sortCollection = SORT_UP;
						setSortRequest(which, sortCollection);
						startRequest(null);
						sortChoice = which;
					}else{
						setSortRequest(which, -sortCollection);
						startRequest(null);
					}
					dialog.dismiss();
				}
			});
			dialog = builder.create();
			break;			
			
		case DIALOG_SLIDESHOW_SETTING:
			builder.setTitle(r.getString(R.string.playeachslidefor));
			// The stored "SlideShowDelay" value is an index into R.array.slideshowdelay, and the
			// chosen index is written back.
			builder.setSingleChoiceItems(R.array.slideshowdelay, UserDefault.sharedInstance().getInt("SlideShowDelay"), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					UserDefault ud = UserDefault.sharedInstance();
					ud.putInt("SlideShowDelay", which, true);
					dialog.dismiss();
				}
			});
			dialog = builder.create();
			break;
		}
		return dialog;
	}
	
	/**
	 * Uses the same index mapping as the options dialog, for callers that show their own menu.
	 */
	protected void selectMenuItem(int which) {
		switch(which){
		case 0:
			startRequest(null);
			break;
		case 1:
			showDialog(DIALOG_MENU_TYPE);
			break;
		case 2:
			showDialog(DIALOG_MENU_SORT);
			break;
		}		
	}
	
	/**
	 * setContentView must come before setType, because setType looks up both views by id.
	 */
	protected void abstractFolderActivityInit(){
		mFolderDataStack = new Stack<FolderData>();
		setContentView(R.layout.folderlist);
		setType(TYPE_LIST);

		Intent i = getIntent();

		tv = (TextView) findViewById(R.id.folderlisttitle);
		String title = i.getStringExtra("title");
		tv.setText(title);
		// "this.new" is required because FolderData is an inner class tied to this activity.
		mFolderDataStack.push(this.new FolderData(title, null));

		pb = (ProgressBar) findViewById(R.id.folderlistprogress);

		mPath = i.getStringExtra("path");
		
		startRequest(null);
	}
	
	/**
	 * Looks up both views on each call, hides one, and registers this activity as the click and
	 * long-click listener of the other.
	 */
	private void setType(int aType){
		type = aType;
		mListView = (ListView) findViewById(R.id.folderlistview);
		mGridView = (GridView)findViewById(R.id.foldergridview);
		
		if(type == TYPE_LIST){
			mGridView.setVisibility(View.GONE);
			mListView.setOnItemClickListener(this);
			mListView.setOnItemLongClickListener(this);
			mListView.setVisibility(View.VISIBLE);
		}else{
			mListView.setVisibility(View.GONE);
			mGridView.setOnItemClickListener(this);
			mGridView.setOnItemLongClickListener(this);
			mGridView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Set sort order and collection.
	 * @param sort Sort name, date, type and size.
	 * @param collection Sort Ascending and descending.
	 */
	public abstract void setSortRequest(int sort, int collection);
	
	/**
	 * Sorts the given list in place and returns that same list; an unknown sort code leaves it
	 * unchanged.
	 */
	protected ArrayList<DirListItem> setSort(ArrayList<DirListItem> adapter,
			int sort, final int collection) {
		
		switch(sort){
			case SORT_NAME:
				Collections.sort(adapter, new Comparator<DirListItem>(){
					public int compare(DirListItem d1, DirListItem d2) {
						int returnValue = 1;						
						// ".." is tested before the direction is applied, so the parent entry
						// stays first in both ascending and descending order.
						if(d1.getName().equals("..")){
							returnValue = -1;
						}else if(d2.getName().equals("..")){
							returnValue = 1;
						}else{
							returnValue = d1.getName().compareToIgnoreCase(d2.getName());
							if(collection != SORT_UP)
								return -returnValue;
						}
						return returnValue;
					}
				});
				break;
			case SORT_DATE:
				Collections.sort(adapter, new Comparator<DirListItem>(){
					public int compare(DirListItem d1, DirListItem d2) {
						int returnValue = 1;						
						if(d1.getName().equals("..")){
							returnValue = -1;
						}else if(d2.getName().equals("..")){
							returnValue = 1;
						}else{
							// Relies on the natural compareTo of whatever getDate returns.
							returnValue = d1.getDate().compareTo(d2.getDate());
							if(collection != SORT_UP)
								return -returnValue;
						}
						return returnValue;
					}
				});
				
				break;
			case SORT_TYPE:
				// ".." stays first. Lower types come first, and equal types fall back to a
				// case-insensitive name order; SORT_DOWN reverses both.
				Collections.sort(adapter, new Comparator<DirListItem>(){
					public int compare(DirListItem d1, DirListItem d2) {
						if (d1.getName().equals("..") || d2.getName().equals("..")) {
							return d1.getName().equals(d2.getName()) ? 0 : d1.getName().equals("..") ? -1 : 1;
						}
						int returnValue = d1.getType() == d2.getType() ? d1.getName()
								.compareToIgnoreCase(d2.getName()) : d1
								.getType() > d2.getType() ? 1 : -1;
						return collection != SORT_UP ? -returnValue : returnValue;
					}
				});
				break;
			case SORT_SIZE:
				Collections.sort(adapter, new Comparator<DirListItem>() {
					public int compare(DirListItem d1, DirListItem d2) {
						int returnValue = -1;
						if(d1.getName().equals("..")){
							returnValue = -1;
						}else if(d2.getName().equals("..")){
							returnValue = 1;
						}else{
							// Equal sizes fall back to ascending name order, which the direction
							// does not reverse. For 10 against 20 bytes, ascending returns -1 so
							// the smaller item comes first, and descending returns 1.
							if (d1.getContentLength() == d2.getContentLength()){
								returnValue = d1.getName().compareToIgnoreCase(
										d2.getName());
							}
							else{
								if (d1.getContentLength() > d2.getContentLength()) {
									if (collection != SORT_UP)
										return -1;
									else
										return 1;
								} else {
									if (collection != SORT_UP)
										return 1;
									else
										return -1;
								}
							}
						}
						return returnValue;
					}
				});
				
				break;
		}
		return adapter;
	}

	/**
	 * Pairs a folder title with the adapter that shows its contents.
	 */
	protected class FolderData
	{
		protected FolderData(String title, FolderArrayAdapter fad)
		{
			this.title = title;
			this.adapter = fad;
		}

		protected String title;
		protected FolderArrayAdapter adapter;
	}
}
