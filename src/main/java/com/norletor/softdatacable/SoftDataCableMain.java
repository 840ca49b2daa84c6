/*
 * Hosts three tabs (Softdatacable, FileManager, AutoSyncView) under a bottom bar of three
 * clickable layouts, whose highlight follows the static currentTab. onCreate reads the launch
 * intent. For ACTION_SEND or ACTION_SEND_MULTIPLE it turns the shared file or content URIs into
 * absolute paths of files that exist, hands them to the file-manager tab through a custom action
 * and extra, opens that tab and returns early. On a normal launch it picks the start tab from a
 * notification extra or a preference, installs a crash handler, loads AdMob ads according to the
 * stored AdPush value, runs registration and update checks, and may schedule a rating prompt
 * through the handler. The preference listener registered in onCreate is unregistered in
 * onDestroy.
 */
package com.norletor.softdatacable;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.common.util.DeviceUtils;
import com.flurry.android.FlurryAgent;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;
import com.norletor.filemanager.filedialog.FileManager;
import com.norletor.ftpservice.Defaults;
import com.norletor.softsync.AutoSyncView;

import java.io.File;
import java.util.ArrayList;

public class SoftDataCableMain extends TabActivity implements View.OnClickListener, AdListener
{
	String updateTitle;
	int tabIndex;
    String updateUrl;
    String updateInfo;

    private RelativeLayout menuBtnOne;
    private RelativeLayout menuBtnTwo;
    private RelativeLayout menuBtnThree;
    private ImageView btnOneBg;
    private ImageView btnTwoBg;
    private ImageView btnThreeBg;
    private TextView btnOneTxt;
    private TextView btnTwoTxt;
    private TextView btnThreeTxt;
    /**
     * Static, so the value is shared by all instances and outlives a recreated activity in the
     * same process; valid values are 1 to 3, matching the three bottom buttons.
     */
    private static int currentTab = 2;
    
    Dialog dialog;
    InterstitialAd interstitialAd; 
    /**
     * Overwritten from the "AdPush" preference in onCreate; 6, 7 and 8 are the values that trigger
     * ad loading.
     */
    static int  adPush = 0;
    /**
     * Replaced by the "Ad_UnitId" preference in onCreate before loadBannerAd reads it; the
     * interstitial uses its own fixed unit string instead.
     */
    String adUnitId = "YOUR_ADMOB_UNIT_ID"; // AdMob ad unit ID
    private AdView bannerAd = null; // AdMob banner ad instance
    private TabHost tabHost;

    /**
     * Receives delayed message 1 from onReceiveAd and message 2 from the rating counter in
     * onCreate.
     */
    public Handler handler = new MainHandler(this);

    /**
     * The same instance must be passed to register in onCreate and to unregister in onDestroy, or
     * the unregister call will not match it.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new ThemeChangeListener(this);

    /**
     * A Thread can be started only once; registerAndCheckUpdate starts it from onCreate, so each
     * activity instance runs it at most once.
     */
    private Thread updateCheckThread = new FetchUpdateThread(this);

    Runnable uiRunnable = new UpdateDialogRunnable(this);
    
    /**
     * Returns null when the query gives no cursor or throws. The DATA column name is shared by all
     * MediaStore media tables, so the same query serves image, video and audio URIs.
     */
    private String getPathFromUri(Uri uri)
    {
        String path = null;
        
        try
        {
            Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Audio.Media.DATA},
                    null, null, null);
            if (cursor == null) {
                path = null;
            }
            else {
                // getColumnIndexOrThrow throws IllegalArgumentException if the column is absent,
                // and the catch below then leaves path null.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                // The return value is ignored; if the cursor has no rows, getString throws and the
                // catch below returns null.
                cursor.moveToFirst();
                path = cursor.getString(column_index);
                cursor.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return path;
    }

	/**
	 * Any exception while building or showing the dialog is swallowed, so a failure simply skips
	 * the prompt. The positive button goes to VoteOkListener and the negative one to
	 * MainDismissListener.
	 */
	final void showVoteDialog() 
	{
		try 
		{
			DialogBuilder builder = new DialogBuilder(this);
			builder.setTitle(R.string.voteTitle);
			builder.setMessage(R.string.voteMessage);
			builder.setSecondMessage(R.string.votePopupTxt);
            builder.setPositiveButton(R.string.voteOk, new VoteOkListener(this));
			builder.setNegativeButton(R.string.voteCancel, new MainDismissListener(this));

			builder.create().show();
		} 
		catch (Exception e) 
		{
		}
	}

