/*
 * Copies an input stream on a background thread into a file named outputName in the upload
 * manager's directory. It returns true only if the copy and both closes finish without an
 * exception.
 */
package com.raldanix.youtube;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class SaveTask extends AsyncTask<Void, Void, Boolean>{

	private InputStream inputStream;
	private String outputName;
	
	public SaveTask(InputStream inputStream, String outputName) {
		this.inputStream = inputStream;
		this.outputName = outputName;
	}
	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean ret = new Boolean(false);
		try {
			FileOutputStream outputStream = new FileOutputStream(new File(UploadManager.sharedInstance().getUploadManagerDir(), outputName));
			byte []buf = new byte[1024];
			// Copies 1024-byte chunks until read returns 0 or -1.
			for (int count = inputStream.read(buf); count > 0; count = inputStream.read(buf)) {
				outputStream.write(buf, 0, count);
			}
			outputStream.close();
			inputStream.close();
			ret = new Boolean(true);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		// Any exception during opening, copying or closing leaves the result false.
		return ret;
	}

}
