/*
 * Shows one picture at a time from a list of names passed in the launching intent, downloading
 * each as a JPEG from the ".webview/" folder under the given path. The prev and next buttons,
 * horizontal flings and the slideshow timer all go through nextButtonPressed or
 * previousButtonPressed. These move selectedIndex with wraparound and then call startRequest.
 * While the request field is non-null a download is pending and navigation is ignored;
 * onRequestResponse clears it when that same request answers. If UserDefault is not initialised,
 * the splash screen opens and this activity finishes.
 */
package com.raldanix.youtube;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.raldanix.youtube.request.BaseRequest;
import com.raldanix.youtube.request.DownloadBitmapRequest;
import com.raldanix.youtube.request.RequestListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PictureViewerActivity extends Activity implements RequestListener{	
	public static final String PICTURE_VIEWER_INTENT_LIST = "com.raldanix.isharing.PictureViewerActivity.list";
	public static final String PICTURE_VIEWER_INTENT_PATH = "com.raldanix.isharing.PictureViewerActivity.path";
	public static final String PICTURE_VIEWER_INTENT_INDEX = "com.raldanix.isharing.PictureViewerActivity.index";
	private String path;
	private String bmpPath;
	private byte[] webviewByteArray;
	private int selectedIndex;
	private
	String[] list;
	private ProgressDialog mdialog;
	private ProgressBar pBar;
	private ImageView image;
	private DownloadBitmapRequest request;
	private Bitmap webviewBmp;
	private GestureDetector gestureDetector;
	private Button toggleButton;
	private Handler handler;
	
	/**
	 * Ignored while a download is pending, so quick taps or flings cannot start a second request.
	 * With 5 names, index 4 wraps to 0.
	 */
	private void nextButtonPressed() {
		if (request == null) {
			selectedIndex ++;
			if (selectedIndex == list.length)
				selectedIndex = 0;
			startRequest();
		}
	}
	/**
	 * Mirror of nextButtonPressed: with 5 names, index 0 wraps to 4.
	 */
	private void previousButtonPressed() {
		if (request == null) {
			if (selectedIndex == 0)
				selectedIndex = list.length-1;
			else
				selectedIndex --;
			startRequest();
		}
	}
	private void startRequest() {
		// Drops the previous image's bitmap and bytes before the next one loads.
		webviewByteArray = null;
		webviewBmp = null;

	 if (request == null){
			try {
				// URLEncoder turns spaces into "+" and a literal "+" into "%2B", so the replace
				// only rewrites spaces. For example, "my pic" becomes path +
				// ".webview/my%20pic.jpg".
				String picture = path + ".webview/" + 
						(URLEncoder.encode(list[selectedIndex], "UTF-8")).replace("+", "%20") + ".jpg";
				
				pBar.setVisibility(View.VISIBLE);
				// This activity is the listener, so onRequestResponse receives the finished
				// request.
				request = new DownloadBitmapRequest(picture, this);
				request.execute();
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Non-null exactly while the slideshow is playing; it is also the Runnable posted to the
	 * handler.
	 */
	private NextAction action;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pictureviewer);
		UserDefault.sharedInstance();
		if (!UserDefault.isInit()) {
			startActivity(new Intent(this, SplashScreenActivity.class));
			finish();
		}
		else {
			
			
			pBar = (ProgressBar) findViewById(R.id.pictureviewprogress);
			image = (ImageView) findViewById(R.id.pictureviewimage);
			Intent intent = this.getIntent();
			list = intent.getStringArrayExtra(PICTURE_VIEWER_INTENT_LIST);
			path = intent.getStringExtra(PICTURE_VIEWER_INTENT_PATH);
			Log.i("PictureViewerActivity", "path : " +path);
			selectedIndex = intent.getIntExtra(PICTURE_VIEWER_INTENT_INDEX, 0);
			try {
				/*get folder path from download manager
				 * bmpPath*/
				String folderPath =  DownloadManager.sharedInstance().getDownloadRoot();
				
				bmpPath = folderPath + Uri.decode(path) + list[selectedIndex];
				
				
			}
			catch(NullPointerException e) {
				Log.i("PictureViewerActivity", "folderPath NullPointerException");
			}
			
			// Loads the picture at the intent's index, which defaults to 0.
			startRequest();
			
			
			Button prev = (Button) findViewById(R.id.pictureviewprevbutton);
			prev.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					previousButtonPressed();
				}
			});
			Button next = (Button) findViewById(R.id.pictureviewnextbutton);
			next.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					nextButtonPressed();
				}
			});
			
			handler = new Handler();
			toggleButton = (Button) findViewById(R.id.pictureviewtogglebutton);
			toggleButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (action != null) {
						// Removing the pending step stops the slideshow. A download already
						// running still finishes, but with action null it posts no further step.
						handler.removeCallbacks(action);
						action = null;
						toggleButton.setText(R.string.play);
						pBar.setVisibility(View.INVISIBLE);
					}else {
						action = new NextAction();
						// The slideshow delay is read in seconds and converted to milliseconds, so
						// 3 gives 3000.
						handler.postDelayed(action, UserDefault.sharedInstance().getSlideShowDelay() * 1000);
						toggleButton.setText(R.string.pause);
					}
				}
			});
			
			gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					// Only mostly horizontal flings count. A leftward fling, with negative
					// velocityX, goes to the next picture.
					if (Math.abs(velocityX) > Math.abs(velocityY)) {
						if (velocityX < 0) {
							nextButtonPressed();
						}
						else {
							previousButtonPressed();
						}
					}
					return true;
				}
			});
		}
		}

	@Override
	protected void onDestroy() {
		// A running slideshow ends with the screen, so no further step is posted.
		if (action != null) {
			handler.removeCallbacks(action);
			action = null;
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread through the handler. If a download is pending, nextButtonPressed
	 * makes this step do nothing.
	 */
	private class NextAction implements Runnable {
		public void run() {
			nextButtonPressed();			
		}
		
	}
	public void onRequestResponse(BaseRequest request) {
		// The identity check ignores any response that is not from the current request.
		if (this.request == request) {
			pBar.setVisibility(View.INVISIBLE);
			webviewBmp = (Bitmap)request.getResult();
			image.setImageBitmap(webviewBmp);
			// Clearing the field re-enables navigation and lets the next startRequest run.
			this.request = null;
			if (action != null) {
				// The next slide is scheduled only after this image has arrived, so the delay
				// counts from load completion.
				handler.postDelayed(action, UserDefault.sharedInstance().getSlideShowDelay() * 1000);
			}
			//bitmap to byte array
			try {
				webviewByteArray = bitmapTobyteArray(webviewBmp);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
		
		}
	}


/**
 * Compresses the bitmap to JPEG at quality 100. For a null bitmap the NullPointerException is
 * logged and null is returned.
 */
private byte[] bitmapTobyteArray(Bitmap bmp) throws IOException {
	
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	byte[] bMapArray = null;
	try {
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		bMapArray = baos.toByteArray();
		baos.close(); 
	}
	catch(NullPointerException e) {
		Log.i("ERROR_PictureViewerActivity", "bitmapTobyteArray_" + "NullPointerException");			
	}
	
	return bMapArray;
		
	}	
	
	public boolean onTouchEvent(MotionEvent event) {
		// Touches reach the fling listener only through the gesture detector.
		return gestureDetector.onTouchEvent(event);
	}
}
