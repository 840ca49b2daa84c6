/*
 * Handler that turns integer message codes into UI work on the owning Softdatacable activity:
 * refreshing the screen, opening help or the hotspot guide, showing that no hotspot address
 * exists, and passing progress bundles on. It reads and writes owner fields directly
 * (ftpAddressTxt, tipsTxt, ssid, ssidPassword), so those must be ready before the matching codes
 * are sent.
 */
package com.norletor.softdatacable;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norletor.apdatacable.ApDataCableGuide;
import com.norletor.ftpservice.FTPServerService;

class MessageHandler extends Handler {
    final Softdatacable owner;

    MessageHandler(Softdatacable softdatacable) {
        super();
        this.owner = softdatacable;
    }

    @Override
    public void handleMessage(Message message) {
        switch(message.what) {
            case 0:
                // Dropping other queued code-0 messages collapses a burst of refresh requests into
                // a single updateUi call.
                this.removeMessages(0);
                this.owner.updateUi();
                break;
            case 1:
                this.removeMessages(1);
                break;
            case 10:
                Intent helpIntent = new Intent();
                helpIntent.setClass(this.owner.getApplication(), HelpActivity.class);
                this.owner.startActivity(helpIntent);
                break;
            case 40:
                this.removeMessages(40);
                // Code 40 only acts when no hotspot address is known; then it shows the no-URL
                // text and the error tip.
                if(FTPServerService.getHotspotIp() == null) {
                    this.owner.ftpAddressTxt.setText(R.string.noUrl);
                    this.owner.tipsTxt.setText(R.string.tips_error);
                }
                break;
            case 50:
                // The guide opens only when both SSID and password are known; otherwise the
                // message is silently ignored.
                if(this.owner.ssid != null && this.owner.ssidPassword != null) {
                    Intent guideIntent = new Intent();
                    guideIntent.setClass(this.owner.getApplication(), ApDataCableGuide.class);
                    guideIntent.putExtra("adc_guide_ssid", this.owner.ssid);
                    guideIntent.putExtra("adc_guide_password", this.owner.ssidPassword);
                    this.owner.startActivity(guideIntent);
                }
                break;
            case 60:
                // Codes 60 and 70 both carry a Bundle in obj; the boolean passed to updateProgress
                // tells them apart.
                this.owner.updateProgress(true, (Bundle)message.obj);
                break;
            case 70:
                this.owner.updateProgress(false, (Bundle)message.obj);
                break;
            default:
                // Unknown codes just clear any queued copies of the same code.
                this.removeMessages(message.what);
        }

    }
}
