/*
 * Shows a help-and-about screen whose rows each open a help page, a share chooser, a store listing
 * or an issue-report mail. onCreate applies the saved theme, inflates the layout, wires every row
 * to onClick through bindViews, and shows a badge on the what's-new row when the version stored in
 * settings differs from the installed version name. onClick finds the tapped row by comparing the
 * view with the bound fields. Most rows start HelpWebView with a localized title, which
 * HelpWebView matches back to a page. Tapping what's new while the badge is visible stores the
 * current version, so the badge stays hidden on later launches.
 */
package com.norletor.softdatacable;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.common.util.DeviceUtils;
import com.norletor.ftpservice.Defaults;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class HelpActivity extends SherlockActivity implements View.OnClickListener {

  /**
   * Clickable rows from R.layout.help, filled in by bindViews; onClick identifies the tapped row
   * by reference equality against these fields.
   */
  private LinearLayout pcHelpLayout;
  private LinearLayout phoneHelpLayout;
  private LinearLayout autoSyncHelpLayout;
  private LinearLayout shareHowtoLayout;
  private LinearLayout faqLayout;
  private LinearLayout shareAppLayout;
  private LinearLayout commentLayout;
  private LinearLayout aboutLayout;
  private LinearLayout whatsNewLayout;
  private LinearLayout reportIssueLayout;

  /**
   * App settings opened in onCreate, read for the theme and the last acknowledged version, and
   * written by the what's-new click.
   */
  private SharedPreferences settings;
  /**
   * Installed version name, or "unknown" when the package lookup fails; it is compared with and
   * saved as prefs_newversion.
   */
  private String appVersion;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    settings = getSharedPreferences(Defaults.getSettingsName(),
        Defaults.getSettingsMode());
    // The theme is applied before super.onCreate and setContentView so the inflated views use it;
    // an unset prefs_theme_list passes an empty string to the helper.
    setTheme(DeviceUtils.getThemeResource(settings.getString(
        "prefs_theme_list", "")));
    this.getSupportActionBar().setTitle(
        getResources().getString(R.string.help_about_title));
    this.getSupportActionBar().setDisplayShowHomeEnabled(false);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    super.onCreate(savedInstanceState);
    setContentView(R.layout.help);

    // Must run after setContentView, since findViewById returns null before the layout is inflated
    // and the setOnClickListener calls would then throw.
    bindViews();
    
    ImageView whatsNewImg = null;
    
    try {
      PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),0);
      appVersion = pInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      appVersion = "unknown";
    }
    
    // The empty default makes the badge appear on a first run, because no stored version matches
    // yet; if the lookup failed, "unknown" is compared like any other version name.
    String savedVersion = settings.getString("prefs_newversion", "");
    
    if (!savedVersion.equals(appVersion)){
      whatsNewImg = (ImageView)findViewById(R.id.whatsnewImg);
      whatsNewImg.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
    super.onCreateOptionsMenu(menu);
    // Item id 1 is the id onOptionsItemSelected checks before opening SettingsPreference.
    menu.add(Menu.NONE, 1, 1,
        getResources().getString(R.string.btn_settings_txt)).setIcon(
            R.drawable.action_settings).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    return true;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

  }

  @Override
  public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
    // The settings item added in onCreateOptionsMenu; if the activity can't be started, a toast is
    // shown and the trace is logged instead of crashing.
    case 1:
      Intent intent = null;
      try {
        intent = new Intent();
        intent.setClass(this, SettingsPreference.class);
        startActivity(intent);
      } catch (Exception e) {
        Toast.makeText(this, R.string.internalError, Toast.LENGTH_SHORT).show();
        e.printStackTrace();
      }
      break;
    // The up arrow enabled in onCreate simply closes this screen.
    case android.R.id.home:
      finish();
      break;
    default:
      result = super.onOptionsItemSelected(item);
      break;
    }
    return result;
  }

  private void bindViews() {
    pcHelpLayout = (LinearLayout) this.findViewById(R.id.helpHowtoPcLayout);
    phoneHelpLayout = (LinearLayout) this
        .findViewById(R.id.helpHowtoPhoneLayout);
    autoSyncHelpLayout = (LinearLayout) this
        .findViewById(R.id.helpAutoSyncLayout);
    shareHowtoLayout = (LinearLayout) this
        .findViewById(R.id.helpHowtoShareLayout);
    reportIssueLayout = (LinearLayout)this.findViewById(R.id.helpHowToReportIssueLayout);
    faqLayout = (LinearLayout) this.findViewById(R.id.helpHowToFaqLayout);
    shareAppLayout = (LinearLayout) this.findViewById(R.id.helpShareLayout);
    commentLayout = (LinearLayout) this.findViewById(R.id.helpCommentLayout);
    aboutLayout = (LinearLayout) this.findViewById(R.id.helpAboutLayout);
    whatsNewLayout = (LinearLayout)this.findViewById(R.id.helpWhatsNewLayout);

    pcHelpLayout.setOnClickListener(this);
    phoneHelpLayout.setOnClickListener(this);
    autoSyncHelpLayout.setOnClickListener(this);
    shareHowtoLayout.setOnClickListener(this);
    reportIssueLayout.setOnClickListener(this);
    faqLayout.setOnClickListener(this);
    shareAppLayout.setOnClickListener(this);
    commentLayout.setOnClickListener(this);
    aboutLayout.setOnClickListener(this);
    whatsNewLayout.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    if (v == pcHelpLayout) {
      Intent intent = new Intent();
      intent.setClass(this, HelpWebView.class);
      // The title doubles as the page key: HelpWebView compares it with the same string resources
      // to choose the HTML file, so both sides must use matching resources.
      intent.putExtra("extra_title",
          getResources().getString(R.string.help_howto_pc));
      startActivity(intent);
    } else if (v == phoneHelpLayout) {
      Intent intent = new Intent();
      intent.setClass(this, HelpWebView.class);
      intent.putExtra("extra_title",
          getResources().getString(R.string.help_howto_phone));
      startActivity(intent);
    } else if (v == autoSyncHelpLayout) {
      Intent intent = new Intent();
      intent.setClass(this, HelpWebView.class);
      intent.putExtra("extra_title",
          getResources().getString(R.string.help_autosync_folder));
      startActivity(intent);
    } else if (v == shareHowtoLayout) {
      Intent intent = new Intent();
      intent.setClass(this, HelpWebView.class);
      intent.putExtra("extra_title",
          getResources().getString(R.string.help_howto_share));
      startActivity(intent);
    } else if (v == reportIssueLayout) {
      sendIssueReport();
    } else if (v == faqLayout) {
      Intent intent = new Intent();
      intent.setClass(this, HelpWebView.class);
      intent.putExtra("extra_title",
          getResources().getString(R.string.help_faq));
      startActivity(intent);
    } else if (v == commentLayout) {
      try {
        // Opens the app's store listing through a market details URI; if no app can handle it, the
        // exception is only logged and nothing else happens.
        Intent marketIntent = new Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=com.norletor.softdatacable"));
        startActivityForResult(marketIntent, 1);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (v == aboutLayout) {
      Intent intent = new Intent();
      intent.setClass(this, HelpWebView.class);
      intent.putExtra("extra_title",
          getResources().getString(R.string.help_about));
      startActivity(intent);
    } else if (v == whatsNewLayout){
      
      ImageView whatsNewImg = (ImageView)this.findViewById(R.id.whatsnewImg);
      
      // The current version is saved only while the badge shows; commit writes synchronously, so
      // the next onCreate reads the new value and keeps the badge hidden.
      if (whatsNewImg.getVisibility() == View.VISIBLE){
        // 记录最新版本号，以后启动时不再提示
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putString("prefs_newversion", appVersion);
        prefsEditor.commit();   
      }


      Intent intent = new Intent();
      intent.setClass(this, HelpWebView.class);
      intent.putExtra("extra_title",
          getResources().getString(R.string.help_whatsnew));
      startActivity(intent);
    }  else if (v == shareAppLayout) {
      // Plain-text share through the system chooser, with the subject, the body and the chooser
      // title all taken from string resources.
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_SUBJECT,
          getString(R.string.shareSubject));
      shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareContent));
      startActivity(Intent.createChooser(shareIntent,
          getString(R.string.shareTitle)));
    }
  }

  /**
   * Builds a plain-text support mail and hands it to a chooser; any exception while building or
   * starting it falls back to the help page on how to report an issue. The subject embeds today's
   * date as month-day-year, with two digits for the month and day and four for the year.
   */
  private void sendIssueReport() {
try {
    DateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
    Calendar calendar = Calendar.getInstance();
    long currentDate = System.currentTimeMillis();

    calendar.setTimeInMillis(currentDate);

    String dateStr = dateFormat.format(calendar.getTime());

    /** Issue Report. */
    String emailSubject = "";
    emailSubject += getResources().getString(R.string.issueReportTxt,
        dateStr);

    String emailTxt = "";

    emailTxt += getResources().getString(R.string.issueContentTxt);
    // Device facts are appended below the resource intro: model name, numeric API level and
    // manufacturer, each on its own line.
    emailTxt += "\nPhone model: " + Build.MODEL;
    emailTxt += "\nOS version: " + Build.VERSION.SDK_INT;
    emailTxt += "\nBrand: " + Build.MANUFACTURER;
    emailTxt += "\n\n" + "File system:";

    BufferedReader in = null;
    // Each line of the mount table is appended; if the file can't be opened or read, the error is
    // logged and the mail goes out with whatever lines were read, possibly none.
    try {
      in = new BufferedReader(new FileReader("/proc/mounts"));

      String line;
      while ((line = in.readLine()) != null) {
        emailTxt += "\n" + line;
      }

    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // in stays null when the FileReader constructor throws, so only a reader that was opened is
      // closed; a failure while closing is ignored.
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
        }
      }
    }

    String[] reciver = new String[] { "support@mail.example" };

    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, reciver);
    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailTxt);
    emailIntent.setType("plain/text");
    startActivity(Intent.createChooser(emailIntent, "")); // Always show the
    // chooser
} catch (Exception e) {
  Intent intent = new Intent();
  intent.setClass(this, HelpWebView.class);
  intent.putExtra("extra_title",
      getResources().getString(R.string.help_howtoreport));
  startActivity(intent);
}
}
}
