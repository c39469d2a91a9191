package com.raldanix.youtube;

/**
 * One home entry: a drawable id and a string id.
 */
public class ApplicationsListItem
{
	private int icon;
	private int text;

	public ApplicationsListItem(int icon, int text)
	{
		this.icon = icon;
		this.text = text;
	}

	public int getIcon()
	{
		return icon;
	}

	public int getText()
	{
		return text;
	}
}
