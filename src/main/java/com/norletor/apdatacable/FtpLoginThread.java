/*
 * Worker thread for FtpManager.login: run() calls connectAndLogin with the stored pair, while
 * login() joins this thread to wait for the outcome.
 */
package com.norletor.apdatacable;

class FtpLoginThread extends Thread{
	final FtpManager owner;
	private final String user;
	private final String password;
	FtpLoginThread(FtpManager owner, String user, String password){
		this.owner = owner;
		this.user = user;
		this.password = password;
	}
	@Override
	public void run(){
		owner.connectAndLogin(user, password);
	}
}
