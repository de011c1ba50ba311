package com.calranor.crosspromolibtool;

import android.webkit.JavascriptInterface;

// REGISTERED AS "MyHandler" ON THE PROMO WEBVIEW: HANDS THE PAGE'S ANSWERS BACK TO CrossPromoNative
public class JavaScriptHandler {

	private static final String 		TAG 							= "JavaScriptHandler";
	private CrossPromoNative 			m_crossPromo 					= null;

	/**
	 * THE INSTANCE GIVEN HERE RECEIVES EVERY ANSWER; EACH TEST BUILDS ONE AROUND getInstance()
	 */
	public JavaScriptHandler(CrossPromoNative crossPromo) {
		m_crossPromo = crossPromo;
	}

	// CALLED BY THE PAGE WITH WHAT isThereContentToDisplay() RETURNS
	@JavascriptInterface
	public void setResult(String val) {
		CrossPromoNative.printCrossPromoLogs(TAG, "----setResult: " + val);
		m_crossPromo.javascriptCallFinished(val);
	}

	// CALLED BY THE PAGE WITH WHAT display() RETURNS
	@JavascriptInterface
	public void updateParamsOnDisplay(String val) {
		CrossPromoNative.printCrossPromoLogs(TAG, "----updateParamsOnDisplay: " + val);
		m_crossPromo.displayJSCallFinished(val);
	}
}
