/*
 * Handles the help menu entries. Position 0 opens the invite screen, 1 offers a share chooser with
 * a preset subject and text, and 2 opens a help web page. Other positions do nothing.
 */
package com.norletor.filemanager.filedialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.norletor.apdatacable.A2AinviteFriend;
import com.norletor.softdatacable.R;

import java.util.Locale;

class HelpMenuListener implements android.content.DialogInterface.OnClickListener
{
  HelpMenuListener(FileManager filemanager)
  {
    super();
    this.filemanager = filemanager;
  }

  public void onClick(DialogInterface dialog, int which)
  {
	  switch (which)
	  {
	  case 0:
		  Intent intent = new Intent();
		  intent.setClass(filemanager, A2AinviteFriend.class);
		  // The hotspot SSID is passed along only when a remote connection exists and an SSID has
		  // been set.
		  if (filemanager.remoteConnection != null && filemanager.hotspotSsid != null)
			  intent.putExtra("extra_ssid", filemanager.hotspotSsid);
		  filemanager.startActivity(intent);
		  return;
	  case 1:
		  Intent share = new Intent("android.intent.action.SEND");
		  share.setType("text/plain");
		  share.putExtra("android.intent.extra.SUBJECT", filemanager.getString(R.string.shareSubject));
		  share.putExtra("android.intent.extra.TEXT", filemanager.getString(R.string.shareContent));
		  filemanager.startActivity(Intent.createChooser(share, filemanager.getString(R.string.shareTitle)));
		  return;
	  case 2:
		  try
		  {
			  String url = "http://www.vendor.example/mobile_sdc.html";
			  // Any default language other than "zh" gets the English page.
			  String language = Locale.getDefault().getLanguage();
			  if (!language.equals("zh"))
				  url = "http://www.vendor.example/en/mobile_sdc.html";
			  // startActivity throws when no app can open the page; the catch turns that into a
			  // toast instead of a crash.
			  Intent page = new Intent("android.intent.action.VIEW", Uri.parse(url));
			  filemanager.startActivity(page);
			  return;
		  } catch (Exception e)
		  {
			  Toast.makeText(filemanager, R.string.functionNotSupport, Toast.LENGTH_SHORT).show();
		  }
		  return;
	  default:
		  break;
	  }
  }
  final FileManager filemanager;
}
