package com.raldanix.youtube;

/**
 * Receives the outcome of NetworkAccess.login and NetworkAccess.logout on the main thread.
 */
public interface NetworkAccessResponse
{
	public void loginResult(boolean result);

	public void logoutFinished();
}
