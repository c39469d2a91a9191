/*
 * Binds each ApplicationsListItem to a row inflated from the layout given to the constructor. The
 * icon comes from the item's drawable id, the text from its string id, and the row's button is
 * hidden.
 */
package com.raldanix.youtube;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Home rows in the imagelistitem layout: the entry's icon and text, without the download button.
 */
public class ApplicationsArrayAdapter extends ArrayAdapter<ApplicationsListItem>
{
	private int resource;

	public ApplicationsArrayAdapter(Context context, int resource, ApplicationsListItem[] objects)
	{
		super(context, resource, objects);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			// Inflates only when no recycled row is handed in; a reused row keeps its old views,
			// which the lines below overwrite.
			convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		ApplicationsListItem item = getItem(position);
		((ImageView) convertView.findViewById(R.id.ImageListItemImage)).setImageResource(item.getIcon());
		((TextView) convertView.findViewById(R.id.ImageListItemText)).setText(item.getText());
		convertView.findViewById(R.id.ImageListItemButton).setVisibility(View.GONE);
		return convertView;
	}
}
