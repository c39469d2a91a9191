package com.raldanix.youtube;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.raldanix.youtube.request.BaseRequest;
import com.raldanix.youtube.request.GetDownloaderListRequest;
import com.raldanix.youtube.request.RequestListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DownloaderActivity extends ListActivity implements RequestListener {

	private ProgressBar mPb;

	/**
	 * The progress bar's visibility works as a busy flag. A new request is sent only after the
	 * last response has come in.
	 */
	public void refresh() {
		if (mPb.getVisibility() == View.INVISIBLE) {
			GetDownloaderListRequest req = new GetDownloaderListRequest(this);
			req.execute();
			mPb.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onRequestResponse(BaseRequest request) {
		InputStream input = (InputStream) request.getResult();
		StringBuffer result = new StringBuffer();
		if (input != null) {
			char[] inputBuffer = new char[32];
			int readCount;
			InputStreamReader isr = new InputStreamReader(input);
			do {
				try {
					readCount = isr.read(inputBuffer, 0, 32);
					if (readCount > 0)
						result.append(inputBuffer, 0, readCount);
				} catch (IOException e) {
					e.printStackTrace();
					readCount = -1;
				}
			} while (readCount == 32);
		}
		mPb.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folderlist);

		if (!UserDefault.sharedInstance().isInit()) {
			Intent intent = new Intent(this, SplashScreenActivity.class);
			startActivity(intent);
			finish();
		} else {
			// mPb is set only when init is done. Otherwise the activity finishes and hands off to
			// the splash screen.
			mPb = (ProgressBar) findViewById(R.id.folderlistprogress);
		}
	}
}
