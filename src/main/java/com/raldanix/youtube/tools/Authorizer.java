/*
 * Declares an account authorization contract: a factory returns an implementation for a context
 * and type string, the get methods return a token directly, and the fetch and add methods report
 * through a listener's success, cancel or error callback.
 */
package com.raldanix.youtube.tools;

import android.app.Activity;
import android.content.Context;

public interface Authorizer {

	public interface AuthorizerFactory {
		public Authorizer getAuthorizer(Context context, String type);
	}

	public abstract String getAuthToken(String accountName);

	public abstract String getFreshAuthToken(String accountName, String status);

	public abstract void fetchAuthToken(String accountName, Activity context, AuthorizationListener<String> listener);

	public abstract void addAccount(Activity context, AuthorizationListener<String> listener);

	public abstract void fetchAccounts(AuthorizationListener<String[]> listener);

	public interface AuthorizationListener<T> {
		public void onSuccess(T arg);
		public void onCanceled();
		public void onError(Exception fetchException);
	}
}
