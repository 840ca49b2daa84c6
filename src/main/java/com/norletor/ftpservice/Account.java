/*
 * Holds one user name, null until setUsername is called.
 */
package com.norletor.ftpservice;

public class Account {
	protected String username = null;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
