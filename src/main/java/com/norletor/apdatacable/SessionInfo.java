package com.norletor.apdatacable;

import com.norletor.ftpservice.SessionThread;

public class SessionInfo{
	private String meid = null;
	private String path = null;
	private String remoteName = null;
	private SessionThread dataSession = null;
	private SessionThread cmdSession = null;
	private boolean flag = false;
	A2AServerService owner;
	
	public SessionInfo(
			A2AServerService owner, 
			String meid, 
			String path, 
			String remoteName, 
			SessionThread dataSession, 
			SessionThread cmdSession)
	{
		this.owner = owner;
		this.meid = meid;
		this.path = path;
		this.dataSession = dataSession;
		this.remoteName = remoteName;
		this.cmdSession = cmdSession;
		this.flag = false;
	}
	
	public SessionThread getDataSession()
	{
		return this.dataSession;
	}
	
	public void setDataSession(SessionThread dataSession)
	{
		this.dataSession = dataSession;
	}
	
	public void setFlag(boolean flag)
	{
		this.flag = flag;
	}
	
	public String getRemoteName()
	{
		return this.remoteName;
	}
	
	public SessionThread getCmdSession()
	{
		return this.cmdSession;
	}
	
	public boolean getFlag()
	{
		return this.flag;
	}
	
	public String getPath()
	{
		return this.path;
	}
	
	public String getMeid()
	{
		return this.meid;
	}
}
