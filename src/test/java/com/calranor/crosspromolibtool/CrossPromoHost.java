/*
 * Sets up each test as the game would: before every test it starts an Activity, hands it to the
 * CrossPromoNative instance with fixed store, app and locale values, and clears the recorded
 * native callbacks. After the test it tears the Activity down. The helpers play the promo page's
 * part. writePage puts a page under data/, and show and display give the answers of the page's
 * isThereContentToDisplay() and display(). open chains these into a promo already on screen.
 */
package com.calranor.crosspromolibtool;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.PopupWindow;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// PLAYS THE GAME: SETS THE LIBRARY UP FOR ITS ACTIVITY AND ANSWERS FOR THE PROMO PAGE
@RunWith(RobolectricTestRunner.class)
public abstract class CrossPromoHost {

	/**
	 * Indexed by content type, so slot 0 is empty and types 1, 2 and 3 map to the moregames,
	 * interstitial and banner pages.
	 */
	static final String[] PAGES = { null, "moregames.html", "interstitial.html", "banner.html" };

	ActivityController<Activity> controller;
	Activity activity;
	CrossPromoNative crossPromo;

	@Before
	public void setUpGame() {
		controller = Robolectric.buildActivity(Activity.class).setup();
		activity = controller.get();
		crossPromo = CrossPromoNative.getInstance();
		crossPromo.SetActivity(activity, "google", "Game", "1.0", "{\"level\":3}", "en", "US");
		crossPromo.getFilePath();
		// An hour, so the update timer stays quiet while a test runs; the timer test lowers it.
		crossPromo.SetUpdateTimeIntervalNative(3600);
		// Drops whatever setup recorded, so each test's expected call list starts empty.
		ShadowCrossPromoNative.CALLS.clear();
	}

	@After
	public void endGame() {
		// Some tests destroy the Activity themselves; this skips a second teardown.
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	static List<String> calls() {
		return new ArrayList<>(ShadowCrossPromoNative.CALLS);
	}

	File filesDir() {
		return activity.getFilesDir();
	}

	void writePage(int type, String content) throws Exception {
		File page = new File(filesDir(), "data/" + PAGES[type]);
		page.getParentFile().mkdirs();
		Files.writeString(page.toPath(), content);
	}

	static String pageAnswer(String idKey, String id, String width, String height, String position, String version) {
		// Builds the JSON the page's isThereContentToDisplay() would return; idKey names the ID
		// field, for example "InterstitialID", and every value goes in as a string.
		return "{\"cpedata\":{\"seen\":1},\"isThereContentToDisplay\":true,\"width\":\"" + width + "\",\"height\":\"" + height
				+ "\",\"position\":\"" + position + "\",\"version\":\"" + version + "\",\"" + idKey + "\":\"" + id + "\"}";
	}

	// showWebview, then what the page's isThereContentToDisplay() answers; the popup's WebView, or null
	WebView show(int type, String answer) {
		crossPromo.showWebview(type);
		// The answer comes after showWebview returns, as the page's would once loaded.
		new JavaScriptHandler(CrossPromoNative.getInstance()).setResult(answer);
		PopupWindow popUp = popUp();
		// A popup left from an earlier call but already closed also gives null.
		return popUp != null && popUp.isShowing() ? (WebView) popUp.getContentView() : null;
	}

	// what the page's display() answers, through the handler registered on the popup's WebView
	static void display(WebView webView, String answer) {
		JavaScriptHandler handler = (JavaScriptHandler) shadowOf(webView).getJavascriptInterface("MyHandler");
		assertNotNull(handler);
		handler.updateParamsOnDisplay(answer);
	}

	// a displayed promo of the given type and ID, with the calls so far cleared
	WebView open(int type, String idKey, String id) throws Exception {
		writePage(type, "<html><body>promo</body></html>");
		WebView webView = show(type, pageAnswer(idKey, id, "80", "80", "18", "2.5"));
		display(webView, "{\"cpedata\":{},\"displaying\":true}");
		// Clears the callbacks that opening produced, so tests see only what their own taps cause.
		ShadowCrossPromoNative.CALLS.clear();
		return webView;
	}

	static PopupWindow popUp() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static boolean tap(WebView webView, String url) {
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}
}
