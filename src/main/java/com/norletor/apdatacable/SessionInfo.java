/*
 * Per-peer record kept by A2AServerService: the peer's username, meid and remote name, its command
 * and data SessionThreads, and whether the peer has been accepted. The back-reference to the
 * service is stored but has no accessor here.
 */
package com.norletor.apdatacable;

import com.norletor.ftpservice.SessionThread;

public class SessionInfo{
	private String username = null;
	private String meid = null;
	private String remoteName = null;
	private SessionThread dataSession = null;
	private SessionThread cmdSession = null;
	/**
	 * Starts false, and only setAccepted changes it.
	 */
	private boolean accepted = false;
	A2AServerService owner;
	
	public SessionInfo(
			A2AServerService owner, 
			String username, 
			String meid, 
			String remoteName, 
			SessionThread dataSession, 
			SessionThread cmdSession)
	{
		this.owner = owner;
		this.username = username;
		this.meid = meid;
		this.dataSession = dataSession;
		this.remoteName = remoteName;
		this.cmdSession = cmdSession;
		this.accepted = false;
	}
	
	public SessionThread getDataSession()
	{
		return this.dataSession;
	}
	
	/**
	 * Only the data session can be replaced after construction; the command session, username,
	 * meid and remote name stay fixed.
	 */
	public void setDataSession(SessionThread dataSession)
	{
		this.dataSession = dataSession;
	}
	
	public void setAccepted(boolean accepted)
	{
		this.accepted = accepted;
	}
	
	public String getRemoteName()
	{
		return this.remoteName;
	}
	
	public SessionThread getCmdSession()
	{
		return this.cmdSession;
	}
	
	public boolean isAccepted()
	{
		return this.accepted;
	}
	
	public String getMeid()
	{
		return this.meid;
	}
	
	public String getUsername()
	{
		return this.username;
	}
}
