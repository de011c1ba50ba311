/*
 * Checks the promo popup from opening to closing. It covers how showWebview fills the page's
 * placeholders, sizes and places the popup from the page's answer, and reports a promo that cannot
 * be shown. It then covers what each kind of tapped link does, from closing and in-game locations
 * to store, browser and offline taps. Each test asserts the ordered native callbacks, the popup's
 * state and any Activity started. In the track and error callbacks, 1, 2 and 3 are the moregames,
 * interstitial and banner types.
 */
package com.calranor.crosspromolibtool;

import static com.calranor.crosspromolibtool.CrossPromoNative.CPContentTypes_BANNER;
import static com.calranor.crosspromolibtool.CrossPromoNative.CPContentTypes_INTERSTITIAL;
import static com.calranor.crosspromolibtool.CrossPromoNative.CPContentTypes_MOREGAMES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

public class CrossPromoNativeShowTest extends CrossPromoHost {

	@Test
	public void showWebviewFillsThePageOpensThePopupAndReportsItOpened() throws Exception {
		SharedPreferences prefs = activity.getSharedPreferences("CROSS_PROMO_2", Context.MODE_PRIVATE);
		// CPE data saved by an earlier session, with quotes and $1, which the page must receive
		// verbatim.
		prefs.edit().putString("crosspromotion.CPEData", "{\"seen\":4,\"offer\":\"$1 \\\"off\\\"\"}").commit();
		// Every placeholder the page may hold, joined by | so each substitution can be checked in
		// one string.
		writePage(CPContentTypes_INTERSTITIAL, "__CPEDATA__|__LANG__|__COUNTRY__|__APPNAME__|__APPVERSION__|__STORE__|__SCREENWIDTH__");

		WebView webView = show(CPContentTypes_INTERSTITIAL, pageAnswer("InterstitialID", "int-9", "50", "50", "18", "2.5"));

		// Each placeholder is replaced with the stored CPE data, the game's language, country,
		// name, version and store, and the screen width of 320; the loaded data ends with a
		// newline.
		assertEquals("{\"seen\":4,\"offer\":\"$1 \\\"off\\\"\"}|en|US|Game|1.0|google|320\n", shadowOf(webView).getLastLoadDataWithBaseURL().data);
		// Relative links in the page resolve against the files folder.
		assertEquals("file://" + filesDir(), shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
		assertEquals(320, popUp().getWidth());
		// An interstitial of page version 2.5 fills the 320 x 470 screen whatever width and height
		// the page gives.
		assertEquals(470, popUp().getHeight());
		// Nothing is reported until the page says it is displaying.
		assertEquals(List.of(), calls());

		display(webView, "{\"cpedata\":{\"seen\":5},\"displaying\":true}");
		assertEquals(List.of("trackCrossPromoActionCallBack(open://, 2, int-9)", "interstitialOpenedCallback(int-9)"), calls());
		assertEquals("{\"seen\":5}", prefs.getString("crosspromotion.CPEData", null));
		assertTrue(popUp().isShowing());
	}

	/**
	 * Sizes are percentages of the 320 x 470 screen, rounded down: 50 of 320 gives 160, 25 of 470
	 * gives 117 and 15 gives 70. Popups at the bottom therefore sit at y 470 - 117 = 353 and 470 -
	 * 70 = 400.
	 */
	@Test
	public void popupSizeAndPositionFollowThePageAndFullscreenNeedsAnInterstitialOfVersion25() throws Exception {
		// moregames: half the width, a quarter of the height, bottom right
		assertPopup(CPContentTypes_MOREGAMES, pageAnswer("MoreGamesID", "m", "50", "25", "36", "2.5"), 160, 117, 160, 353);
		// banner: a page of version 2.5 stays a strip, bottom centre
		assertPopup(CPContentTypes_BANNER, pageAnswer("BannerID", "b", "100", "15", "20", "2.5"), 320, 70, 0, 400);
		// interstitial below version 2.5: sized by the page, top left
		assertPopup(CPContentTypes_INTERSTITIAL, pageAnswer("InterstitialID", "i", "50", "50", "9", "2.4"), 160, 235, 0, 0);
	}

	private void assertPopup(int type, String answer, int width, int height, int x, int y) throws Exception {
		writePage(type, "<html></html>");
		WebView webView = show(type, answer);
		PopupWindow popUp = popUp();
		// The popup's window position is read from the layout parameters of the WebView's root
		// view.
		WindowManager.LayoutParams where = (WindowManager.LayoutParams) webView.getRootView().getLayoutParams();
		assertEquals(List.of(width, height, x, y), List.of(popUp.getWidth(), popUp.getHeight(), where.x, where.y));
		// Completes the display of each promo before the next is shown.
		display(webView, "{\"cpedata\":{},\"displaying\":true}");
	}

	@Test
	public void aPromoThatIsNotAvailableReportsItsOwnErrorAndLeavesNoPopup() throws Exception {
		// no page for each type
		crossPromo.showWebview(CPContentTypes_MOREGAMES);
		// With no page written, each type reports its own error and opens nothing.
		crossPromo.showWebview(CPContentTypes_INTERSTITIAL);
		crossPromo.showWebview(CPContentTypes_BANNER);
		assertEquals(List.of("showErrorCallback(1)", "showErrorCallback(2)", "showErrorCallback(3)"), calls());
		assertNull(popUp());

		// the page has nothing to display, or answers what is not JSON
		writePage(CPContentTypes_MOREGAMES, "<html></html>");
		writePage(CPContentTypes_BANNER, "<html></html>");
		// An answer of false, or one that is not valid JSON, counts as nothing to display: the
		// type's error is reported and no popup is left.
		assertNull(show(CPContentTypes_MOREGAMES, "false"));
		assertNull(show(CPContentTypes_BANNER, "{broken"));
		assertNull(popUp());

		// the page opens, then declines to display
		writePage(CPContentTypes_INTERSTITIAL, "<html></html>");
		WebView webView = show(CPContentTypes_INTERSTITIAL, pageAnswer("InterstitialID", "i", "80", "80", "18", "2.5"));
		// The popup is already open, so declining in display() closes it and reports error 2 last.
		display(webView, "{\"cpedata\":{},\"displaying\":false}");
		assertFalse(popUp().isShowing());
		assertEquals(List.of("showErrorCallback(1)", "showErrorCallback(2)", "showErrorCallback(3)",
				"showErrorCallback(1)", "showErrorCallback(3)", "showErrorCallback(2)"), calls());

		// pages that can't be filled in (the game gave no version) are not available, and one doesn't hold back the next
		writePage(CPContentTypes_INTERSTITIAL, "__APPVERSION__");
		writePage(CPContentTypes_BANNER, "__APPVERSION__");
		// A null app version leaves __APPVERSION__ with nothing to fill it.
		crossPromo.SetActivity(activity, "google", "Game", null, "{}", "en", "US");
		ShadowCrossPromoNative.CALLS.clear();
		crossPromo.showWebview(CPContentTypes_INTERSTITIAL);
		crossPromo.showWebview(CPContentTypes_BANNER);
		// Each failing page reports its own error; the first failure does not stop the second
		// showWebview.
		assertEquals(List.of("showErrorCallback(2)", "showErrorCallback(3)"), calls());
	}

	@Test
	public void tapOnExitClosesThePromoWithItsId() throws Exception {
		WebView webView = open(CPContentTypes_MOREGAMES, "MoreGamesID", "mg-7");

		assertTrue(tap(webView, "exit://"));

		assertEquals(List.of("trackCrossPromoActionCallBack(exit://, 1, mg-7)", "moreGamesClosedCallback(mg-7)"), calls());
		assertFalse(popUp().isShowing());
	}

	@Test
	public void tapsOnAGameLocationOrAWebLinkLeaveThePromo() throws Exception {
		WebView webView = open(CPContentTypes_BANNER, "BannerID", "b-1");
		// The game location is tracked and the promo closes as on exit; only then does the game
		// get the part after the scheme.
		tap(webView, "ingamelocation://shop?item=3");
		assertEquals(List.of("trackCrossPromoActionCallBack(ingamelocation://shop?item=3, 3, b-1)",
				"trackCrossPromoActionCallBack(exit://, 3, b-1)", "bannerClosedCallback(b-1)", "inGameLocationTriggeredCallback(shop?item=3)"), calls());
		assertFalse(popUp().isShowing());

		webView = open(CPContentTypes_INTERSTITIAL, "InterstitialID", "i-2");
		// A web link is tracked and reported before the close, and it opens through an ACTION_VIEW
		// Activity outside the game.
		tap(webView, "https://promo.example/game");
		assertEquals(List.of("trackCrossPromoActionCallBack(https://promo.example/game, 2, i-2)",
				"interstitialContinuedToURLCallback(https://promo.example/game)",
				"trackCrossPromoActionCallBack(exit://, 2, i-2)", "interstitialClosedCallback(i-2)"), calls());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://promo.example/game", intent.getDataString());
		assertFalse(popUp().isShowing());
	}

	@Test
	public void purchaseTapsOpenTheStoreOfTheGame() throws Exception {
		// no Google Play on the device: nothing opens, the promo closes
		tap(open(CPContentTypes_MOREGAMES, "MoreGamesID", "m"), "purchase://com.example.game&referrer=promo");
		// Without a launchable Google Play no Activity is started, and the promo closes as on
		// exit.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(List.of("trackCrossPromoActionCallBack(exit://, 1, m)", "moreGamesClosedCallback(m)"), calls());

		// Google Play is on the device
		ComponentName playStore = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
		// Registering the store's Activity with a launcher filter lets the package manager find
		// it.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(playStore);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(playStore, launcher);

		tap(open(CPContentTypes_MOREGAMES, "MoreGamesID", "m"), "purchase://com.example.game&referrer=promo");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The package before & becomes the market id; the text after & is not in the market URL.
		assertEquals("market://details?id=com.example.game", intent.getDataString());
		// The Intent targets Google Play's own URL handler Activity.
		assertEquals("com.google.android.finsky.activities.LaunchUrlHandlerActivity", intent.getComponent().getClassName());
		assertTrue(calls().contains("moreGamesContinuedToURLCallback(purchase://com.example.game&referrer=promo)"));
		assertFalse(popUp().isShowing());

		// no product after the id: nothing opens, the promo closes
		tap(open(CPContentTypes_MOREGAMES, "MoreGamesID", "m"), "purchase://com.example.game");
		// With no & after the package the link is not followed, even with Google Play present.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(List.of("trackCrossPromoActionCallBack(exit://, 1, m)", "moreGamesClosedCallback(m)"), calls());

		// the Amazon store, asked for or on an Amazon device
		crossPromo.SetActivity(activity, "amazon", "Game", "1.0", "{}", "en", "US");
		// The amazon store takes everything after the scheme as the query, with or without &.
		tap(open(CPContentTypes_MOREGAMES, "MoreGamesID", "m"), "purchase://com.example.game");
		assertEquals("http://www.amazon.com/gp/mas/dl/android?com.example.game", shadowOf(activity).getNextStartedActivity().getDataString());
		ShadowBuild.setManufacturer("Amazon");
		crossPromo.SetActivity(activity, "google", "Game", "1.0", "{}", "en", "US");
		// An Amazon manufacturer picks the Amazon store even when the game says google; the text
		// after the scheme is passed as given, p= included.
		tap(open(CPContentTypes_MOREGAMES, "MoreGamesID", "m"), "purchase://p=com.example.game");
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.example.game", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void externalTapsOpenAnInAppBrowserThatClosesThePromo() throws Exception {
		WebView webView = open(CPContentTypes_INTERSTITIAL, "InterstitialID", "i");
		PopupWindow promo = popUp();
		assertTrue(tap(webView, "externals://promo.example/news"));
		assertEquals(List.of("trackCrossPromoActionCallBack(externals://promo.example/news, 2, i)",
				"interstitialContinuedToURLCallback(externals://promo.example/news)"), calls());
		WebView browser = (WebView) ((LinearLayout) popUp().getContentView()).getChildAt(0);
		assertEquals("https://promo.example/news", shadowOf(browser).getLastLoadedUrl());
		assertTrue(popUp().isShowing() && promo.isShowing());

		// its back link on its first page closes it all
		ShadowCrossPromoNative.CALLS.clear();
		tap(browser, "back://");
		assertEquals(List.of("trackCrossPromoActionCallBack(exit://, 2, i)", "interstitialClosedCallback(i)"), calls());
		assertFalse(promo.isShowing());

		// external:// with no address closes the promo
		tap(open(CPContentTypes_INTERSTITIAL, "InterstitialID", "i"), "external://");
		assertTrue(calls().contains("interstitialClosedCallback(i)"));
		assertFalse(popUp().isShowing());

		// external:// opens http
		tap(open(CPContentTypes_INTERSTITIAL, "InterstitialID", "i"), "external://promo.example/a");
		browser = (WebView) ((LinearLayout) popUp().getContentView()).getChildAt(0);
		assertEquals("http://promo.example/a", shadowOf(browser).getLastLoadedUrl());
	}

	@Test
	public void linksWhileOfflineReportNoNetworkAndKeepThePromo() throws Exception {
		WebView webView = open(CPContentTypes_BANNER, "BannerID", "b");
		// No active network from here on.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		tap(webView, "http://promo.example/");
		tap(webView, "external://promo.example/");

		// Each link reports a connectivity issue and an error, both with 4, and is not followed.
		assertEquals(List.of("connectivityIssueCallback(4)", "showErrorCallback(4)",
				"connectivityIssueCallback(4)", "showErrorCallback(4)"), calls());
		assertTrue(popUp().isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void theBackKeyAndUnknownLinksCloseThePromo() throws Exception {
		WebView webView = open(CPContentTypes_MOREGAMES, "MoreGamesID", "m");
		assertTrue(webView.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertEquals(List.of("trackCrossPromoActionCallBack(exit://, 1, m)", "moreGamesClosedCallback(m)"), calls());
		assertFalse(popUp().isShowing());

		tap(open(CPContentTypes_MOREGAMES, "MoreGamesID", "m"), "mailto:someone@promo.example");
		assertEquals(List.of("trackCrossPromoActionCallBack(exit://, 1, m)", "moreGamesClosedCallback(m)"), calls());
		assertFalse(popUp().isShowing());
	}

	@Test
	public void closingRemovesThePopupAndOnlyTheClosedCallBackTellsTheGame() throws Exception {
		open(CPContentTypes_BANNER, "BannerID", "b");
		// removeWebview closes the banner without reporting anything to the game.
		crossPromo.removeWebview(CPContentTypes_BANNER);
		assertFalse(popUp().isShowing());
		assertEquals(List.of(), calls());

		open(CPContentTypes_BANNER, "BannerID", "b");
		crossPromo.removeWebViewAndTriggerClosedCallBack();
		assertFalse(popUp().isShowing());
		assertEquals(List.of("trackCrossPromoActionCallBack(exit://, 3, b)", "bannerClosedCallback(b)"), calls());

		tap(open(CPContentTypes_BANNER, "BannerID", "b"), "externals://promo.example/");
		PopupWindow browser = popUp();
		crossPromo.removeExternalWebview();
		assertFalse(browser.isShowing());
	}
}
