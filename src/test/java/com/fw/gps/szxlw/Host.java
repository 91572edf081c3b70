package com.fw.gps.szxlw;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Shadows where Robolectric differs from the Android the app is built for (targetSdkVersion 19).
 */
public class Host {

	/** Below API 21 Android only warns about an implicit service intent (Home starts Alert by its action). */
	@Implements(className = "android.app.ContextImpl")
	public static class ImplicitServices extends ShadowContextImpl {
		/**
		 * Left empty so a service intent that names only an action starts as it does on API 19,
		 * instead of being rejected.
		 */
		@Override
		protected void validateServiceIntent(Intent intent) {
		}
	}

	/*
	 * Robolectric's shadows give a TabActivity a TabHost outside its layout and start no tab, so Main
	 * shows nothing. These run the real TabActivity, TabHost and TabSpec; a tab's activity, which
	 * LocalActivityManager would start through the system, is made by Robolectric.
	 */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/**
	 * Empty for the same reason, so the real TabSpec builds the tab content.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(LocalActivityManager.class)
	public static class TabActivities {
		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			// The tab intent must name a component; an intent with only an action makes
			// getComponent() null and fails here.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// Runs the activity up to resume so the tab content is ready when TabHost shows the
			// returned window.
			return Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume().get().getWindow();
		}
	}
}
