/*
 * Checks what SetActivity and the later setters feed into the promo: the language and country in
 * the server URL, and the game parameters substituted into the page. It also checks the install
 * days and retention worked out from launch times kept in SharedPreferences, and how the promo,
 * its WebView and its update timer follow the Activity's pause, resume and destroy.
 */
package com.calranor.crosspromolibtool;

import static com.calranor.crosspromolibtool.CrossPromoNative.CPContentTypes_MOREGAMES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.PopupWindow;

import java.time.Duration;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

public class CrossPromoNativeSetupTest extends CrossPromoHost {

	/**
	 * One day in milliseconds, 86400000.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000;

	// the game params as the promo page gets them
	private JSONObject gameParamsOnThePage() throws Exception {
		// A page holding only the placeholder, so the loaded data is the game parameters as JSON
		// and nothing else.
		writePage(CPContentTypes_MOREGAMES, "__GAME_PARAMS__");
		WebView webView = show(CPContentTypes_MOREGAMES, pageAnswer("MoreGamesID", "m", "80", "80", "18", "2.5"));
		display(webView, "{\"cpedata\":{},\"displaying\":true}");
		return new JSONObject(shadowOf(webView).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void setActivityPreparesTheGamesParametersForThePromo() throws Exception {
		long now = new Date().getTime();
		SharedPreferences prefs = activity.getSharedPreferences("CROSS_PROMO_2", Context.MODE_PRIVATE);
		// First launch 10 days and a second ago, last launch 3 days and a second ago; SetActivity
		// turns these into 10 install days and 3 of retention and moves the last launch to now.
		prefs.edit().putLong("crosspromotion.firstLaunch", now - 10 * DAY - 1000).putLong("crosspromotion.lastLaunch", now - 3 * DAY - 1000).commit();

		crossPromo.SetActivity(activity, "google", "Game", "1.0", "{\"level\":3}", "fr", "CA");

		assertEquals("https://promo.example/?product=g&language=fr&country=CA", crossPromo.getURLParams("g"));
		JSONObject params = gameParamsOnThePage();
		assertEquals(3, params.getInt("level"));
		assertEquals(10, params.getInt("__INSTALL_DAYS__"));
		assertEquals(3, params.getInt("__RETENTION__"));
		assertTrue(prefs.getLong("crosspromotion.lastLaunch", 0) >= now);
	}

	@Test
	public void languageAndCountryComeFromTheGameElseTheDevice() {
		// The game's language is kept; an empty country falls back to the device's US.
		crossPromo.SetActivity(activity, "google", "Game", "1.0", "{}", "zh-Hant", "");
		assertEquals("https://promo.example/?product=g&language=zh-Hant&country=US", crossPromo.getURLParams("g"));

		RuntimeEnvironment.setQualifiers("de-rAT");
		// Given deu and AUT on an Austrian German device, the URL carries de and AT.
		crossPromo.SetActivity(activity, "google", "Game", "1.0", "{}", "deu", "AUT");
		assertEquals("https://promo.example/?product=g&language=de&country=AT", crossPromo.getURLParams("g"));

		RuntimeEnvironment.setQualifiers("zh-rTW");
		crossPromo.SetActivity(activity, "google", "Game", "1.0", "{}", "", "");
		// With nothing from the game, a Chinese device's region picks the script: TW gives
		// zh-Hant, CN gives zh-Hans.
		assertEquals("https://promo.example/?product=g&language=zh-Hant&country=TW", crossPromo.getURLParams("g"));

		RuntimeEnvironment.setQualifiers("zh-rCN");
		crossPromo.SetActivity(activity, "google", "Game", "1.0", "{}", "", "");
		assertEquals("https://promo.example/?product=g&language=zh-Hans&country=CN", crossPromo.getURLParams("g"));
	}

	@Test
	public void countryAndGameParamsChangeLater() throws Exception {
		crossPromo.setCountry("DE");
		assertEquals("https://promo.example/?product=g&language=en&country=DE", crossPromo.getURLParams("g"));
		// Clearing the country returns to the device's.
		crossPromo.setCountry("");
		assertEquals("https://promo.example/?product=g&language=en&country=US", crossPromo.getURLParams("g"));

		// Quotes and $1 in a value reach the page unchanged, and a __RETENTION__ set by the game
		// is kept rather than worked out.
		crossPromo.setGameParamNative("{\"level\":4,\"__RETENTION__\":7,\"name\":\"\\\"Ace\\\" $1\"}");
		JSONObject params = gameParamsOnThePage();
		assertEquals(4, params.getInt("level"));
		assertEquals("\"Ace\" $1", params.getString("name"));
		assertEquals(7, params.getInt("__RETENTION__"));
		assertEquals(0, params.getInt("__INSTALL_DAYS__"));
	}

	@Test
	public void thePromoFollowsTheActivitysLife() throws Exception {
		WebView webView = open(CPContentTypes_MOREGAMES, "MoreGamesID", "m");
		PopupWindow popUp = popUp();
		// A one-second interval, so a running timer would record a call within the wait below.
		crossPromo.SetUpdateTimeIntervalNative(1);

		controller.pause();
		assertTrue(shadowOf(webView).wasOnPauseCalled());
		controller.resume();
		assertTrue(shadowOf(webView).wasOnResumeCalled());

		controller.pause().stop().destroy();
		assertFalse(popUp.isShowing());
		// Destroying the Activity drops the instance; getInstance then returns a new one.
		assertNotSame(crossPromo, CrossPromoNative.getInstance());
		// the timer is stopped
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		// Real time for any timer callback to arrive; none does.
		Thread.sleep(1500);
		assertEquals(0, calls().size());

		// a game that set no update interval ends as well
		ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
		CrossPromoNative game = CrossPromoNative.getInstance();
		game.SetActivity(other.get(), "google", "Game", "1.0", "{}", "en", "US");
		other.pause().stop().destroy();
		// The teardown does not depend on an update interval having been set.
		assertNotSame(game, CrossPromoNative.getInstance());
	}
}
