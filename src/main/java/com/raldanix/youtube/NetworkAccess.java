package com.raldanix.youtube;

import android.app.Application;
import android.os.AsyncTask;

import com.raldanix.youtube.request.BaseRequest;
import com.raldanix.youtube.request.CheckDeviceRequest;
import com.raldanix.youtube.request.GenHashRequest;
import com.raldanix.youtube.request.GenHashResult2;
import com.raldanix.youtube.request.LoginRequest;
import com.raldanix.youtube.request.LogoutRequest;
import com.raldanix.youtube.request.RequestListener;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the NAS session (server, account, hash and the device facts of the login answer) and runs
 * the login and logout requests. An address logs in with GenHashRequest then LoginRequest; a device
 * name asks the proxy with CheckDeviceRequest, then tries GenHashResult2 on the LAN address, the
 * UPnP address and name.<Proxy> in turn. Requests run on AsyncTask.THREAD_POOL_EXECUTOR, because
 * LoginProgressDialogAsync holds the serial executor while a login runs.
 */
public class NetworkAccess implements RequestListener
{
	private static NetworkAccess instance = null;
	private static String loginFailReason = null;

	private NetworkAccessResponse mResponse;
	private ArrayList<BaseRequest> mRequests = new ArrayList<BaseRequest>();

	private String server;
	private String user;
	private String password;
	private String hash;
	private String deviceName;
	private String lanIP;
	private String upnp;
	private String serverName;
	private String blocks;
	private String available;
	private String used;
	private int percent;
	private boolean ipAccessible;
	private boolean useUpnpKey;
	private boolean uselanIPKey;
	private boolean useProxyKey;
	private int progress;

	private NetworkAccess()
	{
	}

	/**
	 * Returns null until initNetworkAccess has run.
	 */
	public static NetworkAccess sharedInstance()
	{
		return instance;
	}

	public static void initNetworkAccess(Application application)
	{
		instance = new NetworkAccess();
	}

	public void setResponse(NetworkAccessResponse response)
	{
		mResponse = response;
	}

	/**
	 * A server that ends with ".<Proxy>", or has neither a dot nor a colon, is a device name;
	 * anything else is an address (host[:port]).
	 */
	public void login(String server, String user, String password)
	{
		cancelAllAsync();
		this.user = user;
		this.password = password;
		hash = null;
		lanIP = null;
		upnp = null;
		ipAccessible = false;
		uselanIPKey = false;
		useUpnpKey = false;
		useProxyKey = false;
		loginFailReason = null;
		setProgress(1);

		String proxy = getProxy();
		deviceName = null;
		if (server.endsWith("." + proxy))
		{
			deviceName = server.substring(0, server.length() - proxy.length() - 1);
		}
		else if (server.indexOf('.') < 0 && server.indexOf(':') < 0)
		{
			deviceName = server;
		}

		if (deviceName == null)
		{
			this.server = server;
			setProgress(2);
			start(new GenHashRequest(this));
		}
		else
		{
			this.server = deviceName + "." + proxy;
			start(new CheckDeviceRequest(this, deviceName));
		}
	}

	public void logout()
	{
		cancelAllAsync();
		start(new LogoutRequest(this));
	}

	/**
	 * Aborts every request this class started; their answers are dropped.
	 */
	public void cancelAllAsync()
	{
		for (BaseRequest request : mRequests)
		{
			request.abort();
			request.cancel(true);
		}
		mRequests.clear();
	}

	private String getProxy()
	{
		return UserDefault.sharedInstance().getString(UserDefault.KEY_PROXY);
	}

