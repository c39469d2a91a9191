/*
 * Builds each upload row: a thumbnail or type icon, a progress bar, the file name and a play/pause
 * button. The button either stops the running upload or starts this row's file, and then refreshes
 * the list. Thumbnail decoding runs on each item's own thread. When it finishes it sends a message
 * to this adapter's Handler, which refreshes the list on the Handler's thread, and the next bind
 * shows the decoded bitmap.
 */
package com.raldanix.youtube;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

public class UploadListArrayAdapter extends ArrayAdapter<UploadListItem>
{	
	private class ButtonClickListener implements View.OnClickListener
	{
		private int position;
		
		/**
		 * The position is captured when the row is bound; getView creates a new listener on every
		 * bind, so recycled rows get the correct position.
		 */
		private ButtonClickListener(int position)
		{
			this.position = position;
		}
		public void onClick(View v)
		{
			UploadManager uploadManager = UploadManager.sharedInstance();
			UploadListItem item = UploadListArrayAdapter.this.getItem(position);
			String currentUpload = uploadManager.getCurrentUpload();
			// If this row is the one uploading, it is stopped. Otherwise startUpload is called,
			// which stops any current upload first, so only one upload runs at a time.
			if((currentUpload != null) && (currentUpload.equals(item.getName()))){
				uploadManager.stopCurrentUpload();
			}
			else
			{
				uploadManager.startUpload(item.getName());
			}
			
			// Refreshes the list so each row's button switches between the play and pause icons.
			UploadListArrayAdapter.this.notifyDataSetChanged();
		}
	}
	
    public UploadListArrayAdapter(Context context, int textViewResourceId, List<UploadListItem> objects)
    {
        super(context, textViewResourceId, objects);
    }
    
    /**
     * A Handler with no arguments binds to the Looper of the thread that builds the adapter. The
     * item threads post here so that notifyDataSetChanged runs on that thread.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
        	UploadListArrayAdapter.this.notifyDataSetChanged();
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        LayoutInflater layoutInflater;

        if(view == null)
        {
            layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.uploadlistitem, null);
        }

        UploadListItem item = getItem(position);
        String name = item.getName();
        // The upper-cased copy makes the extension checks case-insensitive; for example "a.Png"
        // matches PNG.
        String subName = name.toUpperCase();
        //set logo
        ImageView imageView = (ImageView) view.findViewById(R.id.UploadListItemImage);
        Bitmap bitmap = item.getThumbnail();
        if(bitmap != null)
        {
        	imageView.setImageBitmap(bitmap);
        }
        else if(subName.endsWith("JPG") || subName.endsWith("BMP") || subName.endsWith("PNG") || subName.endsWith("GIF"))
		{
			// A placeholder icon is shown until the thumbnail thread finishes; the refresh it
			// triggers then takes the bitmap branch.
			imageView.setImageResource(R.drawable.photos);
			item.loadThumbnail(handler);
		}
		else if(subName.endsWith("3GP") || subName.endsWith("MP4") || subName.endsWith("AVI") || subName.endsWith("MOV") || subName.endsWith("MPG") || subName.endsWith("MPEG"))
		{
			imageView.setImageResource(R.drawable.video);
		}
		else if(subName.endsWith("MP3") || subName.endsWith("3GPP") || subName.endsWith("WMA") || subName.endsWith("AIF")) 
		{
			imageView.setImageResource(R.drawable.audio);
		}
		else
		{
			imageView.setImageDrawable(null);
		}

        //set progress bar
        ProgressBar progBar = (ProgressBar) view.findViewById(R.id.UploadListItemBar);
        progBar.setProgress((int) item.getProgress());
        
        //set name
        TextView textView = (TextView) view.findViewById(R.id.UploadListItemText);
        textView.setText(name);
        
        //set action button
        ImageButton button = (ImageButton) view.findViewById(R.id.UploadListItemButton);
        if(item.isUploading())
        {
        	button.setImageResource(R.drawable.pause);
        }
        else
        {
        	button.setImageResource(R.drawable.play);
        }
        // Keeping the button unfocusable lets taps on the rest of the row still reach
        // onListItemClick.
        button.setFocusable(false);
        button.setOnClickListener(new ButtonClickListener(position));
        
        //done
        return view;
    }
}
