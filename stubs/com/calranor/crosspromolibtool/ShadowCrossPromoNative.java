/*
 * Robolectric runs these methods in place of the native callbacks of CrossPromoNative, so each
 * callback becomes a string such as bannerClosedCallback(x) appended to the static synchronized
 * CALLS list. Nothing in this class clears that list.
 */
package com.calranor.crosspromolibtool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// STAND-IN FOR THE GAME'S NATIVE SIDE (the JNI code that implements CrossPromoNative's native callbacks),
// which can't be had here. Robolectric runs each native callback below instead: it records the callback's
// name and arguments, in order, and prints them as one line, as a native log would. Nothing else.
@Implements(CrossPromoNative.class)
public class ShadowCrossPromoNative {

	public static final List<String> 	CALLS 							= Collections.synchronizedList(new ArrayList<String>());

	private static void record(String name, Object... args) {
		StringBuilder call = new StringBuilder(name).append("(");
		for (int i = 0; i < args.length; i++) {
			call.append(i > 0 ? ", " : "").append(args[i]);
		}
		String line = call.append(")").toString();
		CALLS.add(line);
		System.out.println("native: " + line);
	}

	@Implementation
	protected static void fetchDataOnIntervalPassedNative() { record("fetchDataOnIntervalPassedNative"); }

	@Implementation
	protected void shouldDownloadCallbackNative(String lastUrl, String url, boolean result) { record("shouldDownloadCallbackNative", lastUrl, url, result); }

	@Implementation
	protected void moreGamesClosedCallback(String id) { record("moreGamesClosedCallback", id); }

	@Implementation
	protected void interstitialClosedCallback(String id) { record("interstitialClosedCallback", id); }

	@Implementation
	protected void bannerClosedCallback(String id) { record("bannerClosedCallback", id); }

	@Implementation
	protected void moreGamesOpenedCallback(String id) { record("moreGamesOpenedCallback", id); }

	@Implementation
	protected void interstitialOpenedCallback(String id) { record("interstitialOpenedCallback", id); }

	@Implementation
	protected void bannerOpenedCallback(String id) { record("bannerOpenedCallback", id); }

	@Implementation
	protected void bannerContinuedToURLCallback(String url) { record("bannerContinuedToURLCallback", url); }

	@Implementation
	protected void moreGamesContinuedToURLCallback(String url) { record("moreGamesContinuedToURLCallback", url); }

	@Implementation
	protected void interstitialContinuedToURLCallback(String url) { record("interstitialContinuedToURLCallback", url); }

	@Implementation
	protected void trackCrossPromoActionCallBack(String url, String contentType, String sourceID) { record("trackCrossPromoActionCallBack", url, contentType, sourceID); }

	@Implementation
	protected void connectivityIssueCallback(String value) { record("connectivityIssueCallback", value); }

	@Implementation
	protected void inGameLocationTriggeredCallback(String params) { record("inGameLocationTriggeredCallback", params); }

	@Implementation
	protected void showErrorCallback(int type) { record("showErrorCallback", type); }
}
