/*
 * Runs one HTTP request off the main thread and passes the outcome to a RequestListener. A
 * subclass sets mURLString and may override createConnection to send another HTTP method and
 * isStatusOK to accept another success code. doInBackground calls startRealRequest, which calls
 * createConnection (and through it createURL) and then sets timeouts and executes. On success
 * mData holds the response body, and onPostExecute closes it after the listener returns. The
 * static flags on CheckDeviceRequest and GenHashResult2 and the timeout flag here are shared by
 * every request.
 */
package com.raldanix.youtube.request;

import android.os.AsyncTask;
import android.util.Log;

import com.raldanix.youtube.NetworkAccess;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class BaseRequest extends AsyncTask<Void, Void, Void>
{
	protected RequestListener mListener;
	protected InputStream mData;
	protected HttpUriRequest mRequest;
	protected DefaultHttpClient mClient;
	protected String mURLString;
	protected boolean statusOK;
	protected long contentSize;
	/**
	 * Set by any request whose execute times out, and left true until a caller clears it with
	 * setTimeoutKey.
	 */
	private static boolean TimeoutKey = false;
	
	protected HttpParams httpParameters = new BasicHttpParams();
	
	/**
	 * Milliseconds; the three login pairs apply only to a request made while GenHashResult2's
	 * login flag is raised, picked by LAN, UPnP or proxy mode.
	 */
	protected int ipLoginTimeoutConnection = 3000;
	protected int upnpLoginTimeoutConnection = 10000;
	protected int proxyLoginTimeoutConnection= 30000;
	protected int TimeoutConnection = 60000;
	protected int ipLoginTimeoutSocket = 5000;
	protected int upnpLoginTimeoutSocket = 12000; 
	protected int proxyLoginTimeoutSocket = 20000; 
	protected int TimeoutSocket = 60000; 
	
 	protected BaseRequest(RequestListener listener)
	{
 		mClient = new DefaultHttpClient(httpParameters);
		mListener = listener;
		mData = null;
		// statusOK stays false unless startRealRequest gets a status code that isStatusOK accepts.
		statusOK = false;
		mClient = new DefaultHttpClient();
	}
 	
 	protected String createURL()
	{
		NetworkAccess na = NetworkAccess.sharedInstance();
		String url = null;

		try 
		{
			if(na.isIPAccessible())
			{
				url = "http://" + na.getLanIP() + mURLString;	
			}
			else if(na.getUseUpnpKey() && na.getUselanIPKey()==false &&CheckDeviceRequest.CheckDeviceRequestKey==false && GenHashResult2.GenHashResult2Key==false)
			{
				url = "http://" + na.getUpnp() + mURLString;
			}						
			else if(na.getUselanIPKey() && CheckDeviceRequest.CheckDeviceRequestKey==false && GenHashResult2.GenHashResult2Key==false)
			{
				url = "http://" + na.getLanIP() + mURLString;
			}
			else if( CheckDeviceRequest.CheckDeviceRequestKey==true)
			{
				url = mURLString;
				CheckDeviceRequest.CheckDeviceRequestKey=false;
			}
			else if( GenHashResult2.GenHashResult2Key==true)
			{
				url = mURLString;	
				GenHashResult2.GenHashResult2Key=false;
			}
			else // 外網
			{
				url = "http://" + na.getServer() + mURLString;				
			}

		}
		catch(Exception e)
		{
			Log.i("ERROR_BaseRequest","createURL() null error");
			e.printStackTrace();
		}
		
		return url;
	}
	
	/**
	 * Builds the GET that startRealRequest executes; each override must assign mRequest, because
	 * that field is what gets sent.
	 */
	protected void createConnection()
	{
		mRequest = new HttpGet(createURL());
		mRequest.setHeader("User-Agent", "Apache-HttpClient/MyiSharing2 (java1.4)");
	}
	
	/**
	 * Only 200 counts here; subclasses override this for 201 or 207.
	 */
	protected boolean isStatusOK(int statusCode)
	{	
		boolean ret = false;
		
		if (statusCode == HttpStatus.SC_OK) // 200 = OK
		{
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * createConnection runs first, so a login flag raised inside GenHashResult2.createURL is
	 * already set when the timeout branches below read it. The flag is cleared when used, so the
	 * next request gets the client defaults. A timeout sets TimeoutKey and leaves response null,
	 * so statusOK stays false.
	 */
	private void startRealRequest() throws IOException
	{
		NetworkAccess na = NetworkAccess.sharedInstance();
		createConnection();
		
		HttpResponse response;
		
		try
		{
			httpParameters = new BasicHttpParams();
			// The new client keeps the redirect handling a subclass set (GenHashRequest's moves the server)
			RedirectStrategy redirectStrategy = mClient.getRedirectStrategy();
			mClient=new DefaultHttpClient(httpParameters);
			mClient.setRedirectStrategy(redirectStrategy);
			
 			if(na.getUselanIPKey()&&GenHashResult2.GenHashResult2LoginKey)	
 			{
 				HttpConnectionParams.setConnectionTimeout(httpParameters, ipLoginTimeoutConnection);
 				HttpConnectionParams.setSoTimeout(httpParameters, ipLoginTimeoutSocket);
 				GenHashResult2.GenHashResult2LoginKey=false;
 			}
 			else if(na.getUseUpnpKey()&&GenHashResult2.GenHashResult2LoginKey)	//UPnP
 			{
 				HttpConnectionParams.setConnectionTimeout(httpParameters, upnpLoginTimeoutConnection);
 				HttpConnectionParams.setSoTimeout(httpParameters, upnpLoginTimeoutSocket);
 				GenHashResult2.GenHashResult2LoginKey=false;
 			}
 			else if(na.getUseProxyKey()&&GenHashResult2.GenHashResult2LoginKey)	//Proxy
 			{
 				HttpConnectionParams.setConnectionTimeout(httpParameters, proxyLoginTimeoutConnection);
 				HttpConnectionParams.setSoTimeout(httpParameters, proxyLoginTimeoutSocket);
 				GenHashResult2.GenHashResult2LoginKey=false;
 				na.setUseProxyKey(false);
 			}

			HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
		    HttpClientParams.setRedirecting(httpParameters, true);
		    
			response = null;
			
			try 
			{
				response = mClient.execute(mRequest);
			} 
			catch (InterruptedIOException e) 
			{
				Log.i("TAG", "TimeOut:response = mClient.execute(mRequest)");
				setTimeoutKey(true);
			}			

			if (response!=null && isStatusOK(response.getStatusLine().getStatusCode()) )
			{
				contentSize = response.getEntity().getContentLength();
				mData = response.getEntity().getContent();
				statusOK = true;
			}
		}
		catch (ClientProtocolException e) 
		{
			e.printStackTrace();
		}		
	}
	
	public Object getResult()
	{
		return mData;
	}
	
	@Override
	protected void onPreExecute()
	{
	}
	
	@Override
	protected Void doInBackground(Void... params)
	{
		try
		{
			startRealRequest();
		}
		catch (IOException e)
		{

		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result)
	{
		// The listener is called once and then dropped, and the body stream is closed only after
		// it returns, so mData must be read inside onRequestResponse.
		if (mListener != null)
		{
			mListener.onRequestResponse(this);
			mListener = null;
		}
		
		if (mData != null)
		{
			try
			{
				mData.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			mData = null;
		}
	}
	
	public boolean isStatusOK()
	{
		return statusOK;
	}
	
	/**
	 * With mListener cleared, onPostExecute notifies nobody, and DownloadRequest's copy loop
	 * stops.
	 */
	public void abort()
	{
		if (mRequest != null)
		{
			mRequest.abort();
		}
		
		mListener = null;
	}

	public static boolean isTimeoutKey() 
	{
		return TimeoutKey;
	}

	public static void setTimeoutKey(boolean timeoutKey) 
	{
		TimeoutKey = timeoutKey;
	}
}
