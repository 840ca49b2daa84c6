/*
 * Row data with fixed title, value and intro strings plus a mutable count that starts at zero;
 * PushTargetAdapter shows the title and intro of each item.
 */
package com.norletor.apdatacable;

public class ListItem{
	private String title;
	private String value;
	private String intro;
	private int count;
	public ListItem(String title, String value,String intro){
		this.title = title;
		this.value = value;
		this.intro = intro;
		this.count = 0;
	}
	
	public String getTitle(){
		return this.title;
	}
	
	public void setCount(int count){
		this.count = count;
	}
	
	public int getCount(){
		return this.count;
	}
	
	public String getIntro(){
		return this.intro;
	}
	
	public String getValue(){
		return this.value;
	}
}
