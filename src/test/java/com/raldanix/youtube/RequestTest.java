/*
 * Checks that a login follows a 302 answer to the hash request and ends up using the nas stub's
 * address as its server.
 */
package com.raldanix.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

public class RequestTest extends AppTest
{
	/**
	 * A NAS that answers the hash request with a 302 moves the server, and the login goes there.
	 */
	@Test
	public void hashRedirectMovesTheServer() throws Exception
	{
		// Port 0 lets the system pick a free loopback port.
		HttpServer old = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		old.createContext("/", exchange ->
		{
			exchange.getResponseHeaders().add("Location", "http://" + nas.address() + "/nas/gen/hash");
			// Only the hash path gets the 302 toward the stub; any other path gets 404. A length
			// of -1 sends no body.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/nas/gen/hash") ? 302 : 404, -1);
			exchange.close();
		});
		old.start();
		try
		{
			startApp();
			// result[0] marks that the callback arrived and result[1] holds its outcome. An array
			// is used because the anonymous class can only use an effectively final local.
			boolean[] result = new boolean[2];
			NetworkAccess access = NetworkAccess.sharedInstance();
			access.setResponse(new NetworkAccessResponse()
			{
				public void loginResult(boolean ok)
				{
					result[0] = true;
					result[1] = ok;
				}

				public void logoutFinished()
				{
				}
			});
			// The login starts at the redirecting server, not at the stub.
			access.login("127.0.0.1:" + old.getAddress().getPort(), USER, PASSWORD);
			waitFor("login", () -> result[0]);
			// On failure the message shows the stub log, the server in use and the stored failure
			// reason.
			assertTrue(nas.log() + " " + access.getServer() + " " + NetworkAccess.getloginFailReason(), result[1]);
			assertEquals(nas.address(), access.getServer());
		}
		finally
		{
			// stop(0) closes the redirecting server at once, even when the test fails.
			old.stop(0);
		}
	}
}
