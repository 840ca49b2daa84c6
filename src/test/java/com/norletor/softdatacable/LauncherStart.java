package com.norletor.softdatacable;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The program's start in its host (README): launches SoftDataCableMain with the intent given by the
 * system properties NotificationType (an int extra) and action, lets the main looper settle, prints
 * which tab shows and the texts on screen, and writes the screen to the PNG named by the property png.
 * Not a test: surefire runs it only when named with -Dtest=LauncherStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart
{
    @Test
    public void start() throws Exception
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setAction(System.getProperty("action", Intent.ACTION_MAIN));
        intent.putExtra("NotificationType", Integer.getInteger("NotificationType", 0));
        // The registration and update checks go to this machine, never outside (README).
        System.setProperty("sdc.server", System.getProperty("sdc.server", "http://127.0.0.1:9"));
        SoftDataCableMain main = Robolectric.buildActivity(SoftDataCableMain.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        // The host's part: the tab's activity, started and shown inside the tab content as a
        // device's LocalActivityManager does (Robolectric's TabHost only records the tabs).
        TabHost tabHost = main.getTabHost();
        ShadowTabHost.ShadowTabSpec spec = Shadow.extract(Shadows.shadowOf(tabHost).getCurrentTabSpec());
        Intent tabIntent = spec.getContentAsIntent();
        Activity tab = Robolectric.buildActivity(
                Class.forName(tabIntent.getComponent().getClassName()).asSubclass(Activity.class), tabIntent)
                .setup().get();
        ShadowLooper.idleMainLooper();
        ViewGroup tabContent = (ViewGroup) tab.findViewById(android.R.id.content);
        View tabView = tabContent.getChildAt(0);
        tabContent.removeView(tabView);
        ((FrameLayout) main.findViewById(android.R.id.tabcontent)).addView(tabView);

        System.out.println("Tab shown: " + tabHost.getCurrentTabTag() + " (" + tab.getClass().getSimpleName() + ")");
        View root = main.getWindow().getDecorView();
        printTexts(root);

        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("png", "target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png);
    }

    private static void printTexts(View view)
    {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("Text: " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