    /**
     * First resets all three buttons to grey, then highlights the chosen one; a tab outside 1 to 3
     * leaves every button grey. It needs bindViews to have run, or the view fields are null.
     */
    private void selectTab(int tab)
    {
        currentTab = tab;
        btnOneBg.setBackgroundResource(R.drawable.tab_btn_bggrey);
        btnTwoBg.setBackgroundResource(R.drawable.tab_btn_bggrey);
        btnThreeBg.setBackgroundResource(R.drawable.tab_btn_bggrey);
        btnOneTxt.setTextColor(getResources().getColor(R.color.grey));
        btnTwoTxt.setTextColor(getResources().getColor(R.color.grey));
        btnThreeTxt.setTextColor(getResources().getColor(R.color.grey));
        switch (tab)
        {
            case 1:
                btnOneBg.setBackgroundResource(R.drawable.bgtop);
                btnOneTxt.setTextColor(getResources().getColor(R.color.white));
                break;
            case 2:
                btnTwoBg.setBackgroundResource(R.drawable.bgtop);
                btnTwoTxt.setTextColor(getResources().getColor(R.color.white));
                break;
            case 3:
                btnThreeBg.setBackgroundResource(R.drawable.bgtop);
                btnThreeTxt.setTextColor(getResources().getColor(R.color.white));
                break;
        }

    }
    /**
     * Reads adUnitId, so it must run after onCreate has loaded that value. The ad container
     * becomes visible only on this path, and bannerAd is kept so onDestroy can destroy it.
     */
    private void loadBannerAd()
    {
        // Create an AdView 
        bannerAd = new AdView(this, AdSize.SMART_BANNER, adUnitId);
        // Get the wrapping layout defined in the xml layout of Activity
        LinearLayout layout = (LinearLayout) findViewById(R.id.sdcAdLayout);
        // Make layout visible using this
        layout.setVisibility(View.VISIBLE);
        // Add the banner ad to the layout 
        layout.addView(bannerAd);

        // Create an Ad request to load an ad 
        AdRequest adRequest = new AdRequest();
        // start loading the ad
        bannerAd.loadAd(adRequest);
    }
    
