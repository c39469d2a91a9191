/*
 * Holds one download task as parsed from the server's list. Every field except the percentage
 * keeps the display string it was given, and the float percentage fills the progress bar.
 */
package com.raldanix.youtube;

public class DownloaderListItem
{
	private String name;
	private String rate;
	private String downloadedSize;
	private String totalSize;
	private float percentage;
	
	public DownloaderListItem(String name, String rate, String downloadedSize, String totalSize, float percentage)
	{
		this.name = name;
		this.rate = rate;
		this.downloadedSize = downloadedSize;
		this.totalSize = totalSize;
		this.percentage = percentage;
	}
	
	public String getName()
	{
		return name;
	}

	public String getRate()
	{
		return rate;
	}
	
	public String getDownloadedSize()
	{
		return downloadedSize;
	}

	public String getTotalSize()
	{
		return totalSize;
	}
	
	public float getPercentage()
	{
		return percentage;
	}
}
