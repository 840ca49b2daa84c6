/*
 * Plain holder for one host found on the network: its id, display name, intro text, address and
 * port, the Wi-Fi network id it was reached through, and a mutable state value.
 */
package com.norletor.apdatacable;

public class HostInfo{
	private String id;
	private String name;
	private String address;
	private int port;
	private String intro;
	private String extra;
	private int networkId;
	private int state;
	/**
	 * Watch the parameter order: intro comes before port, unlike the field order.
	 */
	public HostInfo(
			final String id,
			final String name, 
			final String address,
			final String intro, 
			final int port,
			final int networkId)
	{
		this.id = id;
		this.name = name;
		this.address = address;
		this.port = port;
		this.intro = intro;
		this.extra = "";
		this.networkId = networkId;
		// State starts at 0; HostRecordAdapter draws state 1 in green and every other value in
		// blue.
		this.state = 0;
	}
	
	public String getId(){
		return this.id;
	}
	
	public void setState(int state)
	{
		this.state = state;
	}
	
	public String getName(){
		return this.name;
	}
	
	public String getAddress(){
		return this.address;
	}
	
	public int getPort(){
		return this.port;
	}
	
	public String getIntro(){
		return this.intro;
	}
	
	public int getNetworkId(){
		return this.networkId;
	}
	
	public int getState(){
		return this.state;
	}
}
