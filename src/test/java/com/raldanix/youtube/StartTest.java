/*
 * Checks where a start leads: with nothing stored to the login screen, and with a stored password
 * to home, using the stub's server.
 */
package com.raldanix.youtube;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends AppTest
{
	@Test
	public void freshInstallOpensLogin()
	{
		next(startApp(), LoginActivity.class);
	}

	@Test
	public void storedPasswordLogsInByItself()
	{
		home();
		assertEquals(nas.address(), NetworkAccess.sharedInstance().getServer());
	}
}
