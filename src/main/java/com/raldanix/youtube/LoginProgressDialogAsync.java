/*
 * Shows a non-cancelable spinner during a login and polls NetworkAccess progress about every 100
 * ms on a background thread. It publishes the value so the message reads as the wait text followed
 * by "...n/5". The loop ends only when bRunning is cleared, either by beforeCancel (called by the
 * activity or by a back press) or by onPostExecute. setWaitMsg must be called before execute,
 * because onPreExecute reads the static message.
 */
package com.raldanix.youtube;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

public class LoginProgressDialogAsync extends AsyncTask<Integer, Integer, String> {
    	
	    private ProgressDialog mDialog;
	    private int progressTag;
	    private static String waitMsg;
	    Context context;
	    NetworkAccess access = NetworkAccess.sharedInstance();
	    /**
	     * Written on the UI thread and read by the background loop; volatile makes the change
	     * visible to that loop.
	     */
	    volatile boolean bRunning;

		public LoginProgressDialogAsync(Context context) {
	    	this.context = context;
	    	this.mDialog = new loginProgressDialog(this.context);
	    	this.bRunning = true;
	    }
		
		public static void setWaitMsg(String str){
			waitMsg = str;
		}
		/**
		 *		Before doInBackground starts
		 */
		@Override
	    protected void onPreExecute() {
			access.setProgress(0);
			progressTag = 0 ;
			
			this.mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	this.mDialog.setMax(100);
	        this.mDialog.setMessage(waitMsg);
	        this.mDialog.setIndeterminate(false);
	        this.mDialog.setCancelable(false);
	        this.mDialog.show();
	    }

		/**
		 *		Polls the login progress until stopped
		 */
		@Override
	    protected String doInBackground(Integer... params) {
			while(bRunning){
				progressTag = access.getProgress();
				
				// A progress value above 5 is reset to 0 in NetworkAccess as well as here. For
				// example, 6 is published as 0/5.
				if (progressTag > 5){
					access.setProgress(0);
					progressTag = 0;
				}

				this.publishProgress(progressTag);
				SystemClock.sleep(100);
			}
	        return null;
	    }


		/**
		 *		onProgressUpdate use this.publishProgress
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			
			this.mDialog.setMessage(waitMsg + "..." + values[0] + "/5");
		}
		
		protected void beforeCancel(){
			bRunning = false;
			progressTag = 0 ;
			access.setProgress(0);
			access.cancelAllAsync();
			this.mDialog.dismiss();
			
		}

		
		/**
		 *		If doInBackground over
		 */
		@Override
		protected void onPostExecute(String result) {
			// The isShowing check makes the shutdown run only if beforeCancel has not already
			// dismissed the dialog.
			if(this.mDialog.isShowing()){
				access.cancelAllAsync();
				access.setProgress(0);
				bRunning = false;
				progressTag = 0 ;
				this.mDialog.dismiss();
			}
		}

		public class loginProgressDialog extends ProgressDialog {
		    public loginProgressDialog(Context _context) {
		    	super(_context);
		    }

		    @Override
		    public void onBackPressed() {
		        // Network work is cancelled and polling stopped before the default back handling
		        // closes the dialog.
		        access.cancelAllAsync();
		        beforeCancel();
		        super.onBackPressed();
		    }
		}
		
	 
	}
