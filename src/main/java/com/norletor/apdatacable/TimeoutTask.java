/*
 * TimerTask that, when it fires, posts a message to the owner's handler, so the outcome is handled
 * on the handler's thread rather than on the Timer thread.
 */
package com.norletor.apdatacable;

import android.os.Bundle;
import android.os.Message;

import java.util.TimerTask;

class TimeoutTask extends TimerTask{
	private int type = 0;
	A2AjoinNetwork owner;
	private int position = 0;
	public TimeoutTask(A2AjoinNetwork owner, int type, int position){
		this.owner = owner;
		this.type = type;
		this.position = position;
	}
	@Override
	public void run(){
		// type 1 posts a plain timeout message, type 0 a message carrying the item position
		if (type == 1)
			owner.handler.sendEmptyMessage(6);
		else if (type == 0){
			// The what 5 message carries the stored list position in a Bundle under "position"; a
			// type other than 0 or 1 posts nothing.
			Message message = new Message();
			message.what = 5;
			Bundle data = new Bundle();
			data.putInt("position", position);
			message.obj = data;
			owner.handler.sendMessage(message);
		}
	}
}
