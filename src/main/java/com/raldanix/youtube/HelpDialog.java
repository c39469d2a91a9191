package com.raldanix.youtube;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * The help text MainActivity shows once, on the first start after install; OK closes it.
 */
public class HelpDialog extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpdialog);
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
	}
}
