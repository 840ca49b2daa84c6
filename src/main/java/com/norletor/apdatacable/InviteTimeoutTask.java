/*
 * Timer task for the hotspot wait: posts message 1 to the invite screen's handler, which shows the
 * failure if no server exists yet.
 */
package com.norletor.apdatacable;

import java.util.TimerTask;

class InviteTimeoutTask extends TimerTask{
	A2AinviteFriend owner;
	InviteTimeoutTask(A2AinviteFriend owner){
		this.owner = owner;
	}
	@Override
	public void run(){
		owner.inviteHandler.sendEmptyMessage(1);
	}
}
