/*
 * Stands in for the home screen as a Robolectric shadow of AppWidgetManager. install registers the
 * app's receiver as an installed provider. The overridden updateAppWidget keeps the last
 * RemoteViews pushed, and view and text inflate them to read the widget.
 */
package com.example.mobilealarm1;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.example.mobilealarm1.gui.widgets.WidgetReceiver;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home screen's part: the "Alarms" provider is installed from the manifest's receiver, and the
 * views the app hands to it by provider are kept and shown.
 */
@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {
	/**
	 * volatile because views may be pushed from service threads while the test polls; it stays
	 * null until the first push, and only the latest survives.
	 */
	public static volatile RemoteViews cViews;

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		// The provider is ignored, so views for any provider replace the last ones.
		cViews = views;
	}

	public static void install() {
		AppWidgetProviderInfo mInfo = new AppWidgetProviderInfo();
		mInfo.provider = new ComponentName(RuntimeEnvironment.getApplication(), WidgetReceiver.class);
		mInfo.label = "Alarms";
		mInfo.initialLayout = R.layout.widget_layout;
		Shadows.shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).addInstalledProvider(mInfo);
	}

	public static View view() {
		// Inflates a fresh view on each call and fails if nothing was pushed yet, which text
		// checks first.
		return cViews.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
	}

	public static String text() {
		return cViews == null ? null : ((TextView) view().findViewById(R.id.widget_textView1)).getText().toString();
	}
}