    /**
     * The activity is set as listener, so onReceiveAd fires when the ad is loaded; no listener is
     * set on the banner, so onReceiveAd can tell this ad apart by reference.
     */
    private void loadInterstitialAd()
    {
        // Create the interstitial with its ad unit id
        interstitialAd = new InterstitialAd(this, "YOUR_INTERSTITIAL_UNIT_ID"); // Fullscreen Ad

    	// get notified about when its ready
    	interstitialAd.setAdListener(this);
    	AdRequest adRequest = new AdRequest();

        // and load a generic request.
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Also picks the bottom panel background from the theme preference: the transparent drawable
     * for Theme_Sherlock and the solid one for any other theme. Its currentTab = 1 is later
     * overwritten in onCreate.
     */
    private void bindViews()
    {
        menuBtnOne = (RelativeLayout) findViewById(R.id.menu_btnOne);
        menuBtnOne.setOnClickListener(this);
        menuBtnTwo = (RelativeLayout) findViewById(R.id.menu_btnTwo);
        menuBtnTwo.setOnClickListener(this);
        menuBtnThree = (RelativeLayout) findViewById(R.id.menu_btnThree);
        menuBtnThree.setOnClickListener(this);
        
        btnOneBg = (ImageView)findViewById(R.id.btnOneBg);
        btnTwoBg = (ImageView)findViewById(R.id.btnTwoBg);
        btnThreeBg = (ImageView)findViewById(R.id.btnThreeBg);
        
        btnOneTxt = (TextView)findViewById(R.id.btnOneTxt);
        btnTwoTxt = (TextView)findViewById(R.id.btnTwoTxt);
        btnThreeTxt = (TextView)findViewById(R.id.btnThreeTxt);
        
        SharedPreferences settings = getSharedPreferences(Defaults.getSettingsName(), Defaults
                .getSettingsMode());
        int theme = DeviceUtils.getThemeResource(settings.getString("prefs_theme_list",""));
        
        LinearLayout bottomPanel = (LinearLayout)findViewById(R.id.BottomPanelContent);
        if (theme == R.style.Theme_Sherlock)
        {
            bottomPanel.setBackgroundResource(R.drawable.abs__ab_transparent_dark_holo);
        }
        else
        {
            bottomPanel.setBackgroundResource(R.drawable.abs__ab_bottom_solid_dark_holo);
        }
        
        currentTab = 1;
    }
    
    /**
     * Starts the registration thread on every call while "prefs_appValid" is false. It also starts
     * the update thread when more than 12 hours have passed since the stored check time.
     */
    private void registerAndCheckUpdate()
    {
        SharedPreferences settings = getSharedPreferences(Defaults.getSettingsName(), Defaults
                .getSettingsMode());
    	long lastUpdateTime = settings.getLong("LastSUCheckTime", 0);
    	
    	if(settings.getBoolean("prefs_appValid", false) == false)
    	{
    	    // Register the user with the server
            String sendUrl = "http://www.registration.example/mobile/RegisterUser.php";
            SendStatsThread sendStats = new SendStatsThread(this, sendUrl);
            Thread threadStats = new Thread(sendStats);
            threadStats.start();
    	}

        // 43200000 ms is 12 hours. For example, a check at time T skips a launch at T+11h and runs
        // at T+13h. A stored 0 (never checked) always passes.
        if (lastUpdateTime + 43200000 < System.currentTimeMillis() || lastUpdateTime == 0)
        {
            // if the last check is more than 12 hours ago, run the check thread
            long nowTime = System.currentTimeMillis();
            SharedPreferences.Editor editor = settings.edit();
            // The timestamp is saved before the thread starts, so a failed check still waits
            // another 12 hours.
            editor.putLong("LastSUCheckTime",nowTime);
            editor.commit();
            updateCheckThread.start();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Any result code counts. Once "user_rated" is true, onCreate stops counting launches for
    	// the rating prompt.
    	if(requestCode == 1)
    	{
    		SharedPreferences settings = getSharedPreferences(Defaults.getSettingsName(),
                   Defaults.getSettingsMode());
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putBoolean("user_rated", true);
            editor.commit();
        }
 
    	return;
    }
    
    /**
     * The tags here must match those given to addTab in onCreate, or setCurrentTabByTag finds no
     * tab.
     */
    @Override
    public void onClick(View v)
    {
    	if(v == menuBtnOne)
    	{
        	tabHost.setCurrentTabByTag("SoftDataCable");
        	selectTab(1);
        }
    	else if(v == menuBtnTwo)
    	{
        	tabHost.setCurrentTabByTag("FileManager");
        	selectTab(2);
        }
    	else if(v == menuBtnThree)
    	{
        	tabHost.setCurrentTabByTag("HelpDonate");
        	selectTab(3);
        } 
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.datacablemain);

        Intent tabHostIntent = getIntent();
        String action = tabHostIntent.getAction();
        // True only for ACTION_SEND or ACTION_SEND_MULTIPLE; a null action, ACTION_MAIN or any
        // other action leaves it false.
        boolean isThirdPartyAction = false;
        if (action != null)
        {
            if (action.equals(Intent.ACTION_MAIN) == false)
            {
                if (action.equals(Intent.ACTION_SEND) == true || action.equals(Intent.ACTION_SEND_MULTIPLE) == true)
                {
                    isThirdPartyAction = true;
                }
            }
        }

        // Must run before selectTab is called, because it fills the button view fields.
        bindViews();

        // init the storage names
        Defaults.setStorageDir(DeviceUtils.getStorageRootNames());
        
        tabHost = this.getTabHost();
        
        Intent softIntent = new Intent(this, Softdatacable.class);
        Intent mgrIntent = new Intent(this, FileManager.class);
        // ACTION_MAIN is the default; it is replaced with GETFILE or GETFILES only when at least
        // one existing file was resolved.
        mgrIntent.setAction(Intent.ACTION_MAIN);

        if (isThirdPartyAction == true)
        {
            // Inside this branch the action can only be ACTION_SEND_MULTIPLE.
            if (action.equals(Intent.ACTION_SEND) == false)
            {
                ArrayList<Uri> uris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                ArrayList<String> list = new ArrayList<String>();
                // A share without streams resolves no file.
                if (uris == null)
                    uris = new ArrayList<Uri>();

                for (Uri uri : uris)
                {
                	if(uri == null)
                		continue;
                	
                    String scheme = uri.getScheme();
                    
                    // "file" URIs use their path directly and "content" URIs go through the
                    // MediaStore lookup; other schemes are skipped, and so are paths whose file
                    // does not exist.
                    if (scheme.equals("file"))
                    {
                    	if (uri.getPath() == null)
                    		continue;
                    	
                        File file = new File(uri.getPath());
                        if(file.exists() == true)
                        {
                            list.add(file.getAbsolutePath());
                        }
                    }
                    else if (scheme.equals("content"))
                    {
                        String path = getPathFromUri(uri);
                        if(path != null)
                        {
	                        File file =new File(path);
	                        if(file.exists() == true)
	                        {
	                            list.add(file.getAbsolutePath());
	                        }
                        }
                    }
                }
                
                // With an empty list the ACTION_MAIN action stays, so the file manager opens as
                // usual.
                if (list.size() > 0)
                {
                    mgrIntent.setAction("com.norletor.filemanager.action.GETFILES");
                    mgrIntent.putStringArrayListExtra("com.norletor.filemanager.action.GETFILES.ADDR", list);
                }

            }
            else
            {
                // A single shared stream; only one path is passed, under the GETFILE action and
                // extra.
                Uri uri = getIntent().getParcelableExtra( Intent.EXTRA_STREAM);
                if (uri != null)
                {
                    String scheme = uri.getScheme();
                    
                    if (scheme.equals("file"))
                    {
                    	if (uri.getPath() != null)
                    	{
	                        File file = new File(uri.getPath());
	                        if(file.exists() == true)
	                        {
	                            mgrIntent.setAction("com.norletor.filemanager.action.GETFILE");
	                            mgrIntent.putExtra("com.norletor.filemanager.action.GETFILE.ADDR", file.getAbsolutePath());
	                        }
                    	}
                    }
                    else if (scheme.equals("content"))
                    {
                        String type = getIntent().getType();
                        if(type != null)
                        {
	                        // Unlike the multiple-share branch, a single content URI is resolved
	                        // only for image, video or audio MIME types, since the lookup queries
	                        // the MediaStore DATA column.
	                        if (type.startsWith("image/") == true || type.startsWith("video/") == true || type.startsWith("audio/") == true)
	                        {
	                            // handle single media file
	                            String path = getPathFromUri(uri);
	                            if(path != null)
	                            {
		                            File file =new File(path);
		                            if(file.exists() == true)
		                            {
		                                mgrIntent.setAction("com.norletor.filemanager.action.GETFILE");
		                                mgrIntent.putExtra("com.norletor.filemanager.action.GETFILE.ADDR", file.getAbsolutePath());
		                            }
	                            }
	                        }
                        }
                        
                    }
                }
            }

        }

        Intent syncIntent = new Intent(this, AutoSyncView.class);

        // Tab order and tags; the tags are reused by onClick and by the start-tab choice below.
        tabHost.addTab(tabHost.newTabSpec("SoftDataCable").setIndicator("SoftDataCable").setContent(softIntent));
        tabHost.addTab(tabHost.newTabSpec("FileManager").setIndicator("FileManager").setContent(mgrIntent));
        tabHost.addTab(tabHost.newTabSpec("HelpDonate").setIndicator("HelpDonate").setContent(syncIntent));
        
        SharedPreferences settings = getSharedPreferences(Defaults.getSettingsName(), Defaults.getSettingsMode());
        // "syncphone" opens FileManager, "syncpc" opens SoftDataCable, and any other value opens
        // HelpDonate.
        String startPageName = settings.getString("pref_startup",getResources().getString(R.string.pref_startup_default));
        // A non-zero "NotificationType" overrides the startup preference: 1 opens SoftDataCable, 2
        // opens FileManager, any other value opens HelpDonate.
        int notifyType = getIntent().getIntExtra("NotificationType", 0);
        
        if(notifyType == 0)
        {
	        if (startPageName.equals("syncphone")) 
	        {
	            tabHost.setCurrentTabByTag("FileManager");
	            currentTab = 2;
	        }
	        else if (startPageName.equals("syncpc")) 
	        {
	            tabHost.setCurrentTabByTag("SoftDataCable");
	            currentTab = 1;
	        }
	        else
	        {
	            tabHost.setCurrentTabByTag("HelpDonate");
	            currentTab = 3;
	        }
	        
	        // A share always lands on the file manager, whatever the startup preference says.
	        if(isThirdPartyAction == true)
	        {
	            tabHost.setCurrentTabByTag("FileManager");
	            currentTab = 2;
	        }
        }
        else if(notifyType == 1)
        {
        	tabHost.setCurrentTabByTag("SoftDataCable");
            currentTab = 1;
        }
        else if(notifyType == 2)
        {
        	tabHost.setCurrentTabByTag("FileManager");
            currentTab = 2;
        }
        else
        {
        	tabHost.setCurrentTabByTag("HelpDonate");
            currentTab = 3;
        }
        
        selectTab(currentTab);
        
        settings.registerOnSharedPreferenceChangeListener(prefsListener);
        
        // if this is a third-party request, skip the crash handler, ads and startup checks
        if (isThirdPartyAction == true)
        {
        	// Returning here skips the crash handler, ads, registration, update check and rating
        	// counter for share launches.
        	return;
        }
        
        // A copy of the launch intent is wrapped in a PendingIntent for CrashRestarter, which
        // becomes the default handler for uncaught exceptions on all threads.
        PendingIntent intent = PendingIntent.getActivity(getBaseContext(), 0, new Intent(getIntent()),
                0);
        Thread.setDefaultUncaughtExceptionHandler(new CrashRestarter(getBaseContext(), intent));
        
        adPush = settings.getInt("AdPush", 0);        
        // Must run before loadBannerAd, which builds the AdView from this field.
        adUnitId = settings.getString("Ad_UnitId", "YOUR_ADMOB_UNIT_ID");
        
        /*
         * Semantics of adPush value
         *
         * Value of adPush  | Meaning
         *       6          | load interstitial ad
         *       7          | load interstitial ad and banner ad
         *       8          | load banner ad
         */
        if (adPush == 6 || adPush == 7)
        {
            loadInterstitialAd();
        }
        if (adPush == 7 || adPush == 8)
        {
            loadBannerAd();
        }
        
        registerAndCheckUpdate();

    	// show voting popup
    	if( !settings.getBoolean("user_rated", false) )
    	{
    		int prefs_voted = settings.getInt("prefs_voted", 1);
            // count is the smallest multiple of 5 that is at least prefs_voted. For example, 3
            // gives 5 (3 % 5 = 3, no prompt), 5 gives 5 (prompt), 6 gives 10 (no prompt) and 10
            // gives 10 (prompt). So message 2 is sent on every fifth launch, three seconds after
            // start.
            int count = 5 * ((prefs_voted - 1) / 5 + 1);
    		if((prefs_voted % count) == 0)
    		{
    		    handler.sendEmptyMessageDelayed(2, 3000);
    		}
    		// The counter is increased and saved on every normal launch until "user_rated" becomes
    		// true.
    		prefs_voted ++;
    		SharedPreferences.Editor editor = settings.edit();
            editor.putInt("prefs_voted",prefs_voted);
            editor.commit();
    	}
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // bannerAd stays null unless adPush was 7 or 8, so this guard skips destroy when no banner
        // was created.
        if (bannerAd != null)
        {
        	bannerAd.destroy();
        }

        // Unregister the preference
        SharedPreferences settings = getSharedPreferences(Defaults.getSettingsName(), Defaults.getSettingsMode());
        settings.unregisterOnSharedPreferenceChangeListener(prefsListener);
    }

    // AdMob AdListener callbacks
	@Override
	public void onDismissScreen(Ad arg0)
	{
	}

	/**
	 * Failed loads are ignored; no handler message is sent, so nothing follows a failed
	 * interstitial.
	 */
	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1)
	{
	}

	@Override
	public void onLeaveApplication(Ad arg0)
	{
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
    }

	@Override
	public void onPresentScreen(Ad arg0)
	{
	}

	@Override
	public void onReceiveAd(Ad arg0)
	{
		// AdMob message
		if(arg0 == interstitialAd)
		{
			// Only the interstitial triggers message 1, sent 1.5 seconds after it loads; banner
			// loads would not match this reference.
			handler.sendEmptyMessageDelayed(1, 1500);
		}
	}
	

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Restores the tab saved in onSaveInstanceState; onResume then reapplies the highlight.
        currentTab = savedInstanceState.getInt("current_tab");
    }
	
	@Override
    protected void onResume()
    {
        super.onResume();
        
        // Reapplies the highlight, since currentTab may have changed through restore or through
        // another instance sharing the static field.
        selectTab(currentTab);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The int is boxed to an Integer and stored as Serializable; Bundle.getInt reads it back
        // as an Integer in onRestoreInstanceState.
        outState.putSerializable("current_tab", currentTab);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Starts the analytics session, which is closed by onEndSession in onStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY"); // Flurry
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Stop Flurry service
        FlurryAgent.onEndSession(this);
    }
}
