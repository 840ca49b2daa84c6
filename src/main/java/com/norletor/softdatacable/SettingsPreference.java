/*
 * Runs the settings screen: it applies the stored theme, inflates the preference list against the
 * app's own settings file, and fills in summaries for the theme, startup, port, direct push and
 * sort entries. Clicks on the link entries go to a share chooser or a HelpWebView. The activity
 * registers itself as a listener on that file in onCreate and unregisters in onDestroy. While
 * registered, onSharedPreferenceChanged refreshes the matching summary, and on a theme change it
 * rebuilds the activity so the new theme takes effect.
 */
package com.norletor.softdatacable;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norletor.ftpservice.Defaults;
import com.norletor.ftpservice.FTPServerService;
import com.common.util.DeviceUtils;

/**
 * Application settings
 */
public class SettingsPreference extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
	
	/**
	 * Keys of entries in the settings layout; the share and about keys are matched in
	 * onPreferenceClick to route clicks.
	 */
	public static String securityPrefKey = "pref_security_userpwd";
	public static String sharePrefKey = "pref_share";
	public static String aboutPrefKey = "pref_about";	
	public static String notificationIconPrefKey = "pref_notificationIcon";
	public static String keepPhoneAwakePrefKey = "pref_keepPhoneAwake";
        
	private SharedPreferences prefs;
	/**
	 * Resource id of the theme applied in onCreate, used to choose the theme summary shown.
	 */
	private int themeStyle = 0;
                
	/**
	 * Translates a particular theme value to its string representation.
	 */
	private String themeSummary(int value) {		
		String result;		
		String themes[] = getResources().getStringArray(R.array.theme_list_prefs);
		
		// The dark style maps to index 1 of the theme name array, light with dark action bar to
		// index 0, legacy to index 2, and any other id falls back to index 0.
		switch (value) {
		case R.style.Theme_Sherlock:	// Dark
			result = themes[1];
			break;			
		case R.style.Theme_Sherlock_Light_DarkActionBar: // Light with dark action bar
			result = themes[0];
			break;			
		case R.style.Theme_SDCLegacy: // Legacy
			result = themes[2];
			break;			
		default:
			result = themes[0];
		}
		
		return result;
	}
	
	/**
	 * Shows a share menu
	 */
	private void shareApp() {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shareSubject));
		sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareContent));
		// Wrapping the send intent in a chooser lets the user pick the target app; subject and
		// body come from string resources.
		startActivity(Intent.createChooser(sendIntent, getString(R.string.shareTitle)));
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Get preferences and look after theme & explicitly set action title, home button
		prefs = getSharedPreferences(Defaults.getSettingsName(), Defaults.getSettingsMode());
		
		int theme = DeviceUtils.getThemeResource(prefs.getString("prefs_theme_list", ""));
		themeStyle = theme;
		// The theme is applied before super.onCreate, because a theme set after the activity's
		// views exist does not restyle them.
		setTheme(theme);
		
		getSupportActionBar().setTitle(getResources().getString(R.string.btn_settings_txt));
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);	
		
		super.onCreate(savedInstanceState);
		PreferenceManager manager = getPreferenceManager();
		// Pointing the manager at the same file name and mode as prefs before inflating makes the
		// entries read and write that file, so the summaries below and the change listener see the
		// values the user edits.
		manager.setSharedPreferencesName(Defaults.getSettingsName());
		manager.setSharedPreferencesMode(Defaults.getSettingsMode());
        addPreferencesFromResource(R.layout.settingspreference);        			
        
		// Theme list
        Preference themeListPref = findPreference("prefs_theme_list");
        themeListPref.setSummary(themeSummary(themeStyle));
        
        // Startup mode
        Preference startupPref = findPreference("pref_startup");
        // An unset or unrecognised startup value falls to the last branch and shows the automatic
        // label.
        String startupMode = prefs.getString("pref_startup", "");
        if (startupMode.equals("syncpc")) {
        	startupPref.setSummary(getString(R.string.tabCableTxt));
        } else if (startupMode.equals("syncphone")) {
        	startupPref.setSummary(getString(R.string.tabFileTxt));
        } else {
        	startupPref.setSummary(getString(R.string.tabAutoTxt));
        }
        
        // Default port
        Preference ftpPortPref = findPreference("pref_defaultPort");
        // The port is stored as an int and concatenated with an empty string to make the summary
        // text; with no stored value FTPServerService.DEFAULT_PORT is shown.
        ftpPortPref.setSummary("" + prefs.getInt("pref_defaultPort", FTPServerService.DEFAULT_PORT));
        
		// Direct push nick        
        Preference dpNickPref = findPreference("directpush_username");
        String username = prefs.getString("directpush_username", null);        
        if (username != null) {
        	// A stored nick is shown in parentheses before the generic summary, e.g. "(nick) "
        	// followed by that text.
        	dpNickPref.setSummary("(" + username + ") "+ getString(R.string.pref_dpNickSummary));
        } else {
        	dpNickPref.setSummary(getString(R.string.pref_dpNickSummary));
        }
        
        // Direct push browse mode
        Preference dpBrowsePref = findPreference("prefs_dpBrowse_mode");
        // Any value other than "list" shows the grid label.
        String dpBrowseMode = prefs.getString("prefs_dpBrowse_mode", "list");
        if (dpBrowseMode.equals("list")) {
        	dpBrowsePref.setSummary(getString(R.string.pref_dpBrowse_list));
        } else {
        	dpBrowsePref.setSummary(getString(R.string.pref_dpBrowse_grid));
        }
        
        // Sort mode
        Preference sortModePref = findPreference("prefs_sort_mode");
        int index = 0;
		try {
			// The sort mode is stored as a string; "3" selects the fourth name in the array, while
			// an unparsable value such as "x" leaves index at 0. The index <= 5 check limits the
			// lookup to the first six names.
			index = Integer.parseInt(prefs.getString("prefs_sort_mode", "0"));
		} catch (Exception ex) { }        
		if (index <= 5) {
			sortModePref.setSummary(getResources().getStringArray(R.array.pref_sortMode_name)[index]);
		}
		
		// Links
	    findPreference(sharePrefKey).setOnPreferenceClickListener(this);    
	    // Each link entry reports clicks to onPreferenceClick, which tells them apart by key.
	    findPreference("pref_library").setOnPreferenceClickListener(this);
	    findPreference("pref_pp").setOnPreferenceClickListener(this);
	    findPreference(aboutPrefKey).setOnPreferenceClickListener(this);
	    
	    // Register listener for preference changes
	    prefs.registerOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Insert menu item
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item id 1 is matched in onOptionsItemSelected to open HelpActivity; it shows as an
		// action when there is room.
		menu.add(Menu.NONE, 1, 1, getResources().getString(R.string.helpTxt)).setIcon(R.drawable.action_about_holo_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);		
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering balances the registration in onCreate so that the settings file stops
		// calling back into a destroyed activity.
		prefs.unregisterOnSharedPreferenceChangeListener(this);        
	}	   	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {    	
    	boolean ret = true;
    	switch (item.getItemId()) {    
    	case 1:					// Help
			Intent intent = new Intent();
			intent.setClass(this, HelpActivity.class);
			startActivity(intent);
	        break;    	
    	// onCreate shows the home button as up, and pressing it just closes this screen.
    	case android.R.id.home:
        	finish();
        	break;
    	default:
    		ret = super.onOptionsItemSelected(item);
    	}    	

        return ret;
    }


	@Override
	public boolean onPreferenceClick(Preference preference) {
		// About, library and "pref_pp" all open HelpWebView, told apart only by the "extra_title"
		// extra. About and share return true, while the other two start their activity and then
		// reach return false, as does any exception caught below.
		try {
			if (preference.getKey().equals(aboutPrefKey)) {
				Intent intent = new Intent();
				intent.setClass(this, HelpWebView.class);
				intent.putExtra("extra_title", getResources().getString(R.string.help_about));
				startActivity(intent);				
				return true;
			} else if (preference.getKey().equals(sharePrefKey)) { 
				shareApp();
				return true;
			} else if (preference.getKey().equals("pref_library")) {
				Intent intent = new Intent();
				intent.setClass(this, HelpWebView.class);
				intent.putExtra("extra_title", getResources().getString(R.string.pref_libraryTitle));
				startActivity(intent);				
			} else if (preference.getKey().equals("pref_pp")) {
				Intent intent = new Intent();
				intent.setClass(this, HelpWebView.class);
				intent.putExtra("extra_title", getResources().getString(R.string.pref_ppTitle));
				startActivity(intent);
			}			
		} catch (Exception e) {			
			e.printStackTrace();
		}
				
		return false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key.equals("prefs_theme_list")) {
			Preference preference = findPreference("prefs_theme_list");
			preference.setSummary(themeSummary(DeviceUtils.getThemeResource(prefs.getString("prefs_theme_list", ""))));
			
			// Activity.recreate does not exist below API 11, so the activity finishes and starts a
			// fresh copy of itself, which reads the new theme in onCreate.
			if (Build.VERSION.SDK_INT < 11) {
				// No recreate() before Honeycomb, so restart the activity
				finish();
				Intent intent = new Intent(this, SettingsPreference.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);				
				startActivity(intent);
			} else {
				// On newer versions the theme is reread from this.prefs and applied, and recreate
				// reruns onCreate with it.
				int theme = DeviceUtils.getThemeResource(this.prefs.getString("prefs_theme_list", ""));
				themeStyle = theme;
				setTheme(theme);
				recreate();
			}			
			
		} else if (key.equals("pref_startup")) {
			Preference preference = findPreference("pref_startup");
			// Same mapping as in onCreate: "syncpc" and "syncphone" get their own labels, and
			// anything else gets the automatic one.
			String startupMode = prefs.getString("pref_startup", "");
			if (startupMode.equals("syncpc")) {
				preference.setSummary(getString(R.string.tabCableTxt));
			} else if (startupMode.equals("syncphone")) {
				preference.setSummary(getString(R.string.tabFileTxt));
			} else {
				preference.setSummary(getString(R.string.tabAutoTxt));
			}
		} else if (key.equals("prefs_dpBrowse_mode")) {
			Preference preference = findPreference("prefs_dpBrowse_mode");
			String dpBrowseMode = prefs.getString("prefs_dpBrowse_mode", "list");
	        if (dpBrowseMode.equals("list")) {
	        	preference.setSummary(getString(R.string.pref_dpBrowse_list));
	        } else {
	        	preference.setSummary(getString(R.string.pref_dpBrowse_grid));
	        }
	    } else if (key.equals("prefs_sort_mode")) {
	    	Preference preference = findPreference("prefs_sort_mode");
	    	int index = 0;
			try {
				// Parsed as in onCreate: a bad value falls back to index 0, and indexes above 5
				// get no new summary.
				index = Integer.parseInt(this.prefs.getString("prefs_sort_mode", "0"));
			} catch (Exception ex) { }        
			if (index <= 5) {
				preference.setSummary(getResources().getStringArray(R.array.pref_sortMode_name)[index]);
			}
	    }
	}			

}
