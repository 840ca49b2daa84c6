/*
 * Lists the sync tasks stored in TaskDatabase and is the starting point for creating, deleting and
 * acting on them. onCreate reads the theme preference, wires the buttons, opens the database and
 * binds the shared `tasks` list to a SyncTaskAdapter. Each onResume reloads tasks from the
 * database and marks tasks left running by another process as stopped. When there are no tasks, it
 * hides the list and shows a four-item image grid instead. Delete, new-task and quit actions go
 * through dialogs whose button listeners are separate classes that receive this activity. SkyDrive
 * and Baidu sign-ins also start here, and a progress dialog blocks repeat SkyDrive attempts while
 * it is showing.
 */
package com.norletor.softsync;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.common.util.DeviceUtils;
import com.baidu.oauth.BaiduOAuth;
import com.norletor.filemanager.filedialog.ProgressDialog;
import com.norletor.ftpservice.Defaults;
import com.norletor.softdatacable.DialogBuilder;
import com.norletor.softdatacable.HelpActivity;
import com.norletor.softdatacable.HelpWebView;
import com.norletor.softdatacable.R;
import com.norletor.softdatacable.SettingsPreference;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AutoSyncView extends ListActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * The same list instance is handed to the adapter in onCreate, and onResume clears and refills
     * it in place rather than replacing it, so notifyDataSetChanged is enough for the adapter to
     * see new data.
     */
    List<SyncTask> tasks = new ArrayList<SyncTask>();
    SyncTaskAdapter adapter;
    /**
     * Opened in onCreate, closed and nulled in onDestroy; onResume uses it without a null check,
     * so it depends on onCreate having reached the open call without an exception.
     */
    TaskDatabase taskDb = null;
    /**
     * Gets its access token from the "baidu_auth" preference in onCreate when one is stored; its
     * client key is what startBaiduLogin passes to the OAuth call.
     */
    AuthInfo baiduSession = new AuthInfo();
    /**
     * Created on the first SkyDrive login attempt and then used as a guard: while it is showing,
     * further attempts return early.
     */
    ProgressDialog loadingDialog = null;
    /**
     * Style resource id resolved from the "prefs_theme_list" preference; applyTheme and
     * setupAdGrid choose backgrounds, text colours and grid item layouts by comparing against it.
     */
    int theme;
    
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        setContentView( R.layout.autosyncview );
        
        // Any exception during view wiring or database opening is only printed, which can leave
        // taskDb or adapter null while the method carries on to the preference reads below.
        try
        {
            SharedPreferences prefs = this.getSharedPreferences( Defaults.getSettingsName(),
                    Defaults.getSettingsMode() );
            // An unset theme preference reaches DeviceUtils.getThemeResource as an empty string
            // rather than null.
            String _theme = prefs.getString( "prefs_theme_list", "" );
            this.theme = DeviceUtils.getThemeResource( _theme );     
            // Must come after setContentView, because applyTheme looks up views in the inflated
            // layout.
            this.applyTheme( theme );
            
            RelativeLayout syncMainLayout = ( RelativeLayout ) findViewById( R.id.autoSyncSumLayout );
            syncMainLayout.setOnClickListener( this );
            
            RelativeLayout helpBtn = ( RelativeLayout ) findViewById( R.id.action_autoSynchelpBtn );
            RelativeLayout newTaskBtn = ( RelativeLayout ) findViewById( R.id.autoSyncNewTaskBtn );
            RelativeLayout settingsBtn = ( RelativeLayout ) findViewById( R.id.action_autoSyncsettingsBtn );
            helpBtn.setOnClickListener( this );
            newTaskBtn.setOnClickListener( this );
            settingsBtn.setOnClickListener( this );
            
            this.taskDb = new TaskDatabase( this );
            this.taskDb.open();

            // Binding the shared tasks list once here means onResume only has to refill it.
            adapter = new SyncTaskAdapter( this, this, R.layout.autosynctaskitem, tasks );
            this.setListAdapter( adapter );
            // Row taps go to onItemClick, which opens the per-task action menu.
            this.getListView().setOnItemClickListener( this );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        
        // Preferences are read again outside the try, so the Baidu token and the listener
        // registration still happen if view setup failed.
        SharedPreferences prefs = this.getSharedPreferences( Defaults.getSettingsName(),
                Defaults.getSettingsMode() );
        String bdAuth = prefs.getString( "baidu_auth", null );
        if ( bdAuth != null )
        {
            this.baiduSession.setAccessToken( bdAuth );
        }
        // The listener lives in a field because SharedPreferences does not hold a strong reference
        // to registered listeners, and onDestroy must unregister this same instance.
        prefs.registerOnSharedPreferenceChangeListener( this.prefsListener );
    }
    
    protected void onDestroy()
    {
        super.onDestroy();
        
        // Nulling after close keeps a second onDestroy path from closing the helper twice.
        if( this.taskDb != null )
        {
            this.taskDb.close();
            this.taskDb = null;
        }
        this.getSharedPreferences(
                Defaults.getSettingsName(), Defaults.getSettingsMode() )
                .unregisterOnSharedPreferenceChangeListener( prefsListener );
    }
    
    /**
     * Apply user's option 
     */
    void applyTheme( int theme )
    {
        final RelativeLayout autoSyncMainLayout = ( RelativeLayout ) findViewById( R.id.autosyncMainView );
        final LinearLayout autoSyncBottomBar = ( LinearLayout ) findViewById( R.id.sdcSyncViewBottomAb );
        // Each known style id sets both the main background and the bottom bar. Any unrecognised
        // id gets the same light look as Theme_Sherlock_Light_DarkActionBar. For example,
        // Theme_SDCLegacy pairs the bgall background with the inverse bottom bar.
        switch ( theme )
        {
            case R.style.Theme_Sherlock:
                autoSyncMainLayout.setBackgroundResource( R.drawable.screen_background_selector_dark );
                autoSyncBottomBar.setBackgroundResource( R.drawable.abs__ab_bottom_solid_dark_holo );
                break;            
            case R.style.Theme_Sherlock_Light_DarkActionBar:
                autoSyncMainLayout.setBackgroundResource( R.drawable.screen_background_selector_light ); 
                autoSyncBottomBar.setBackgroundResource( R.drawable.abs__ab_bottom_solid_inverse_holo );
                break;
            case R.style.Theme_SDCLegacy:
                autoSyncMainLayout.setBackgroundResource( R.drawable.bgall );
                autoSyncBottomBar.setBackgroundResource( R.drawable.abs__ab_bottom_solid_inverse_holo );
                break;
            // unexpected 
            default:
                autoSyncMainLayout.setBackgroundResource( R.drawable.screen_background_selector_light );
                autoSyncBottomBar.setBackgroundResource( R.drawable.abs__ab_bottom_solid_inverse_holo );
                break;
        }
    }
    
    /**
     * Initialised at construction, before onCreate runs, so the same instance is available for
     * both registering and unregistering.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new ThemeChangeListener( this );
    
    /**
     * Asks before deleting the task with the given id. Below API 14 the DialogBuilder
     * variant is used instead of a themed AlertDialog.
     */
    final void showDeleteTaskDialog( int taskId, String taskName )
    {
        if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH )
        {
            showDeleteTaskDialogLegacy( taskId, taskName );
        }
        else
        {
            try
            {
                // The dialog always uses the light dialog style, whatever the user's chosen theme.
                ContextThemeWrapper cw = new ContextThemeWrapper( this, R.style.Theme_Sherlock_Light_Dialog );
                AlertDialog.Builder builder = new AlertDialog.Builder( cw );
                
                String tip = this.getResources().getString( R.string.autoSyncDeleteTask );
                // The task name goes in parentheses on its own line under the prompt, for example
                // a task named Photos adds "\n(Photos)\n".
                tip += "\n(" + taskName + ")\n";
                builder.setMessage( tip );
                // The confirm listener gets the database task id, not the list position.
                builder.setPositiveButton( R.string.yesTxt, new TaskDeleteConfirmListener( this, taskId ) );
                builder.setNegativeButton( R.string.cancelTxt, new EmptyDismissListener( this ) );
                builder.show();                
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }        
        }
    }
    
    /**
     * Builds four grid items, each a map with an "ItemImage" drawable id and an "ItemText" string.
     * SimpleAdapter copies these into the two views named in `to`, matching keys and ids by index.
     * Only Theme_Sherlock gets the dark item layout, dark help image and dark text colour; every
     * other theme, including the legacy one, gets the light versions. onResume calls this only
     * when the grid switches to visible.
     */
    void setupAdGrid( GridView gridView )
    {
        ArrayList lstImageItem = new ArrayList();
		HashMap map = new HashMap();
		map.put("ItemImage", R.drawable.fcs_main_icon);
		map.put("ItemText", this.getResources().getString( R.string.fcsAdTxt ) );
		HashMap map1 = new HashMap();
		map1.put("ItemImage", R.drawable.skydrive_main_logo);
		map1.put("ItemText", this.getResources().getString( R.string.skyDriveAdTxt ) );
		HashMap map2 = new HashMap();
		map2.put("ItemImage", R.drawable.baidu_main_logo);
		map2.put("ItemText", this.getResources().getString( R.string.baiduAdTxt ) );
		HashMap map3 = new HashMap();
		map3.put("ItemImage", R.drawable.more_main_icon);
		map3.put("ItemText", this.getResources().getString( R.string.moreAdTxt ) );
		
		// The add order fixes each item's grid position, and that position is what
		// AutoSyncItemClickListener receives on a tap.
		lstImageItem.add(map);
		lstImageItem.add(map1);
		lstImageItem.add(map2);
		lstImageItem.add(map3);
		
        TextView syncTipsTxt = ( TextView ) this.findViewById( R.id.syncTipsTxt );
        SimpleAdapter saImageItems;
        ImageView noteImg =  ( ImageView ) this.findViewById( R.id.autosync_note_img );
        if( theme == R.style.Theme_Sherlock )
          {
        	syncTipsTxt.setTextColor( this.getResources().getColor(
                      R.color.abs__primary_text_holo_dark ) );
        	// Index-wise pairing: "ItemImage" fills AutoSyncItemImage and "ItemText" fills
        	// AutoSyncItemText.
        	final int[] to = new int[] { R.id.AutoSyncItemImage,R.id.AutoSyncItemText };
        	noteImg.setImageResource( R.drawable.autosync_help_holodark );
            saImageItems = new SimpleAdapter(this,
            		lstImageItem, 
            		R.layout.autosyncgriditemholodark,
            		new String[] { "ItemImage","ItemText" }, 
            		to);
        }
        else
        {
        	syncTipsTxt.setTextColor( this.getResources().getColor(
                    R.color.abs__primary_text_holo_light ) );
        	final int[] to = new int[] { R.id.AutoSyncItemImage,R.id.AutoSyncItemText };
        	noteImg.setImageResource( R.drawable.autosync_help );
            saImageItems = new SimpleAdapter(this,lstImageItem, 
            		R.layout.autosyncgriditem,
            		new String[] { "ItemImage","ItemText" }, 
            		to);
        }
        gridView.setAdapter( saImageItems );
        gridView.setOnItemClickListener( new AutoSyncItemClickListener( this ) );
    }

    /**
     * The pre-API-14 path builds the same prompt through DialogBuilder with its own listener
     * classes, and only prints failures.
     */
    private void showDeleteTaskDialogLegacy( int taskId, String taskName )
    {
        try
        {
            DialogBuilder builder = new DialogBuilder( this );           

            String tip = this.getResources().getString( R.string.autoSyncDeleteTask );
            tip += "\n(" + taskName + ")\n";
            builder.setMessage( tip );
            builder.setPositiveButton( R.string.yesTxt, new TaskDeleteConfirmLegacyListener( this, taskId ) );
            builder.setNegativeButton( R.string.cancelTxt, new PlainDismissListener( this ) );
            AlertDialog dlg = builder.create();
            dlg.show();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }        
    }

    /**
     * Offers the R.array.autoSyncMode entries as a list; AutoSyncMenuClickListener handles the
     * chosen index.
     */
    private void showSyncModeDialog()
    {
        ContextThemeWrapper cw = new ContextThemeWrapper( this,
                R.style.Theme_Sherlock_Light_Dialog );
        AlertDialog.Builder builder = new AlertDialog.Builder( cw );
        
        builder.setTitle( R.string.chooseSyncMode );
        String[] items = getResources().getStringArray( R.array.autoSyncMode );            
        builder.setItems( items, new AutoSyncMenuClickListener( this ) );
        builder.show();
    }

    /**
     * The first call creates the progress dialog and shows a toast. Later calls return while that
     * dialog is showing. If the dialog exists but has been dismissed, login proceeds again without
     * showing it.
     */
    protected void startSkydriveLogin()
    {
        if( loadingDialog == null )
        {
            loadingDialog = ProgressDialog.show( this, getString( R.string.loadingTxt ), "", true, true );
            Toast.makeText( this, getResources().getString( R.string.loginSkydrive ), Toast.LENGTH_SHORT ).show();
        }
        else if( loadingDialog.isShowing() ) return;        
        
        // A fresh client is built on each attempt and handed to LiveAuthStatusListener, so that
        // listener can pass it back into loginSkydrive.
        LiveAuthClient mAuthClient = new LiveAuthClient( this, "YOUR_LIVE_CLIENT_ID" );  
        mAuthClient.initialize( Arrays.asList( LiveScopes.SCOPES ), 
                new LiveAuthStatusListener( this, mAuthClient ) );  
    }

    /**
     * Requests the same LiveScopes.SCOPES used for initialize; the outcome goes to
     * LiveAuthSimpleListener.
     */
    protected void loginSkydrive( LiveAuthClient mAuthClient )
    {
        mAuthClient.login( this, Arrays.asList( LiveScopes.SCOPES ), 
                new LiveAuthSimpleListener( this ) ); 
    }

    /**
     * Opens AutoSyncNew with the mode carried in the "syncMode" extra, resolving the class against
     * the application context.
     */
    protected void startSyncTask( LiveConnectSession session )
    {
        Intent intent = new Intent();
        // 10: SkyDrive
        intent.putExtra( "syncMode", 10 );
        intent.setClass( getApplicationContext(), AutoSyncNew.class );
        startActivity( intent );
    }

    /**
     * Requests the "basic" and "netdisk" scopes with baiduSession's client key;
     * BaiduOAuthCallbackListener receives the result.
     */
    protected void startBaiduLogin()
    {
        new BaiduOAuth().startOAuth( this, baiduSession.getClientKey(), 
                new String[]{ "basic", "netdisk" }, new BaiduOAuthCallbackListener( this ) );
        
    }

    /**
     * Each branch either launches an activity or opens the sync-mode dialog. Only the settings
     * branch catches launch failures, showing an internalError toast.
     */
    public void onClick( View view )
    {
        // Matches the clicked view by identity against each view looked up by id.
        if( view == this.findViewById( R.id.autoSyncSumLayout ) )
        {
            Intent intent = new Intent();
            intent.setClass( this, HelpWebView.class );
            // HelpWebView receives its title through the "extra_title" extra.
            intent.putExtra( "extra_title",
                    this.getResources().getString( R.string.help_autosync_folder ) );
            this.startActivity( intent );
        }
        else if( view == this.findViewById( R.id.action_autoSynchelpBtn ) )
        {
        	Intent intent = new Intent();
            intent.setClass( this, HelpActivity.class );
            this.startActivity( intent );
        }
        else if( view == this.findViewById( R.id.autoSyncNewTaskBtn ) )
        {
            showSyncModeDialog();
        }
        else if( view == this.findViewById( R.id.action_autoSyncsettingsBtn ) )
        {
            try
            {
                Intent i = new Intent();
                i.setClass( this, SettingsPreference.class );            
                this.startActivity( i );
            }
            catch( Exception e )
            {
                Toast.makeText( this, R.string.internalError, Toast.LENGTH_SHORT ).show();
                e.printStackTrace();
            }
        }
    }

    /**
     * Taps at positions at or beyond tasks.size() do nothing. The action listener gets the list
     * position, so it indexes the same tasks list that onResume refills.
     */
    public void onItemClick( AdapterView parent, View view, int position, long id )
    {
        if( position < tasks.size() )
        {
            ContextThemeWrapper cw = new ContextThemeWrapper( this, R.style.Theme_Sherlock_Light_Dialog );
            AlertDialog.Builder builder = new AlertDialog.Builder( cw );
            
            SyncTask task = tasks.get( position );
            builder.setTitle( task.getTaskName() );
                        
            builder.setItems( this.getResources().getStringArray( R.array.autoSyncTaskMenu ), new TaskItemActionListener( this, position ) );
            builder.show();            
        }
    }

    /**
     * Back is consumed (returns true) and opens the quit confirmation instead of the default
     * finish. All other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        boolean ret = true;
        switch ( keyCode )
        {
            case KeyEvent.KEYCODE_BACK:
                showQuitDialog();
                break;
            default:
                ret = super.onKeyDown( keyCode, event ); // forward other keys to parent
                break;
        }
        return ret;
    }

    /**
     * Exceptions are swallowed silently, so if building the dialog fails the back press has no
     * visible effect.
     */
    private void showQuitDialogLegacy()
    {
        try
        {
            DialogBuilder builder = new DialogBuilder( this );
            
            builder.setTitle( R.string.quitTxt );
            builder.setMessage( R.string.really_quitTxt );
            builder.setPositiveButton( R.string.yesTxt, new DismissAndExitListener( this ));
            builder.setNegativeButton( R.string.cancelTxt, new QuietDismissListener( this ) );
            AlertDialog dlg = builder.create();
            dlg.show();
        }
        catch( Exception e )
        {
            
        }
    }

    private void showQuitDialog()
    {
        // Same API-14 split as the delete dialog: older versions use DialogBuilder, newer ones use
        // a light-themed AlertDialog with an alert icon.
        if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH )
        {
            showQuitDialogLegacy();
        }
        else
        {
            try
            {
                ContextThemeWrapper cw = new ContextThemeWrapper( this, R.style.Theme_Sherlock_Light_Dialog ); 
                AlertDialog.Builder builder = new AlertDialog.Builder( cw );
                builder.setIcon( getResources().getDrawable( R.drawable.ic_dialog_alert_holo_light ) );
                builder.setTitle( R.string.quitTxt );
                builder.setMessage( R.string.really_quitTxt );
                builder.setPositiveButton( R.string.yesTxt, new DismissAndFinishListener( this ) );
                builder.setNegativeButton( R.string.cancelTxt, new DialogDismissListener( this ) );
                builder.show();
            }
            catch( Exception e )
            {
                
            }
        }
    }
    
    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        super.onConfigurationChanged( newConfig );
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // When DeviceUtils.getNetworkType reports 0, every task whose result is 4 is set to 2 with
        // progress 11 and the current time, before the list is read below.
        if( DeviceUtils.getNetworkType( this ) == 0 )
        {
            this.taskDb.resetRunningTasks ( 11, System.currentTimeMillis() );
        }
        
        GridView mAutoSyncMainAdGrid = ( GridView ) this.findViewById( R.id.autoSyncMainAdGrid );        
        LinearLayout mAutoSyncLayout = ( LinearLayout ) this.findViewById( R.id.autoSyncMainView );
        
        // getTasks returns null, not an empty list, when no rows match; that null selects the grid
        // branch further down.
        List tmp = taskDb.getTasks();
        if( tmp != null )
        {
        	// Visibility is changed only when it differs, so a resume with tasks already shown
        	// touches neither view.
        	if( mAutoSyncMainAdGrid.getVisibility() != View.GONE )
        	{
        		mAutoSyncMainAdGrid.setVisibility( View.GONE );
        	}
        	if( mAutoSyncLayout.getVisibility() != View.VISIBLE )
            {
                mAutoSyncLayout.setVisibility( View.VISIBLE );
            }
            
            // Each running task's note is expected to hold the pid that last wrote its result,
            // since updateResult below stores this process's pid there. Example: with this pid
            // 5120, a task with note "4873" and result 4 becomes result 2 and its note is
            // rewritten to "5120".
            int pid = android.os.Process.myPid();
            for( Iterator it = tmp.iterator(); it.hasNext(); )
            {
                SyncTask task = (SyncTask) it.next();
                int notePid = 0;
                try
                {
                    String note = task.getNote();
                    // An empty or non-numeric note leaves notePid at 0, which never equals a real
                    // pid, so such a running task is treated as foreign.
                    if ( !TextUtils.isEmpty( note ) ) notePid = Integer.parseInt( note );
                }
                catch( Exception e )
                {
                    
                }
                // a task marked running (4) by another process is marked as stopped (2)
                if( notePid != pid && task.getResult() == 4 )
                {
                    // The in-memory object is updated as well, so the list shows the change
                    // without another query.
                    task.setResult( 2 );
                    this.taskDb.updateResult( task.getId(), 2, System.currentTimeMillis(), "" + pid );
                }
            }
            
            // The rows are copied into the adapter-bound list, and the return skips the grid
            // handling below.
            this.tasks.clear();
            this.tasks.addAll( tmp );
            this.adapter.notifyDataSetChanged();
            return;
        }
        else
        {
            this.tasks.clear();
            this.adapter.notifyDataSetChanged();
        }
        // The grid is built only on a switch from not visible to visible, so setupAdGrid runs once
        // per switch rather than on every resume.
        if( mAutoSyncMainAdGrid.getVisibility() != View.VISIBLE )
        {
            mAutoSyncMainAdGrid.setVisibility( View.VISIBLE );
            this.setupAdGrid( mAutoSyncMainAdGrid );
        }
        if( mAutoSyncLayout.getVisibility() != View.GONE )
        {
            mAutoSyncLayout.setVisibility( View.GONE );
        }
    }
}
