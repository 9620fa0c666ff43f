/*
 * Gives tests a view of the widget as a home screen would hold it. Helpers read the widget's
 * applied views and the next alarm through Robolectric shadows. runStartedServices drains every
 * service start request into a RetrieveData instance. The run test walks the whole flow in order,
 * printing what the widget shows after configuration, placing, a rotation tick, next, previous, a
 * description tap and an alarm firing.
 */
package com.jalronex.widget.frandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

/**
 * The home screen's part, which Robolectric does not play: shows the configuration screen,
 * places the widget, starts the services that it asks for, clicks it and fires its alarm,
 * printing each step. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetHost.class)
public class HomeScreen {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static View widget(int id) {
		return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
	}

	static String shown(int id) {
		TextView message = widget(id).findViewById(R.id.message);
		// The message view exists only while the loading layout is applied; once items show, the
		// title and description are read instead.
		if (message != null) return "message: " + message.getText();
		TextView titre = widget(id).findViewById(R.id.titreFeed);
		TextView desc = widget(id).findViewById(R.id.descFeed);
		return titre.getText() + " | " + desc.getText();
	}

	static ScheduledAlarm nextAlarm() {
		// Earliest alarm still pending on the shadow AlarmManager, or null if none is pending.
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
	}

	// Starts each service that was asked for, and waits for the refresh's thread to stop it
	static void runStartedServices() throws InterruptedException {
		Intent intent;
		// Services started while one runs join the queue, so the loop continues until no request
		// is left.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			FrandroidWidget.RetrieveData service = Robolectric
					.buildService(FrandroidWidget.RetrieveData.class, intent).create().startCommand(0, 1).get();
			// Intents with an action are not waited for. For the others, the service is polled
			// every 100 ms for stopSelf, at most 200 times, about 20 s.
			for (int i = 0; intent.getAction() == null && !shadowOf(service).isStoppedBySelf() && i < 200; i++) {
				Thread.sleep(100);
			}
		}
	}

	static void step(String text) {
		System.out.println("== " + text);
	}

	@Test
	public void run() throws Exception {
		// The spinner position comes from the rate system property, 0 if unset.
		int position = Integer.getInteger("rate", 0);
		step("configuration screen: rate at position " + position + ", Save");
		Activity conf = Robolectric.buildActivity(FrandroidWidgetConfActivity.class).setup().get();
		((Spinner) conf.findViewById(R.id.listUpdateRate)).setSelection(position);
		// Idled so the spinner's selection reaches the activity before Save.
		shadowOf(conf.getMainLooper()).idle();
		conf.findViewById(R.id.btnSavePrefs).performClick();
		System.out.println("stored rate: " + FrandroidWidgetConfActivity.getRefreshRateUserPeference(app())
				+ " ms; result " + (shadowOf(conf).getResultCode() == Activity.RESULT_OK ? "OK" : "CANCELED"));

		step("widget placed");
		int id = shadowOf(AppWidgetManager.getInstance(app())).createWidget(FrandroidWidget.class, R.layout.layoutmessage);
		runStartedServices();
		System.out.println(shown(id));
		step("after one rotation");
		// MAJ_INTERVAL plus a second leaves time for the rotation timer's first tick.
		Thread.sleep(FrandroidWidget.RetrieveData.MAJ_INTERVAL + 1000);
		System.out.println(shown(id));

		step("next");
		widget(id).findViewById(R.id.btnnext).performClick();
		runStartedServices();
		System.out.println(shown(id));
		step("previous");
		widget(id).findViewById(R.id.btnprevious).performClick();
		runStartedServices();
		System.out.println(shown(id));

		step("tap on the description");
		widget(id).findViewById(R.id.descFeed).performClick();
		Intent view = shadowOf(app()).getNextStartedActivity();
		System.out.println("starts " + view.getAction() + " " + view.getData());

		ScheduledAlarm alarm = nextAlarm();
		// Adding 500 ms before dividing rounds the delay to the nearest second.
		step("alarm set in " + (alarm.triggerAtTime - System.currentTimeMillis() + 500) / 1000 + " s; fired");
		app().startService(shadowOf(alarm.operation).getSavedIntent());
		runStartedServices();
		Thread.sleep(FrandroidWidget.RetrieveData.MAJ_INTERVAL + 1000);
		System.out.println(shown(id));
		// Cancelled so the rotation thread stops ticking after the walk ends.
		FrandroidWidget.timerChange.cancel();
		step("the widget's log");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(FrandroidWidget.TAG)) System.out.println(item.msg);
	}
}
