package com.dallaria.rtspdemo;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setting for the demo's tabs: Robolectric's own TabHost shadow keeps tabs in a list and never
 * fills the TabWidget nor switches the content. These empty shadows take its place, so the
 * framework's TabHost and TabSpec run as on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
