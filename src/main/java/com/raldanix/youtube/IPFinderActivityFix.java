/*
 * Fetches the device list from the host named by the Proxy setting and shows one row per device,
 * as name and LAN address. A tap returns that device's address to the caller through setResult.
 * onCreate starts the first fetch and the find button repeats it. find and onRequestResponse share
 * the progress bar as an in-flight flag. onRequestResponse fills mAddresses in the same order as
 * the rows, so a tapped position indexes it directly.
 */
package com.raldanix.youtube;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.raldanix.youtube.request.BaseRequest;
import com.raldanix.youtube.request.RequestListener;
import com.raldanix.youtube.request.XMLRequest;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Lists the NAS devices the proxy server (the Proxy setting) knows; a tap returns the device's
 * address as EXTRA_SERVER_IP.
 */
public class IPFinderActivityFix extends ListActivity implements RequestListener
{
	public static final String EXTRA_SERVER_IP = "com.raldanix.isharing.EXTRA_SERVER_IP";

	private ProgressBar mPb;
	private ArrayList<String> mAddresses = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ipfinder);

		if (!UserDefault.isInit())
		{
			startActivity(new Intent(this, SplashScreenActivity.class));
			finish();
		}
		else
		{
			mPb = (ProgressBar) findViewById(R.id.progressBar1);
			findViewById(R.id.find_button).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					find();
				}
			});
			find();
		}
	}

	private void find()
	{
		// A visible progress bar means a request is still out, so another tap sends nothing until
		// onRequestResponse hides the bar.
		if (mPb.getVisibility() != View.VISIBLE)
		{
			mPb.setVisibility(View.VISIBLE);
			new XMLRequest(this)
			{
				@Override
				protected String createURL()
				{
					return "http://" + UserDefault.sharedInstance().getString(UserDefault.KEY_PROXY) + "/gui/device_list";
				}
			}.execute();
		}
	}

	@Override
	public void onRequestResponse(BaseRequest request)
	{
		ArrayList<String> names = new ArrayList<String>();
		// Cleared on every answer, so a failed fetch with a null result leaves an empty list
		// rather than stale addresses.
		mAddresses.clear();
		Document result = (Document) request.getResult();
		if (result != null)
		{
			NodeList devices = result.getElementsByTagName("device");
			for (int i = 0; i < devices.getLength(); i++)
			{
				Element device = (Element) devices.item(i);
				// Each device must carry lanip and name elements, and only the first of each is
				// read; a row reads as name (lanip).
				String address = device.getElementsByTagName("lanip").item(0).getTextContent();
				mAddresses.add(address);
				names.add(device.getElementsByTagName("name").item(0).getTextContent() + " (" + address + ")");
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, R.layout.listitem, R.id.ListItemText, names));
		mPb.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		setResult(RESULT_OK, new Intent().putExtra(EXTRA_SERVER_IP, mAddresses.get(position)));
		finish();
	}
}
