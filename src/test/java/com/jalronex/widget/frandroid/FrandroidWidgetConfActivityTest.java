/*
 * Drives the rate configuration screen in Robolectric for widget 7. Each test picks a spinner
 * position and clicks Save or Cancel, then checks the stored refresh rate and that the activity
 * finishes with RESULT_OK carrying the same widget id.
 */
package com.jalronex.widget.frandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrandroidWidgetConfActivityTest {

	private static Activity openAndChoose(int position) {
		Activity activity = Robolectric.buildActivity(FrandroidWidgetConfActivity.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup().get();
		Spinner spinner = activity.findViewById(R.id.listUpdateRate);
		assertEquals(6, spinner.getCount());
		spinner.setSelection(position);
		// The spinner's selection is delivered through the main looper, so it is idled before any
		// button click reads it.
		shadowOf(activity.getMainLooper()).idle();
		return activity;
	}

	private static void assertFinishedWithWidgetId(Activity activity) {
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The -1 default makes a missing widget id fail instead of matching.
		assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}

	@Test
	public void saveStoresTheChosenRate() {
		Activity activity = openAndChoose(3);
		activity.findViewById(R.id.btnSavePrefs).performClick();
		// Position 3 of the six choices is stored as 1800000 ms.
		assertEquals(1800000, FrandroidWidgetConfActivity.getRefreshRateUserPeference(activity));
		assertFinishedWithWidgetId(activity);
	}

	@Test
	public void cancelStoresNothing() {
		Activity activity = openAndChoose(3);
		activity.findViewById(R.id.btnCancelPrefs).performClick();
		// Cancel also returns RESULT_OK, and the rate read back stays 120000 ms although position
		// 3 was chosen.
		assertEquals(120000, FrandroidWidgetConfActivity.getRefreshRateUserPeference(activity));
		assertFinishedWithWidgetId(activity);
	}
}
