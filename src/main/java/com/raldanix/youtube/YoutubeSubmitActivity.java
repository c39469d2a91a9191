/*
 * Reads the title, description, tags and private flag from the form. A background task then gets a
 * ClientLogin token and posts a multipart/related body: an Atom entry filled from the gdata raw
 * template, followed by the video read from the intent's content Uri. The upload succeeds only on
 * HTTP 201 with a yt:videoid element in the answer. That id is the task's result, and a null
 * result leaves the screen open with a toast.
 */
package com.raldanix.youtube;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.raldanix.youtube.tools.Authorizer;
import com.raldanix.youtube.tools.ClientLoginAuthorizer;
import com.raldanix.youtube.tools.YtbLoginData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Uploads the video in the intent's data to YouTube with the typed title, description, tags and
 * private flag, signed in with the stored YouTube account. Finishes with RESULT_OK on success; a
 * failure toasts and stays.
 */
public class YoutubeSubmitActivity extends Activity
{
	private static final String UPLOAD_URL = "http://uploads.gdata.youtube.com/feeds/api/users/default/uploads";
	/**
	 * The multipart boundary: it separates the Atom part from the video bytes and, followed by --,
	 * ends the body.
	 */
	private static final String BOUNDARY = "f93dcbA3";

	private Uri videoUri;
	private EditText titleText;
	private EditText descriptionText;
	private EditText tagsText;
	private CheckBox privateBox;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.youtubedialog);

		if (!UserDefault.isInit())
		{
			startActivity(new Intent(this, SplashScreenActivity.class));
			finish();
		}
		else
		{
			videoUri = getIntent().getData();
			titleText = (EditText) findViewById(R.id.submitTitle);
			descriptionText = (EditText) findViewById(R.id.submitDescription);
			tagsText = (EditText) findViewById(R.id.submitTags);
			privateBox = (CheckBox) findViewById(R.id.privateCheckBox);
			titleText.setText(getIntent().getStringExtra("defaultTitle"));

			findViewById(R.id.submitButton).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Runs on the thread pool, so the upload doesn't wait behind work queued on
					// AsyncTask's serial executor.
					new SubmitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
			findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					finish();
				}
			});
		}
	}

	private String readTemplate() throws IOException
	{
		InputStream in = getResources().openRawResource(R.raw.gdata);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// read returns -1 at the end of the stream, which ends the loop. The bytes are decoded as
		// UTF-8 only once all are in, so a character split across two reads stays whole.
		for (int count = in.read(buf); count > 0; count = in.read(buf))
		{
			out.write(buf, 0, count);
		}
		in.close();
		return out.toString("UTF-8");
	}

	/**
	 * Sends the Atom entry and the video as one multipart/related body and returns the new
	 * video's id.
	 */
	private String upload(String token, String title, String description, String tags, boolean isPrivate) throws IOException
	{
		// The template takes four %s values in this order. The user's text is HTML-escaped so
		// characters such as < or & can't break the XML, and the private flag adds an empty
		// yt:private element or nothing.
		String entry = String.format(readTemplate(), TextUtils.htmlEncode(title), TextUtils.htmlEncode(description),
				TextUtils.htmlEncode(tags), isPrivate ? "<yt:private/>" : "");
		String type = getContentResolver().getType(videoUri);
		String head = "--" + BOUNDARY + "\r\nContent-Type: application/atom+xml; charset=UTF-8\r\n\r\n" + entry
				+ "\r\n--" + BOUNDARY + "\r\nContent-Type: " + (type == null ? "video/*" : type)
				+ "\r\nContent-Transfer-Encoding: binary\r\n\r\n";
		String tail = "\r\n--" + BOUNDARY + "--\r\n";
		// SequenceInputStream reads the head, the video and the tail one after another, so the
		// video is streamed rather than held in memory.
		InputStream body = new SequenceInputStream(Collections.enumeration(Arrays.asList(
				new ByteArrayInputStream(head.getBytes("UTF-8")),
				getContentResolver().openInputStream(videoUri),
				new ByteArrayInputStream(tail.getBytes("UTF-8")))));

		HttpPost post = new HttpPost(ClientLoginAuthorizer.getUrl(UPLOAD_URL));
		post.setHeader("Authorization", "GoogleLogin auth=" + token);
		post.setHeader("GData-Version", "2");
		post.setHeader("X-GData-Key", "key=" + getString(R.string.dev_key));
		post.setHeader("Slug", videoUri.getLastPathSegment());
		// A length of -1 means unknown, so HttpClient sends the body chunked.
		InputStreamEntity entity = new InputStreamEntity(body, -1);
		entity.setContentType("multipart/related; boundary=\"" + BOUNDARY + "\"");
		post.setEntity(entity);

		HttpResponse response = new DefaultHttpClient().execute(post);
		String answer = EntityUtils.toString(response.getEntity());
		Matcher matcher = Pattern.compile("<yt:videoid>([^<]+)</yt:videoid>").matcher(answer);
		// Both a 201 status and a videoid element are required, and any other answer becomes the
		// exception's message. For example, an answer holding <yt:videoid>abc</yt:videoid> returns
		// abc.
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED || !matcher.find())
		{
			throw new IOException(answer);
		}
		return matcher.group(1);
	}

	/**
	 * Gets a token for the stored account, then uploads; the result is the video id, or null.
	 */
	private class SubmitTask extends AsyncTask<Void, Void, String>
	{
		/**
		 * These initialisers run when the click handler constructs the task on the main thread, so
		 * the views are read there and not in doInBackground.
		 */
		private String title = titleText.getText().toString();
		private String description = descriptionText.getText().toString();
		private String tags = tagsText.getText().toString();
		private boolean isPrivate = privateBox.isChecked();
		private String videoId = null;

		@Override
		protected String doInBackground(Void... params)
		{
			YtbLoginData ytbLoginData = new YtbLoginData();
			// checkYoutubeLogin calls the listener before it returns, so videoId is already set,
			// or still null, when the return below reads it.
			new ClientLoginAuthorizer(YoutubeSubmitActivity.this).checkYoutubeLogin(ytbLoginData.getYtbusername(), ytbLoginData.getYtbpassword(),
					new Authorizer.AuthorizationListener<String>()
			{
				public void onSuccess(String token)
				{
					try
					{
						videoId = upload(token, title, description, tags, isPrivate);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}

				// A cancel leaves videoId null, which onPostExecute reports as a failed upload.
				public void onCanceled()
				{
				}

				public void onError(Exception e)
				{
					e.printStackTrace();
				}
			});
			return videoId;
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (result != null)
			{
				setResult(RESULT_OK);
				finish();
			}
			else
			{
				Toast.makeText(YoutubeSubmitActivity.this, R.string.uploadfail, Toast.LENGTH_LONG).show();
			}
		}
	}
}
