/*
 * Shows the server's download tasks, fetched with a GetDownloaderListRequest. refresh starts a
 * fetch only while the progress bar is hidden, so only one fetch runs at a time. onRequestResponse
 * reads the returned stream as text, parses it into DownloaderListItem rows, binds them through an
 * adapter and hides the bar again. onCreate sends the user to the splash screen when UserDefault
 * is not initialised, and otherwise starts the first refresh.
 */
package com.raldanix.youtube;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raldanix.youtube.request.BaseRequest;
import com.raldanix.youtube.request.GetDownloaderListRequest;
import com.raldanix.youtube.request.RequestListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class DownloaderActivity extends ListActivity implements RequestListener {

	/**
	 * Visible while a list fetch is pending; refresh also uses its visibility as the guard against
	 * overlapping fetches.
	 */
	private ProgressBar mPb;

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
			// Reads 32 chars at a time until read returns -1 or 0. An IOException ends the loop
			// with the text gathered so far, and a null stream leaves the text empty, which gives
			// an empty list.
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
			} while (readCount > 0);
		}
		// One task a line: name, rate, downloaded size, total size and percentage, tab-separated.
		ArrayList<DownloaderListItem> items = new ArrayList<DownloaderListItem>();
		for (String line : result.toString().split("\n")) {
			String[] fields = line.split("\t");
			// Lines without exactly five fields are skipped. For example,
			// "a.mp4\t1KB/s\t2MB\t4MB\t50.0" gives one item at 50 percent. The fifth field, after
			// trimming, must parse as a float.
			if (fields.length == 5) {
				items.add(new DownloaderListItem(fields[0], fields[1], fields[2], fields[3], Float.parseFloat(fields[4].trim())));
			}
		}
		setListAdapter(new ArrayAdapter<DownloaderListItem>(this, R.layout.downloaderlistitem, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A row is inflated only when no recycled view is passed in; every field of a
				// recycled row is overwritten below.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.downloaderlistitem, parent, false);
				}
				DownloaderListItem item = getItem(position);
				((TextView) convertView.findViewById(R.id.downloaderlistitemtitle)).setText(item.getName());
				((TextView) convertView.findViewById(R.id.downloadlistitemrate)).setText(item.getRate());
				((TextView) convertView.findViewById(R.id.downloaderlistitemsize)).setText(item.getDownloadedSize() + " / " + item.getTotalSize());
				((TextView) convertView.findViewById(R.id.downloadlistitempercent)).setText(item.getPercentage() + "%");
				((ProgressBar) convertView.findViewById(R.id.downloaderlistitemprogress)).setProgress((int) item.getPercentage());
				return convertView;
			}
		});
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
			mPb = (ProgressBar) findViewById(R.id.folderlistprogress);
			refresh();
		}
	}
}
