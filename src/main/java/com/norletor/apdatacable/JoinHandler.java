package com.norletor.apdatacable;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norletor.softdatacable.R;

/**
 * Messages of the join screen: 3 tries the next pending network, 4 refreshes the host list, 5 marks
 * a connect that timed out, 6 ends the search.
 */
class JoinHandler extends Handler{
	A2AjoinNetwork owner;
	JoinHandler(A2AjoinNetwork owner){
		super();
		this.owner = owner;
	}
	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what) {
		case 3:
			owner.retryPendingConnect();
			break;
		case 4:
			owner.hostAdapter.notifyDataSetChanged();
			break;
		case 5:
			Bundle data = (Bundle)msg.obj;
			int position = data.getInt("position");
			if (position >= 0 && position < owner.hosts.size()) {
				owner.hosts.get(position).setState(0);
				owner.hostAdapter.notifyDataSetChanged();
				owner.loadingText.setText(R.string.connectionFailure);
			}
			break;
		case 6:
			if (owner.hosts.isEmpty())
				owner.showNotAvailable(owner.getString(R.string.dpNetworkNotAvlb));
			else
				owner.loadingImage.clearAnimation();
			break;
		default:
			super.handleMessage(msg);
		}
	}
}