	private void start(BaseRequest request)
	{
		mRequests.add(request);
		request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onRequestResponse(BaseRequest request)
	{
		mRequests.remove(request);
		Node node = (Node) request.getResult();

		if (request instanceof LogoutRequest)
		{
			hash = null;
			if (mResponse != null)
			{
				mResponse.logoutFinished();
			}
		}
		else if (request instanceof CheckDeviceRequest)
		{
			if (isResponseOK(node, "check_device"))
			{
				lanIP = getValue(node, "lanip");
				upnp = getValue(node, "upnp");
				uselanIPKey = true;
				setProgress(2);
				start(new GenHashResult2(this, deviceName, getProxy()));
			}
			else
			{
				loginFinished(node, "check_device");
			}
		}
		else if (request instanceof GenHashResult2)
		{
			if (isResponseOK(node, "gen"))
			{
				ipAccessible = uselanIPKey;
				sendLogin(node);
			}
			else if (uselanIPKey)
			{
				uselanIPKey = false;
				useUpnpKey = true;
				start(new GenHashResult2(this, deviceName, getProxy()));
			}
			else if (useUpnpKey)
			{
				useUpnpKey = false;
				useProxyKey = true;
				start(new GenHashResult2(this, deviceName, getProxy()));
			}
			else
			{
				loginFinished(node, "gen");
			}
		}
		else if (request instanceof GenHashRequest)
		{
			if (isResponseOK(node, "gen"))
			{
				sendLogin(node);
			}
			else
			{
				loginFinished(node, "gen");
			}
		}
		else if (request instanceof LoginRequest)
		{
			if (isResponseOK(node, "login"))
			{
				serverName = getValue(node, "device");
				lanIP = getValue(node, "lanip");
				upnp = getValue(node, "upnp");
				blocks = getValue(node, "capacity");
				available = getValue(node, "available");
				used = getValue(node, "used");
				percent = (int) Float.parseFloat(getValue(node, "percent"));
			}
			loginFinished(node, "login");
		}
	}

	private void sendLogin(Node node)
	{
		hash = getValue(node, "hash");
		setProgress(3);
		start(new LoginRequest(this, getValue(node, "pk"), getValue(node, "exp")));
	}

	/**
	 * Keeps the NAS's status text as the failure reason; no answer at all leaves it null.
	 */
	private void loginFinished(Node node, String name)
	{
		boolean ok = name.equals("login") && isResponseOK(node, name);
		if (ok)
		{
			setProgress(5);
		}
		else
		{
			Element element = getElement(node, name);
			loginFailReason = element == null ? null : getValue(element, "status");
		}

		if (mResponse != null)
		{
			mResponse.loginResult(ok);
		}
	}

	private static Element getElement(Node node, String name)
	{
		NodeList list = null;
		if (node instanceof Document)
		{
			list = ((Document) node).getElementsByTagName(name);
		}
		else if (node instanceof Element)
		{
			list = ((Element) node).getElementsByTagName(name);
		}
		return (list == null || list.getLength() == 0) ? null : (Element) list.item(0);
	}

	private static String getValue(Node node, String name)
	{
		Element element = getElement(node, name);
		return element == null ? null : element.getTextContent().trim();
	}

	/**
	 * True when the answer's element of this name has the status OK, e.g. the upload answer
	 * <tmp><status>OK</status></tmp> for "tmp".
	 */
	public static boolean isResponseOK(Node node, String name)
	{
		Element element = getElement(node, name);
		return element != null && "OK".equals(getValue(element, "status"));
	}

	public static String getloginFailReason()
	{
		return loginFailReason;
	}

	public static void setloginFailReason(String reason)
	{
		loginFailReason = reason;
	}

	public String getUser()
	{
		return user;
	}

	public String getPassword()
	{
		return password;
	}

	public String getHash()
	{
		return hash;
	}

	public String getServer()
	{
		return server;
	}

	public void setServer(String server)
	{
		this.server = server;
	}

	public String getLanIP()
	{
		return lanIP;
	}

	public String getUpnp()
	{
		return upnp;
	}

	/**
	 * True once a login went through the LAN address the proxy reported.
	 */
	public boolean isIPAccessible()
	{
		return ipAccessible;
	}

	public boolean getUseUpnpKey()
	{
		return useUpnpKey;
	}

	public boolean getUselanIPKey()
	{
		return uselanIPKey;
	}

	public boolean getUseProxyKey()
	{
		return useProxyKey;
	}

	public void setUseProxyKey(boolean useProxyKey)
	{
		this.useProxyKey = useProxyKey;
	}

	public int getProgress()
	{
		return progress;
	}

	public void setProgress(int progress)
	{
		this.progress = progress;
	}

	public String getServerName()
	{
		return serverName;
	}

	public String getBlocks()
	{
		return blocks;
	}

	public String getAvailable()
	{
		return available;
	}

	public String getUsed()
	{
		return used;
	}

	public int getPercent()
	{
		return percent;
	}
}
