/*
 * Handler for messages sent to A2AServerService. It keeps the service's list of reply Messengers
 * and forwards requests that carry a "meid" string, inside a Bundle in msg.obj, to the matching
 * service method.
 */
package com.norletor.apdatacable;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class ServiceMessageHandler extends Handler{ 
	A2AServerService owner;
	ServiceMessageHandler(A2AServerService  owner){
		super();
		this.owner = owner;
	}
	@Override 
	public void handleMessage(Message msg) 
	{ 
	// Codes 1 and 2 add and remove msg.replyTo in the owner's clients; codes 4 and 5 pass their
	// own what value through to notifyDevice.
	switch (msg.what) { 
		case 1: 
			this.owner.clients.add(msg.replyTo);
			break; 
		case 2: 
			this.owner.clients.remove(msg.replyTo);
			break; 
		case 4:
			// The casts assume the sender put a Bundle in obj; a null obj makes the getString call
			// throw.
			Bundle dataConnect = (Bundle)msg.obj;
			String meidConnect = dataConnect.getString("meid");
			this.owner.notifyDevice(msg.what, meidConnect);
			break;
		case 5:
			Bundle dataDisconnect = (Bundle)msg.obj;
			String meidDisconnect = dataDisconnect.getString("meid");
			this.owner.notifyDevice(msg.what, meidDisconnect);
			break;
		case 8:
			Bundle data = (Bundle)msg.obj;
			String meid = data.getString("meid");
			String path = data.getString("a2ad_path");
			// The path is stored only when both keys are present; otherwise the message is dropped
			// silently.
			if (meid != null && path != null)
			{
				this.owner.setDataPath(meid, path);
			}	
			break;
		case 13:
			Bundle dataCancel = (Bundle)msg.obj;
			String meidCancel = dataCancel.getString("meid");
			// A missing meid means nothing is cancelled.
			if (meidCancel != null)
				this.owner.cancelTransfer(meidCancel);
			break;
		// Any other code goes to Handler's default handling.
		default: 
			super.handleMessage(msg); 
	} 
	} 
}
