/*
 * Posts the account's e-mail and password as a ClientLogin form and hands the listener the Auth
 * value from the answer. checkYoutubeLogin and the video upload both build their URLs through
 * getUrl. When the YtbServer setting is set, getUrl sends them to that host instead of Google.
 */
package com.raldanix.youtube.tools;

import android.content.Context;

import com.raldanix.youtube.UserDefault;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Signs in to YouTube with ClientLogin. It blocks until the answer is in, so callers run it off the
 * main thread; the listener gets the Auth token or the error.
 */
public class ClientLoginAuthorizer
{
	private static final String CLIENT_LOGIN_URL = "https://www.google.com/accounts/ClientLogin";

	private Context context;

	public ClientLoginAuthorizer(Context context)
	{
		this.context = context;
	}

	/**
	 * Google's address, or its path on the host the YtbServer setting names.
	 */
	public static String getUrl(String googleUrl)
	{
		String server = UserDefault.sharedInstance().getString(UserDefault.KEY_YTB_SERVER);
		if (Util.isNullOrEmpty(server))
		{
			return googleUrl;
		}
		return "http://" + server + googleUrl.substring(googleUrl.indexOf('/', "https://".length()));
	}

	public void checkYoutubeLogin(String username, String password, Authorizer.AuthorizationListener<String> listener)
	{
		try
		{
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			form.add(new BasicNameValuePair("accountType", "HOSTED_OR_GOOGLE"));
			form.add(new BasicNameValuePair("Email", username));
			form.add(new BasicNameValuePair("Passwd", password));
			form.add(new BasicNameValuePair("service", "youtube"));
			form.add(new BasicNameValuePair("source", context.getPackageName()));

			HttpPost post = new HttpPost(getUrl(CLIENT_LOGIN_URL));
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			HttpResponse response = new DefaultHttpClient().execute(post);
			String body = EntityUtils.toString(response.getEntity());

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				// The body is read line by line, and the first line starting with Auth= gives the
				// token.
				for (String line : body.split("\n"))
				{
					if (line.startsWith("Auth="))
					{
						listener.onSuccess(line.substring("Auth=".length()).trim());
						return;
					}
				}
			}
			// A 200 without an Auth line, or any other status, reports the trimmed body as the
			// error.
			listener.onError(new IOException(body.trim()));
		}
		catch (Exception e)
		{
			// Network and encoding failures reach the listener as well.
			listener.onError(e);
		}
	}
}
