/*
 * Holds one remembered server and user pair with its last login time. It is saved as text in the
 * form server@user@timestamp and ordered newest first.
 */
package com.raldanix.youtube;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LoginRecord implements Comparable<LoginRecord> {
	private static final String SEPARATOR = "@";
	
	private String server;
	private String user;
	private Date lastLogin;
	/**
	 * The time is kept to whole seconds. If a saved time fails to parse, the constructor uses the
	 * current time instead.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	
	public LoginRecord(String record) {
		// The server comes before the first separator and the date after the last, so a user
		// name such as an email address may hold the separator too.
		int first = record.indexOf(SEPARATOR);
		int last = record.lastIndexOf(SEPARATOR);
		server = record.substring(0, first);
		user = record.substring(first + 1, last);
		
		try {
			lastLogin = dateFormat.parse(record.substring(last + 1));
		} catch (ParseException e) {
			e.printStackTrace();
			lastLogin = new Date();
		}
	}
	
	public LoginRecord(String server, String user, Date lastLogin) {
		this.server = server;
		this.user = user;
		this.lastLogin = lastLogin;
	}
	
	@Override
	public String toString() {
		// This text labels the rows of the login list.
		return user + SEPARATOR + server;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		if (o instanceof LoginRecord) {
			LoginRecord lr = (LoginRecord) o;
			if (server.equals(lr.server) && user.equals(lr.user))
				ret = true;
		}
		
		return ret;
	}

	public void setLastLogin(Date lastLogin) {
		this.lastLogin = lastLogin;
	}
	
	public String getServer() {
		return server;
	}
	
	public String getUser() {
		return user;
	}

	@Override
	public int compareTo(LoginRecord another) {
		// The comparison is reversed so that later dates sort first. Equal timestamps compare as
		// 0.
		return another.lastLogin.compareTo(lastLogin);
	}
	

	public String getSaveString() {
		return server + SEPARATOR + user + SEPARATOR + dateFormat.format(lastLogin);
	}
}
