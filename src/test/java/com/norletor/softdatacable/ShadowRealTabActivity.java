package com.norletor.softdatacable;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * Test shadow of TabActivity that shadows nothing: Robolectric's own hands out a bare TabHost that is
 * not the layout's, so the real getTabHost (the layout's @android:id/tabhost, set up) runs instead.
 * Registered in robolectric.properties.
 */
@Implements(TabActivity.class)
public class ShadowRealTabActivity extends ShadowActivityGroup
{
}
