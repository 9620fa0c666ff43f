/*
 * Tests the widget end to end against a local HTTP server that serves an RSS feed of numbered
 * items. Each test places the widget through the shadowed AppWidgetManager and runs the services
 * it starts. It then steps the rotation directly or by clicks, and reads the shown text through
 * HomeScreen. FrandroidWidget keeps its rotation timer, item list, position and running flags in
 * static fields, so they are reset after each test.
 */
package com.jalronex.widget.frandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetHost.class)
public class FrandroidWidgetTest {

	private HttpServer server;
	private final AtomicInteger fetches = new AtomicInteger();
	private int id;
	/**
	 * Read by the handler at request time, so a test may lower it before placing the widget.
	 */
	private int items = 6;

	@Before
	public void serveFeed() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the feed
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			StringBuilder feed = new StringBuilder("<rss version=\"2.0\"><channel>");
			for (int i = 1; i <= items; i++) {
				// Items are numbered from 1; the description's &amp;#233; arrives as &#233; in the
				// parsed text and is shown as é.
				feed.append("<item><title>Titre ").append(i).append("</title><link>http://localhost/").append(i)
						.append("</link><description>R&amp;#233;sum&amp;#233; ").append(i).append("</description></item>");
			}
			byte[] body = feed.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
			fetches.incrementAndGet();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("frandroid.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml");
	}

	@After
	public void resetWidget() {
		server.stop(0);
		System.clearProperty("frandroid.url");
		// These statics outlive a test; cancelling the timer stops the rotation thread so it
		// cannot update the next test's widget.
		FrandroidWidget.timerChange.cancel();
		FrandroidWidget.mArrayInfo = new ArrayList<FrandroidInfo>();
		FrandroidWidget.mCurrentPosition = 0;
		FrandroidWidget.mFlickerRunning = false;
		FrandroidWidget.mRefreshRunning = false;
	}

	private void place() throws Exception {
		id = shadowOf(AppWidgetManager.getInstance(HomeScreen.app())).createWidget(FrandroidWidget.class, R.layout.layoutmessage);
		HomeScreen.runStartedServices();
	}

	// Places the widget, waits for the rotation's first tick (item 2), then ticks as the rotation does
	private FrandroidWidget.RetrieveData placeAndTick(int ticks) throws Exception {
		place();
		CountDownLatch firstTickDone = new CountDownLatch(1);
		// java.util.Timer runs its tasks one at a time in due order, so this task, due after 50
		// ms, runs only after the rotation's earlier tick has finished.
		FrandroidWidget.timerChange.schedule(new TimerTask() {
			public void run() {
				firstTickDone.countDown();
			}
		}, 50);
		firstTickDone.await();
		FrandroidWidget.RetrieveData service = Robolectric.buildService(FrandroidWidget.RetrieveData.class).create().get();
		// A fresh service instance advances the shared static position. Each updateWidgetView(10)
		// call steps one item as a tick does, so one call after the first tick shows item 3.
		for (int i = 0; i < ticks; i++) service.updateWidgetView(10);
		return service;
	}

	private void click(int view) throws Exception {
		HomeScreen.widget(id).findViewById(view).performClick();
		HomeScreen.runStartedServices();
	}

	private static void assertStopped(Timer rotation) {
		// A cancelled Timer rejects new tasks with IllegalStateException, which is how a stopped
		// rotation is detected.
		assertThrows(IllegalStateException.class, () -> rotation.schedule(new TimerTask() {
			public void run() {
			}
		}, 0));
	}

	@Test
	public void placingTheWidgetShowsTheFirstFiveItems() throws Exception {
		placeAndTick(1);
		assertEquals("3-Titre 3 | Résumé 3", HomeScreen.shown(id));
		// Six items are served but only five are kept.
		assertEquals(5, FrandroidWidget.mArrayInfo.size());
	}

	@Test
	public void rotationWrapsFromTheFifthToTheFirst() throws Exception {
		// Ticks go 2, 3, 4, 5, so item 5 shows and the next step wraps to 1.
		FrandroidWidget.RetrieveData service = placeAndTick(3);
		assertEquals("5-Titre 5 | Résumé 5", HomeScreen.shown(id));
		service.updateWidgetView(10);
		assertEquals("1-Titre 1 | Résumé 1", HomeScreen.shown(id));
	}

	@Test
	public void aShortFeedRotatesAndWrapsOverTheItemsItHas() throws Exception {
		// Set before placing so the first fetch returns three items; wrapping then happens after 3
		// in both directions.
		items = 3;
		FrandroidWidget.RetrieveData service = placeAndTick(1);
		assertEquals("3-Titre 3 | Résumé 3", HomeScreen.shown(id));
		service.updateWidgetView(10);
		assertEquals("1-Titre 1 | Résumé 1", HomeScreen.shown(id));
		click(R.id.btnprevious);
		assertEquals("3-Titre 3 | Résumé 3", HomeScreen.shown(id));
		click(R.id.btnnext);
		assertEquals("1-Titre 1 | Résumé 1", HomeScreen.shown(id));
	}

	@Test
	public void nextAndPreviousWrapAndStopTheRotation() throws Exception {
		placeAndTick(3);
		click(R.id.btnnext);
		assertEquals("1-Titre 1 | Résumé 1", HomeScreen.shown(id));
		click(R.id.btnprevious);
		assertEquals("5-Titre 5 | Résumé 5", HomeScreen.shown(id));
		// The clicks cancel the rotation timer.
		assertStopped(FrandroidWidget.timerChange);
	}

	@Test
	public void tappingTheDescriptionOpensTheItemsLink() throws Exception {
		placeAndTick(1);
		click(R.id.descFeed);
		Intent view = shadowOf(HomeScreen.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://localhost/3", view.getDataString());
	}

	@Test
	public void refreshSetsTheAlarmWhoseFiringFetchesAgainWithOneRotation() throws Exception {
		long before = System.currentTimeMillis();
		place();
		ScheduledAlarm alarm = HomeScreen.nextAlarm();
		// The trigger time is the time of placing plus the default 120000 ms, bounded by the clock
		// before and after.
		assertTrue(alarm.triggerAtTime >= before + 120000 && alarm.triggerAtTime <= System.currentTimeMillis() + 120000);
		// Kept to check, after the alarm's refresh, that this rotation was cancelled.
		Timer firstRotation = FrandroidWidget.timerChange;
		HomeScreen.app().startService(shadowOf(alarm.operation).getSavedIntent());
		HomeScreen.runStartedServices();
		// One fetch from placing and one from the alarm.
		assertEquals(2, fetches.get());
		assertStopped(firstRotation);
	}

	@Test
	public void unreachableFeedLeavesTheMessageAndStillSetsTheAlarm() throws Exception {
		// Stopping the server first makes the initial fetch fail, leaving the loading layout.
		server.stop(0);
		place();
		assertEquals("message: Chargement…", HomeScreen.shown(id));
		assertTrue(FrandroidWidget.mArrayInfo.isEmpty());
		assertFalse(ShadowLog.getLogsForTag(FrandroidWidget.TAG).isEmpty());
		assertTrue(HomeScreen.nextAlarm() != null);
	}
}
