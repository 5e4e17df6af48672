package com.galdevo.dvrviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;

import com.galdevo.dvrviewer.activities.PrivacyProtectionPolicyActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	/** The demo's hand-written R names the same resources as the apk aapt built (res/values/public.xml). */
	@Test
	public void demoIdsArePinned() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (Class<?> type : com.dallaria.rtspdemo.R.class.getClasses()) {
			for (Field f : type.getFields()) {
				int id = f.getInt(null);
				assertEquals(f.getName(), type.getSimpleName() + "/" + f.getName(),
						res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
			}
		}
	}

	/** An activity sets its layout and finds the view it casts. */
	@Test
	public void layoutInflates() {
		PrivacyProtectionPolicyActivity a = Robolectric.buildActivity(PrivacyProtectionPolicyActivity.class).setup().get();
		assertNotNull(a.findViewById(R.id.privacy_webview));
	}
}
