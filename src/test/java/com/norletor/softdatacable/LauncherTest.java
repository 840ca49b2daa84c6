/*
 * Robolectric tests of the launcher's tab host: the class behind each of the three tabs, the start
 * tab chosen from the pref_startup setting and the NotificationType extra, the bottom buttons, and
 * files shared into the app through ACTION_SEND. Robolectric's TabHost keeps only the tab specs,
 * so tabIntent and tabClass read each tab's content intent from its ShadowTabSpec instead of a
 * running tab activity. Before each test, preferences mark the app as registered, checked and
 * rated, so no launch makes a request or shows the vote prompt.
 */
package com.norletor.softdatacable;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.TabHost;
import android.widget.TextView;

import com.norletor.filemanager.filedialog.FileManager;
import com.norletor.ftpservice.Defaults;
import com.norletor.softsync.AutoSyncView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import java.io.File;

/** The launcher: its three tabs, the start-tab rule, the bottom buttons, files shared into the app. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
    /**
     * Runs before each test so every launch skips the registration request, the update check and
     * the rating prompt.
     */
    @Before
    public void noRegistrationOrUpdateCheck()
    {
        RuntimeEnvironment.getApplication().getSharedPreferences(Defaults.getSettingsName(),
                Defaults.getSettingsMode()).edit().putBoolean("prefs_appValid", true)
                .putLong("LastSUCheckTime", System.currentTimeMillis()).putBoolean("user_rated", true).commit();
    }

    /**
     * Stores pref_startup before building the activity because the start tab is chosen during
     * creation. NotificationType 0 means the setting decides the start tab.
     */
    private SoftDataCableMain launch(String startup, int notificationType)
    {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(Defaults.getSettingsName(), Defaults.getSettingsMode()).edit()
                .putString("pref_startup", startup).commit();
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("NotificationType", notificationType);
        return Robolectric.buildActivity(SoftDataCableMain.class, intent).setup().get();
    }

    /**
     * Looks the spec up by tag rather than taking the current tab, so any of the three tabs can be
     * inspected without switching to it.
     */
    private static Intent tabIntent(TabHost tabHost, String tag)
    {
        ShadowTabHost.ShadowTabSpec spec = Shadow.extract(Shadows.shadowOf(tabHost).getSpecByTag(tag));
        return spec.getContentAsIntent();
    }

    private static Class<?> tabClass(TabHost tabHost, String tag) throws Exception
    {
        // Resolves the class named by the tab intent's component, so the test compares real
        // classes instead of name strings.
        return Class.forName(tabIntent(tabHost, tag).getComponent().getClassName());
    }

    /** A media store whose DATA column gives the path of the shared content URI. */
    public static class MediaProvider extends ContentProvider
    {
        /**
         * Returning true lets Robolectric use the provider after setupContentProvider.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            return SQLiteDatabase.create(null).rawQuery("SELECT ? AS _data", new String[] { uri.getPath() });
        }
        /**
         * The remaining operations are inert stubs; the share path only queries.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void sharedFilesOpenTheFileManagerWithThem() throws Exception
    {
        // A real temporary file, so its absolute path can serve both as the URI path and as the
        // expected file manager address.
        File photo = File.createTempFile("photo", ".png");
        Robolectric.setupContentProvider(MediaProvider.class, "media.test");
        // The authority is joined directly to the absolute path, which begins with a slash, so the
        // URI's getPath returns exactly that path.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media.test" + photo.getAbsolutePath()));
        Intent files = tabIntent(Robolectric.buildActivity(SoftDataCableMain.class, send).setup().get().getTabHost(), "FileManager");
        // A single shared stream is expected to open the file manager tab with the GETFILE action
        // and the resolved path in the ADDR extra.
        assertEquals("com.norletor.filemanager.action.GETFILE", files.getAction());
        assertEquals(photo.getAbsolutePath(), files.getStringExtra("com.norletor.filemanager.action.GETFILE.ADDR"));

        // a multiple share without streams opens the plain file manager
        TabHost tabHost = Robolectric.buildActivity(SoftDataCableMain.class,
                new Intent(Intent.ACTION_SEND_MULTIPLE)).setup().get().getTabHost();
        // With no EXTRA_STREAM, the multiple share still lands on the file manager tab, but with a
        // plain ACTION_MAIN intent.
        assertEquals("FileManager", tabHost.getCurrentTabTag());
        assertEquals(Intent.ACTION_MAIN, tabIntent(tabHost, "FileManager").getAction());
    }

    @Test
    public void startsWithItsThreeTabs() throws Exception
    {
        // The launch arguments are arbitrary here; the three tab classes do not depend on the
        // start tab.
        TabHost tabHost = launch("syncpc", 0).getTabHost();
        assertEquals(Softdatacable.class, tabClass(tabHost, "SoftDataCable"));
        assertEquals(FileManager.class, tabClass(tabHost, "FileManager"));
        assertEquals(AutoSyncView.class, tabClass(tabHost, "HelpDonate"));
    }

    @Test
    public void startTabFollowsTheSettingAndTheNotification()
    {
        // Without a notification, syncpc, syncphone and autosync select SoftDataCable, FileManager
        // and HelpDonate. A nonzero NotificationType overrides the setting: 1, 2 and 3 select
        // those same tabs, as with autosync and 1 giving SoftDataCable.
        assertEquals("SoftDataCable", launch("syncpc", 0).getTabHost().getCurrentTabTag());
        assertEquals("FileManager", launch("syncphone", 0).getTabHost().getCurrentTabTag());
        assertEquals("HelpDonate", launch("autosync", 0).getTabHost().getCurrentTabTag());
        assertEquals("SoftDataCable", launch("autosync", 1).getTabHost().getCurrentTabTag());
        assertEquals("FileManager", launch("syncpc", 2).getTabHost().getCurrentTabTag());
        assertEquals("HelpDonate", launch("syncpc", 3).getTabHost().getCurrentTabTag());
    }

    @Test
    public void aButtonSwitchesTabAndHighlightsItself()
    {
        SoftDataCableMain main = launch("syncpc", 0);
        // The third bottom button is expected to switch to HelpDonate and colour its own label
        // white, while the others, such as the first, stay grey.
        main.findViewById(R.id.menu_btnThree).performClick();
        assertEquals("HelpDonate", main.getTabHost().getCurrentTabTag());
        int white = main.getResources().getColor(R.color.white);
        int grey = main.getResources().getColor(R.color.grey);
        assertEquals(white, ((TextView) main.findViewById(R.id.btnThreeTxt)).getCurrentTextColor());
        assertEquals(grey, ((TextView) main.findViewById(R.id.btnOneTxt)).getCurrentTextColor());
        // A second click checks that switching works from a tab other than the start tab.
        main.findViewById(R.id.menu_btnTwo).performClick();
        assertEquals("FileManager", main.getTabHost().getCurrentTabTag());
    }
}
