/*
 * Checks the installed-app list activity end to end. A package is registered with the shadow
 * package manager, and the activity is built. Its background load is pumped until items appear.
 * Then the test checks the row that is drawn for the app, the row's icon and the intent that a tap
 * on the row starts.
 */
package com.norletor.filemanager.filedialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norletor.softdatacable.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The app list screen: installed apps with their icons, a tap opens the store page. */
@RunWith(RobolectricTestRunner.class)
public class AppAddonViewTest {

	@Test
	public void listsInstalledAppsWithIconsAndOpensTheStorePage() throws Exception {
		// Runs AsyncTask background work on the calling thread, so only the posted result still
		// has to wait for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo app = new PackageInfo();
		app.packageName = "org.example.notes";
		app.applicationInfo = new ApplicationInfo();
		app.applicationInfo.packageName = app.packageName;
		app.applicationInfo.nonLocalizedLabel = "Notes";
		app.applicationInfo.sourceDir = "/data/app/notes.apk";
		// Registers the package as installed; the label the list shows comes from
		// nonLocalizedLabel.
		pm.installPackage(app);
		// What reading the APK gives.
		pm.setPackageArchiveInfo(app.applicationInfo.sourceDir, app);

		AppAddonView view = Robolectric.buildActivity(AppAddonView.class).setup().get();
		// Polls up to 500 times with a 10 ms sleep, about five seconds, and idles the main looper
		// on each pass so the loader's result is delivered; the loop stops as soon as any item is
		// listed.
		for (int i = 0; i < 500 && view.items.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Once items exist, the loading indicator must have been hidden.
		assertEquals(View.GONE, view.findViewById(R.id.loading_indicator).getVisibility());
		ListView list = view.getListView();
		int position = -1;
		// Other installed packages may be listed too, so the row is found by label rather than
		// assumed at position 0.
		for (int i = 0; i < view.items.size(); i++)
			if ("Notes".equals(((AppItem) view.items.get(i)).getLabel())) position = i;
		assertTrue(position >= 0);
		// The adapter builds the row directly, so the check does not depend on the list being laid
		// out.
		View row = list.getAdapter().getView(position, null, list);
		assertEquals("Notes", ((TextView) row.findViewById(R.id.filename)).getText().toString());
		Drawable icon = ((AppItem) view.items.get(position)).getIcon();
		assertNotNull(icon);
		// assertSame requires the row to show the very Drawable the item holds, not an equal one.
		assertSame(icon, ((ImageView) row.findViewById(R.id.fileicon)).getDrawable());

		// A tap must start a view intent whose data is the store URI built from the package name.
		list.performItemClick(row, position, position);
		Intent started = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://details?id=org.example.notes", started.getDataString());
	}
}
