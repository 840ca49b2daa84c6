package com.norletor.apdatacable;

import android.os.Handler;
import android.os.Message;

import com.norletor.softdatacable.R;

/**
 * Message 0 starts sharing, message 1 is the hotspot timeout: without a file server by then the
 * failure is shown.
 */
class InviteHandler extends Handler{
	A2AinviteFriend owner;
	InviteHandler(A2AinviteFriend owner){
		super();
		this.owner = owner;
	}
	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what) {
		case 0:
			owner.startSharing();
			break;
		case 1:
			if (owner.fileServer == null) {
				owner.ssidView.setText(R.string.inviteServiceFail);
				owner.ssidView.setTextColor(owner.getResources().getColor(R.color.red));
				owner.addressView.setText(R.string.inviteFailTips);
			}
			break;
		default:
			super.handleMessage(msg);
		}
	}
}
