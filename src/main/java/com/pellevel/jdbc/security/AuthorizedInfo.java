package com.pellevel.jdbc.security;

/**
 * The user and password that the native library logs in with.
 */
public class AuthorizedInfo {

	private String user;
	private String password;

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
