package com.calranor.crosspromolibtool;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the promotion state, mostly in static fields shared by every instance, and listens to
 * activity lifecycle events so the web views pause, resume and are torn down with the activity
 * given to SetActivity. JavaScript is turned on for both web views, hence the lint suppression.
 */
@SuppressLint("SetJavaScriptEnabled")
public class CrossPromoNative implements Application.ActivityLifecycleCallbacks {

	/**
	 * Injected into pages as __CPLIB_VERSION__ and compared with the page script's own version in
	 * SetWebViewParams to decide whether the page may ask for true full screen.
	 */
	public static final String VERSION = "2.5";
	/**
	 * Compile-time switch for printCrossPromoLogs; while it is false nothing is written to the
	 * log.
	 */
	public static final boolean DEBUG_CROSSPROMO = false;

    // PRIVATE SINGLETON:
	static private CrossPromoNative 	m_instance 						= null;

	// HELPERS:
	private final static int 			VTOP 							= 0x1;
    /**
     * Bit flags combined in the position value sent by the page script. showWebviewRunnable tests
     * only the center and bottom or right bits; the top and left bits leave the offset at 0. The
     * default position 18 is 0x10 | 0x2, horizontal and vertical center.
     */
    private final static int 			VCENTER 						= 0x2;
    private final static int 			VBOTTOM							= 0x4;
    private final static int 			HLEFT 							= 0x8;
    private final static int 			HCENTER 						= 0x10;
    private final static int 			HRIGHT 							= 0x20;
    private static final String 		TAG 							= "CrossPromoNative";
    /**
     * SharedPreferences keys for the first and the most recent launch time in milliseconds, read
     * and rewritten by calculateStaticGameData.
     */
    private static final String 		firstLaunchKey 					= "crosspromotion.firstLaunch";
	private static final String 		lastLaunchKey 					= "crosspromotion.lastLaunch";
	/**
	 * Activity that hosts the popups and runs the runOnUiThread work; set by SetActivity and
	 * cleared when that activity is destroyed, so calls that use it before SetActivity or after
	 * destruction fail.
	 */
	public static Activity 				m_currentActivity 				= null;
	private static final String 		URL_ACTION_PURCHASE 			= "purchase://";
    private static final String 		URL_ACTION_HTTP 				= "http://";
    private static final String 		URL_ACTION_HTTPS 				= "https://";
    private static final String 		URL_ACTION_INGAME_LOCATION 		= "ingamelocation://";
    private static final String 		URL_ACTION_EXIT					= "exit://";
    private static final String 		URL_ACTION_BACK 				= "back://";
    private static final String 		URL_ACTION_EXTERNAL 			= "external://";
    private static final String 		URL_ACTION_EXTERNALS 			= "externals://";

	/**
	 * Preference file shared by the launch times, the page's cpedata string, the stored server
	 * date and the last download URL.
	 */
	private static final String			PREFS_NAME 						= "CROSS_PROMO_2";
	/**
	 * Key for the page script's cpedata string kept between runs; injectHTMLParameter hands it
	 * back to the page as __CPEDATA__, with {} when nothing is stored.
	 */
	private static final String 		CPEDataKey 						= "crosspromotion.CPEData";

	/**
	 * Identifiers sent with the tracking, opened and closed callbacks; they start at 1 and
	 * SetWebViewParams replaces the one for the current content type with the value from the page
	 * script.
	 */
	private static String 	 			m_interstitialID 				= "1";
	private static String 	 			m_moreGamesID 					= "1";
    private static String 	 			m_bannerID						= "1";
	private static String 	 			m_store 						= "google";
	private static String 	 			m_language 						= null;
	private static String 	 			m_country 						= null;
	private static String 	 			m_appName 						= null;
	private static String 	 			m_appVersion 					= null;
	private static long		 			m_daysSinceInstall 				= 0;
	private static long		 			m_daysSinceLastlaunch 			= 0;
	private static String			 	m_cpedata 						= null;
	/**
	 * Size of the activity's decor view in pixels, measured in injectHTMLParameter and used as the
	 * 100% reference when the popup is sized.
	 */
	private static int 					m_width 						= 0;
	private static int 					m_height 						= 0;
	/**
	 * True only for interstitials, set in injectHTMLParameter; together with m_fullscreenFromHtml
	 * it picks full screen sizing or the outside-touch handling in showWebviewRunnable.
	 */
	private static boolean  			m_fullscreen 					= false;
	
	// WEBVIEW LOCATING & REMOVING POLICY BY POPUPWINDOWS:
	public static final int 			CPContentTypes_MOREGAMES 		= 1;
	/**
	 * Content type codes passed to showWebview and kept in m_contentType; each selects its HTML
	 * file, its ID and its set of native callbacks.
	 */
	public static final int 			CPContentTypes_INTERSTITIAL 	= 2;
	public static final int 			CPContentTypes_BANNER 			= 3;
	/**
	 * Type of the content being prepared or shown, or -1 when none.
	 * removeWebViewAndTriggerClosedCallBack resets it to -1 so the closed callback fires once per
	 * display.
	 */
	private static int 					m_contentType 					= -1;

	/**
	 * Codes passed to displayError; the network code also triggers connectivityIssueCallback.
	 */
	public static final int 			CPErrorType_MOREGAMES_NA 		= 1;
	public static final int 			CPErrorType_INTERSTITIAL_NA 	= 2;
	public static final int 			CPErrorType_BANNER_NA 			= 3;
	public static final int 			CPErrorType_NET_NA 				= 4;
	
    /**
     * Application context taken in SetActivity and used for preferences, files, assets and new
     * views.
     */
    private static Context 				m_context 						= null;
    private static String 				m_filePath 						= null;
    private static String 				m_datafilePath 					= null;
    private static String				m_moreGamesfilePath 	  		= null;
    private static String				m_interstitialfilePath 			= null;
    private static String				m_bannerfilePath 				= null;

	// JAVASCRIPT CALL FROM: fetchWebviewParams(int value_)
	//      which will overwrite those with the ones received from JS;
	private static String 				m_strWidthFromHtml 				= "100";
	/**
	 * Width and height are percentage strings of the decor size, and position is a decimal string
	 * of the bit flags above; SetWebViewParams overwrites them with the page's values. The
	 * defaults give a centered popup at full size.
	 */
	private static String 				m_strHeightFromHtml 			= "100";
	private static String 				m_strPositionFromHtml 			= "18";
	private static boolean 				m_fullscreenFromHtml 			= false;
	
	/**
	 * Screen density and rotation, injected into the page as __SCREENDPI__ and
	 * __SCREENORIENTATION__.
	 */
	private int 						m_dpi 							= 0;
	private int 						m_orientation 					= 0;
	
	
	/**
	 * Game parameter JSON from setGameParamNative, with install and retention day counts added,
	 * injected as __GAME_PARAMS__.
	 */
	private JSONObject 					m_gameParam 					= null;
	/**
	 * The main promotion web view and the full screen one opened for external links, each with its
	 * popup. m_mainLayout is an empty layout added once to the activity and used as the anchor for
	 * showAtLocation.
	 */
	private WebView    					m_webView 						= null;
	private WebView    					m_externalView 					= null;
	private LinearLayout				m_mainLayout 					= null;
	private PopupWindow 				m_popUp 						= null;
	private PopupWindow 				m_popUpExternal 				= null;
	
	// UPDATE SYSTEM HELPERS:
	private Timer 						m_timer 						= null;
	/**
	 * Time of the last native fetch in milliseconds and the minimum gap between fetches; the gap
	 * stays at 600 milliseconds until SetUpdateTimeIntervalNative sets it from seconds.
	 */
	private long   						m_lastUpdate 					= 0;
	private long   						m_updateInterval 				= 600;
	/**
	 * Package name used as the prefix of the .datetime and .lastURL preference keys.
	 */
	private String 						m_packageName 					= null;
	
	// STATE VARIABLES:
	private boolean 					m_isJavaCalled     				= false;
	/**
	 * Guard set in showWebview and cleared when a display attempt ends. While it is true,
	 * showWebview and removeWebview do nothing, so a second request can neither restart nor tear
	 * down a display in progress.
	 */
	private boolean 					m_isComputingDisplay     		= false;

	/**
	 * Resets every static field to its default, so an instance built after onActivityDestroyed has
	 * cleared m_instance does not keep the previous session's paths, IDs or page values.
	 */
	private CrossPromoNative() {
        printCrossPromoLogs(TAG, "----CrossPromotionWrapper called..");
	    m_interstitialID 				= "1";
	    m_moreGamesID 					= "1";
		m_bannerID 						= "1";
	    m_store 						= "google";
	    m_language 						= null;
	    m_country 						= null;
	    m_appName 						= null;
	    m_appVersion 					= null;
	    m_daysSinceInstall 				= 0;
	    m_daysSinceLastlaunch 			= 0;
	    m_cpedata 						= null;
	    m_width 						= 0;
	    m_height 						= 0;
	    m_fullscreen 					= false;
	    m_contentType 					= -1;
	    m_context 						= null;
	    m_filePath 						= null;
	    m_datafilePath 					= null;
	    m_moreGamesfilePath 			= null;
	    m_interstitialfilePath 			= null;
	    m_bannerfilePath 				= null;
	    m_strWidthFromHtml 				= "100";
	    m_strHeightFromHtml 			= "100";
	    m_strPositionFromHtml 			= "18";
	    m_fullscreenFromHtml 			= false;
	}

    /**
     * Creates the instance on first call and returns the same one until onActivityDestroyed clears
     * it.
     */
    public static CrossPromoNative getInstance() {
        printCrossPromoLogs(TAG, "----CrossPromotion getInstance() called..");
		if (m_instance == null) {
			m_instance = new CrossPromoNative();
        }

		return m_instance;
	}
	
	/**
	 * Updates the launch bookkeeping in preferences and derives whole days since install and since
	 * the last launch. It runs from SetActivity and on each resume of the bound activity, so the
	 * stored last launch moves forward on every resume and m_daysSinceLastlaunch measures the gap
	 * since the previous resume.
	 */
	private void calculateStaticGameData() {
		SharedPreferences settings = m_context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
		
        Date currentDateP = new Date();
        long currentDateMilli = currentDateP.getTime();
		
		long firstLaunch = settings.getLong(firstLaunchKey, 0);
		// With no stored last launch the current time is the default, so the first gap is 0 days.
		long lastLaunch =  settings.getLong(lastLaunchKey, currentDateMilli);
		
		if (firstLaunch == 0) {
			firstLaunch = currentDateMilli;
			editor.putLong(firstLaunchKey, currentDateMilli);
		}
		
		// Integer division by 86,400,000 ms drops partial days: 36 hours since the first launch is
		// 129,600,000 / 86,400,000 = 1 day.
		m_daysSinceInstall = (currentDateMilli - firstLaunch) / (1000 * 60 * 60 * 24);
		m_daysSinceLastlaunch = (currentDateMilli - lastLaunch) / (1000 * 60 * 60 * 24);
		
		// The current time is stored only after both differences are computed, so the retention
		// value still uses the previous launch.
		editor.putLong(lastLaunchKey, currentDateMilli);
		editor.commit();

        printCrossPromoLogs(TAG, "calculateStaticGameData: m_daysSinceInstall: " + m_daysSinceInstall +
                            " ; m_daysSinceLastlaunch: " + m_daysSinceLastlaunch);
	}
	
	/**
	 * Implemented in a native library; calling any of these before the library is loaded and
	 * registered throws UnsatisfiedLinkError, which resumeDownload catches for its own call.
	 */
	public native static void fetchDataOnIntervalPassedNative();
	public native void shouldDownloadCallbackNative(String lastUrl, String url, boolean result);

    public native void moreGamesClosedCallback(String id);
    public native void interstitialClosedCallback(String id);
    public native void bannerClosedCallback(String id);

    public native void moreGamesOpenedCallback(String id);
    public native void interstitialOpenedCallback(String id);
    public native void bannerOpenedCallback(String id);

    public native void bannerContinuedToURLCallback(String url);
    public native void moreGamesContinuedToURLCallback(String url);
    public native void interstitialContinuedToURLCallback(String url);

    public native void trackCrossPromoActionCallBack	(String url, String contentType, String sourceID);
    public native void connectivityIssueCallback		(String value);

    public native void inGameLocationTriggeredCallback	(String params);
    public native void showErrorCallback				(int type);
	
	/**
	 * Returns the HTML file path for m_contentType, or null when no type is set. The paths are
	 * null until getFilePath has run.
	 */
	public String getCurrentFilePath(){
		
		String retvalue = null;
		switch (m_contentType) {
		case CPContentTypes_MOREGAMES:
            retvalue = m_moreGamesfilePath;
			break;
		case CPContentTypes_INTERSTITIAL:
            retvalue = m_interstitialfilePath;
			break;
		case CPContentTypes_BANNER:
            retvalue = m_bannerfilePath;
			break;
		default:
			break;
		}

		return retvalue;
	}
	
	/**
	 * Tears down the external and main web views, their popups and the anchor layout on the UI
	 * thread. Nothing is done while m_isComputingDisplay is set, so every path that ends a failed
	 * display clears the flag before calling here; type_ is not read.
	 */
	public void removeWebview(final int type_) {

        // PROTECTION FROM CALLBACK CALLED MULTIPLE TIMES:
        if (!this.isComputingDisplay("removeWebview")) {
			
			printCrossPromoLogs(TAG, "-----removeWebview start with type: " + type_);
            m_currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    printCrossPromoLogs(TAG, "-----removeWebview run");
                    // Each web view is paused, stopped and pointed at about:blank before its
                    // client is detached, so pending page work ends and no client events reach
                    // this object after removal.
                    if (m_externalView != null) {
                        m_externalView.onPause();
                        m_externalView.stopLoading();
                        m_externalView.loadUrl("about:blank");
                        m_externalView.setWebViewClient(null);
                        m_externalView = null;
                        printCrossPromoLogs(TAG, "-----removeWebview m_externalView removed");
                    }
                    if (m_webView != null) {
                        m_webView.onPause();
                        m_webView.stopLoading();
                        m_webView.loadUrl("about:blank");
                        m_webView.setWebViewClient(null);
                        m_webView = null;
                        printCrossPromoLogs(TAG, "-----removeWebview m_webView removed");
                    }
                    // The main popup is dismissed only when it is showing; the external popup is
                    // dismissed whenever it exists.
                    if (m_popUp != null && m_popUp.isShowing()) {
                        m_popUp.dismiss();
                        m_popUp = null;
                        printCrossPromoLogs(TAG, "-----removeWebview m_popUp removed");
                    }
                    if (m_popUpExternal != null) {
                        m_popUpExternal.dismiss();
                        m_popUpExternal = null;
                        printCrossPromoLogs(TAG, "-----removeWebview m_popUpExternal removed");
                    }
                    // Removing the anchor from its parent detaches it from the activity content,
                    // so showWebviewRunnable creates and adds a new one next time.
                    if (m_mainLayout != null) {
                        m_mainLayout.removeAllViewsInLayout();
                        ((ViewGroup) m_mainLayout.getParent()).removeView(m_mainLayout);
                        m_mainLayout = null;
                        printCrossPromoLogs(TAG, "-----removeWebview m_mainLayout removed");
                    }
                    printCrossPromoLogs(TAG, "-----removeWebview end");
                }
            });
		}
	}

    /**
     * Closes only the external popup and web view and leaves the main promotion view in place;
     * unlike removeWebview it does not check m_isComputingDisplay.
     */
    public void removeExternalWebview() {

        printCrossPromoLogs(TAG, "-----removeExternalWebview start -");
        m_currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                printCrossPromoLogs(TAG, "-----removeExternalWebview run");
                if (m_popUpExternal != null) {
                    m_popUpExternal.dismiss();
                    m_popUpExternal = null;
                }

                if (m_externalView != null) {
                    m_externalView.stopLoading();
                    // Loading empty HTML clears the page before the client is detached and the
                    // reference dropped.
                    m_externalView.loadData("", "text/html", "utf-8");
                    m_externalView.setWebViewClient(null);
                    m_externalView = null;
                }
            }
        });
    }

    /**
     * Clears the display guard; when the guard is already clear it only logs, so repeated calls
     * from several exit paths leave it false.
     */
    private void setComputingDisplayToFalse(String fromWhere) {
        if (m_isComputingDisplay) {
            m_isComputingDisplay = false;
            printCrossPromoLogs(TAG, "-----" + fromWhere + " m_isComputingDisplay is " + m_isComputingDisplay + " -> SOMETHING WAS COMPUTING -> m_isComputingDisplay should be true: " + m_isComputingDisplay);
        } else {
            printCrossPromoLogs(TAG, "-----" + fromWhere + " m_isComputingDisplay is NOT COMPUTING -> SHOULD IGNORE THIS REQUEST");
        }
    }

    /**
     * Sets the display guard; if it is already set the request is only logged and the flag stays
     * true.
     */
    private void setComputingDisplayToTrue(String fromWhere) {
        if (m_isComputingDisplay) {
            printCrossPromoLogs(TAG, "-----" + fromWhere + " m_isComputingDisplay is " + m_isComputingDisplay + " -> SOMETHING COMPUTING -> IGNORE THIS REQUEST");
        } else {
            m_isComputingDisplay = true;
            printCrossPromoLogs(TAG, "-----" + fromWhere + " m_isComputingDisplay is NOT COMPUTING -> SHOULD PROCESS THIS REQUEST and m_isComputingDisplay should be true: " + m_isComputingDisplay);
        }
    }

    /**
     * Reports the guard and logs which caller asked; it does not change any state.
     */
    private boolean isComputingDisplay(String fromWhere) {
        if (m_isComputingDisplay) {
            printCrossPromoLogs(TAG, "-----" + fromWhere + " m_isComputingDisplay is SOMETHING COMPUTING -> SHOULD IGNORE THIS REQUEST");
        } else {
            printCrossPromoLogs(TAG, "-----" + fromWhere + " m_isComputingDisplay is NOT COMPUTING -> SHOULD PROCESS THIS REQUEST");
        }

        return m_isComputingDisplay;
    }

    /**
     * Starts a display for type_ unless one is already in progress. The old views are removed
     * before the guard is set, because removeWebview does nothing once the guard is true; then the
     * type is recorded and CheckHtmlContent begins the asynchronous load if the type's file
     * exists.
     */
    public void showWebview(int type_){

        // PROTECTION FROM CALLBACK CALLED MULTIPLE TIMES:
        if (!this.isComputingDisplay("showWebview")) {

            this.removeWebview(m_contentType);
            this.setComputingDisplayToTrue("showWebview");

            m_contentType = type_;
            printCrossPromoLogs(TAG, "-----showWebview start");

            CrossPromoNative.logAsNiceContenteType("showWebview");

            // When the file exists CheckHtmlContent has already started fetchWebviewParams, and
            // the guard stays set until the display chain ends.
            if(this.CheckHtmlContent(m_contentType)){
                printCrossPromoLogs(TAG, "-----showWebview CheckHtmlContent(m_contentType) -> return TRUE");
            } else {
                printCrossPromoLogs(TAG, "-----showWebview FILE NOT EXISTS AT PATH: " + getCurrentFilePath());
                printCrossPromoLogs(TAG, "-----showWebview !CheckHtmlContent(m_contentType)");

                // The guard is cleared before the error path so that removeWebview inside it can
                // run.
                this.setComputingDisplayToFalse("showWebview");
                this.removeWebViewAndTriggerNAError();
            }
        }
    }

	/**
	 * Sizes and shows the main popup for the page prepared by fetchWebviewParams, installs the
	 * link handling client, then asks the page to display. It expects m_webView to be set and
	 * reads the width, height and position strings, so it follows an accepted SetWebViewParams.
	 */
	public void showWebviewRunnable () {
        printCrossPromoLogs(TAG, "-----showWebviewRunnable()");
		m_currentActivity.runOnUiThread(new Runnable() {
            public void run() {

                printCrossPromoLogs(TAG, "-----showWebview START run");

                int x = 0;
                int y = 0;
                int width = 0;
                int height = 0;

                // Full screen only when the content is an interstitial and the page script's
                // version is at least VERSION; otherwise the page's percentages and position flags
                // apply.
                if (m_fullscreen && m_fullscreenFromHtml) {
                    width  = m_width;
                    height = m_height;
                } else {
                    // Percentages of the decor size, floored: with m_width 1080 and width "50",
                    // 1080 * 50 / 100 = 540. A non-numeric string makes parseFloat or parseInt
                    // throw.
                    width = (int) Math.floor(m_width * Float.parseFloat(m_strWidthFromHtml) / 100);
                    height = (int) Math.floor(m_height * Float.parseFloat(m_strHeightFromHtml) / 100);

                    int position = Integer.parseInt(m_strPositionFromHtml);

                    printCrossPromoLogs(TAG, "-----showWebview m_width = " + m_width + " && m_height = " + m_height);
                    printCrossPromoLogs(TAG, "-----showWebview m_strWidthFromHtml = " + m_strWidthFromHtml + " &&  " +
                            "m_strHeightFromHtml = " + m_strHeightFromHtml + " && m_strPositionFromHtml = " + m_strPositionFromHtml);
                    printCrossPromoLogs(TAG, "-----showWebview width = " + width +
                            " && height = " + height);

                    // Vertical center wins over bottom if both bits are set; with neither, y stays
                    // 0 (top). With m_height 1920 and height 480, VCENTER gives (1920 - 480) / 2 =
                    // 720 and VBOTTOM gives 1440.
                    if ((position & VCENTER) == VCENTER) {
                        printCrossPromoLogs(TAG, "-----showWebview VCENTER");
                        y = (m_height - height)/2;
                    } else if ((position & VBOTTOM) == VBOTTOM) {
                        printCrossPromoLogs(TAG, "-----showWebview BOTTOM");
                        y = m_height - height;
                    }

                    // Horizontal center wins over right; with neither, x stays 0 (left). With 1080
                    // and 540, HCENTER gives 270 and HRIGHT gives 540.
                    if ((position & HCENTER) == HCENTER) {
                        printCrossPromoLogs(TAG, "-----showWebview HCENTER");
                        x = (m_width - width)/2;
                    } else if ((position & HRIGHT) == HRIGHT) {
                        printCrossPromoLogs(TAG, "-----showWebview RIGHT");
                        x = m_width - width;
                    }
                }

                printCrossPromoLogs(TAG, "----showWebview x:" + x + " y:" + y + " width:" + width + " height:" + height);

                // The anchor is a transparent, non-focusable layout without padding, added once to
                // the activity content; the popup needs an attached view to take its window token
                // from.
                if (m_mainLayout == null) {

                    ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 0, 0);

                    m_mainLayout = new LinearLayout(m_context);
                    m_mainLayout.setLayoutParams(params);
                    m_mainLayout.setPadding(0, 0, 0, 0);
                    m_mainLayout.setBackgroundColor(Color.TRANSPARENT);
                    m_mainLayout.setFocusable(false);
                    m_mainLayout.setGravity(Gravity.NO_GRAVITY);

                    m_currentActivity.addContentView(m_mainLayout, params);
                }

                // Clipping is off so the popup may sit at any offset, and a null background lets
                // the page's transparency show.
                m_popUp = new PopupWindow(m_webView, width, height);
                m_popUp.setClippingEnabled(false);
                m_popUp.setBackgroundDrawable(null);

                // Banners stay non-focusable so the game keeps key input; other types take focus,
                // which lets the web view's back key handling run.
                if (m_contentType != CPContentTypes_BANNER) {
                    m_popUp.setFocusable(true);
                    // For an interstitial shown at page-defined size, touches outside the popup's
                    // width and height are consumed by returning true and so dropped; touches
                    // inside return false and reach the page.
                    if (m_fullscreen && !m_fullscreenFromHtml) {
                        final int popupWidth = width;
                        final int popupHeight = height;

                        m_popUp.setTouchInterceptor(new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                printCrossPromoLogs(TAG, "----clic view: " + v + ", x: " + event.getX() + ", y: " + event.getY());
                                boolean consumed = false;
                                if (event.getX() < 0.0f || event.getX() > popupWidth || event.getY() < 0.0f || event.getY() > popupHeight) {
                                    printCrossPromoLogs(TAG, "ignored");
                                    consumed = true;
                                }
                                return consumed;
                            }
                        });
                    }
                }

                // Placed at the absolute x and y computed above, in the anchor's window, with no
                // gravity.
                m_popUp.showAtLocation(m_mainLayout, Gravity.NO_GRAVITY, x, y);

                // Set again for this display; in the client below the flag only affects logging.
                m_isJavaCalled = true;

                // This client replaces the one set in fetchWebviewParams, so from here on finished
                // loads and link taps are handled as user navigation instead of starting the
                // content check.
                m_webView.setWebViewClient(new WebViewClient() {

                    public void onReceivedError(WebView view, int errorType, String description, String url) {
                        printCrossPromoLogs(TAG, "----m_webView: onReceivedError type:" + description + " " + url);
                    }

                    public void onPageFinished(WebView view, String url) {
                        printCrossPromoLogs(TAG, "----m_webView: onPageFinished url:" + url);

                        // The data folder URL is needed for the comparison below and is filled on
                        // demand if getFilePath has not run.
                        if (m_datafilePath == null) {
                            getFilePath();
                        }

                        if (!url.equals(m_datafilePath)) {

                            if (!url.startsWith(URL_ACTION_HTTP) && !url.startsWith(URL_ACTION_EXTERNAL)
                                    && !url.startsWith(URL_ACTION_EXTERNALS) && !url.startsWith(URL_ACTION_BACK)) {
                                callTrackingCallBack(url);
                            } else {
                                if (hasNetworkConnection()) {
                                    continuedToURLCallBack(url);
                                }
                            }
                        }

                        if (m_isJavaCalled) {
                            printCrossPromoLogs(TAG, "---- m_webView.setWebViewClient onPageFinished call callJavaScriptFunctionAndGetResultBack for type:" + m_contentType);
                        }
                    }

                    // Sends a tapped link by prefix and returns true so the main view does not
                    // load it itself. Exit links or the data folder close the content; in-game
                    // links track, close and forward what follows the prefix; http, https and
                    // purchase links need a connection; external links open the full screen view;
                    // any other URL closes.
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        printCrossPromoLogs(TAG, "----shouldOverrideUrlLoading url is:" + url);

                        boolean retValue = true;
                        if (url.startsWith(URL_ACTION_EXIT) || url.equalsIgnoreCase(m_datafilePath)) {

                            printCrossPromoLogs(TAG, "----Exit url");
                            removeWebViewAndTriggerClosedCallBack();
                        } else if (url.startsWith(URL_ACTION_INGAME_LOCATION)) {
                            printCrossPromoLogs(TAG, "----InGameLocation url");

                            callTrackingCallBack(url);
                            removeWebViewAndTriggerClosedCallBack();
                            inGameLocationTriggeredCallback(url.substring(URL_ACTION_INGAME_LOCATION.length()));
                        } else if (url.startsWith(URL_ACTION_HTTP) || url.startsWith(URL_ACTION_HTTPS) || url.startsWith(URL_ACTION_PURCHASE)) {
                            printCrossPromoLogs(TAG, "----URL_ACTION: " + url);
                            // Without a connection the network error is reported and the page
                            // stays as it is.
                            if (!hasNetworkConnection()) {
                                displayError(CPErrorType_NET_NA);
                            } else {
                                if (url.startsWith(URL_ACTION_PURCHASE)) {
                                    printCrossPromoLogs(TAG, "----Purchase View opened");

                                    String urlNew = "";
                                    if ( m_store.equalsIgnoreCase("google") ) {
                                        printCrossPromoLogs(TAG, "----Purchase View opened: Store is google");

                                        String productId = url.substring(URL_ACTION_PURCHASE.length());

                                        printCrossPromoLogs(TAG, "----Purchase View opened: Google productId = " + productId);
                                        int indX = productId.indexOf("&");

                                        if (indX > -1) {
                                            printCrossPromoLogs(TAG, "----Purchase View opened: Google indX = " + indX);
                                            productId = productId.substring(0, productId.indexOf("&"));
                                            urlNew = "market://details?id=" + productId;

                                            printCrossPromoLogs(TAG, "----Purchase View opened 2");

                                            // If the store app has no launch intent the content
                                            // closes and true is returned; otherwise that intent
                                            // is pointed at its URL handler component with the
                                            // details URI as data.
                                            Intent launchIntent = m_currentActivity.getPackageManager().getLaunchIntentForPackage("com.android.vending");
                                            if (launchIntent == null) {
                                                removeWebViewAndTriggerClosedCallBack();
                                                return true;
                                            }
                                            ComponentName comp = new ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity");

                                            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                            launchIntent.setComponent(comp);
                                            launchIntent.setData(Uri.parse(urlNew));
                                            // The continued callback is sent before the activity
                                            // starts; the close at the end of the purchase branch
                                            // follows the launch.
                                            continuedToURLCallBack(url);
                                            m_currentActivity.startActivity(launchIntent);
                                        } else {
                                            printCrossPromoLogs(TAG, "----Purchase View NOT opened: Google indX = " + indX + " productID = " + productId);
                                            removeWebViewAndTriggerClosedCallBack();
                                            return true;
                                        }
                                    } else if (m_store.equalsIgnoreCase("amazon")) {
                                        // For the second store value the whole rest of the URL, &
                                        // parts included, becomes the query of a web store URL
                                        // opened with ACTION_VIEW.
                                        String productId = url.substring(URL_ACTION_PURCHASE.length());
                                        urlNew = "http://www.amazon.com/gp/mas/dl/android?" + productId;

                                        printCrossPromoLogs(TAG, "----Purchase View opened 3");
                                        printCrossPromoLogs(TAG, "----Purchase View opened 4");

                                        Uri uri = Uri.parse(urlNew);
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(uri);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                        continuedToURLCallBack(url);
                                        m_currentActivity.startActivity(intent);
                                    } else {
                                        printCrossPromoLogs(TAG, "----Invalid store ???????? Defined STORE = " + m_store);
                                    }

                                    // Reached after both store branches and for an unknown store
                                    // value, so every purchase link handled with a connection
                                    // calls the close path.
                                    printCrossPromoLogs(TAG, "----Closing View After Purchase");
                                    removeWebViewAndTriggerClosedCallBack();
                                } else if (url.startsWith("http://") || url.startsWith("https://")) {

                                    printCrossPromoLogs(TAG, "----HTTP View opened url:" + url);

                                    // Order: continued callback, then close, then the browser
                                    // intent, so the popup is already being removed when the
                                    // browser opens.
                                    continuedToURLCallBack(url);
                                    removeWebViewAndTriggerClosedCallBack();

                                    Uri uri = Uri.parse(url);
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(uri);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                    m_currentActivity.startActivity(intent);
                                } else {
                                    printCrossPromoLogs(TAG, "----Reeturning false url:" + url);
                                    retValue = false;
                                }
                            }
                        } else if (url.startsWith(URL_ACTION_EXTERNAL) || url.startsWith(URL_ACTION_EXTERNALS)) {
                            printCrossPromoLogs(TAG, "----URL_ACTION_EXTERNAL:" + url);

                            if (!hasNetworkConnection()) {
                                displayError(CPErrorType_NET_NA);
                            } else {
                                // External links send the continued callback before the page is
                                // opened.
                                continuedToURLCallBack(url);

                                printCrossPromoLogs(TAG, "----URL_ACTION_EXTERNAL after hasNetworkConnection() :" + url);
                                String urlchanged = "";

                                if (url.startsWith(URL_ACTION_EXTERNAL)) {
                                    urlchanged = url.replaceFirst(URL_ACTION_EXTERNAL, URL_ACTION_HTTP);
                                } else if (url.startsWith(URL_ACTION_EXTERNALS)) {
                                    urlchanged = url.replaceFirst(URL_ACTION_EXTERNALS, URL_ACTION_HTTPS);
                                }

                                if (!urlchanged.isEmpty() && !urlchanged.equalsIgnoreCase(URL_ACTION_HTTP) && !urlchanged.equalsIgnoreCase(URL_ACTION_HTTPS)) {
                                    printCrossPromoLogs(TAG, "----URL_ACTION_EXTERNAL changed:" + urlchanged);
                                    // The external view handles back on key release: if the soft
                                    // keyboard was visible it is only hidden; otherwise the view
                                    // steps back in its history, and at the first page it closes
                                    // all promotion views.
                                    m_externalView = new WebView(m_context) {
                                        @Override
                                        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                                            boolean handled = false;
                                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                                                printCrossPromoLogs(TAG, "External: Back press detected.");
                                                InputMethodManager imm = (InputMethodManager) m_currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                boolean isVisible = imm.hideSoftInputFromWindow(getWindowToken(), 0);
                                                if (isVisible) {
                                                    printCrossPromoLogs(TAG, "External: Keyboard was closed");
                                                } else {
                                                    if (m_externalView.canGoBack()) {
                                                        printCrossPromoLogs(TAG, "External: Going back");
                                                        m_externalView.goBack();
                                                    } else {
                                                        printCrossPromoLogs(TAG, "External: Closing the views");
                                                        removeWebViewAndTriggerClosedCallBack();
                                                    }
                                                }
                                                handled = true;
                                            }
                                            return handled;
                                        }
                                    };

                                    m_externalView.setLayoutParams(new ViewGroup.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                                    m_externalView.setVerticalScrollBarEnabled(false);
                                    m_externalView.setHorizontalScrollBarEnabled(false);

                                    // Unlike the main view, the external view gets no file or
                                    // content access because it shows remote pages; JavaScript and
                                    // DOM storage stay on for those pages.
                                    WebSettings webSettings = m_externalView.getSettings();
                                    webSettings.setJavaScriptEnabled(true);
                                    webSettings.setAllowFileAccess(false);
                                    webSettings.setAllowContentAccess(false);
                                    webSettings.setDomStorageEnabled(true);
                                    webSettings.setBuiltInZoomControls(false);
                                    webSettings.setDisplayZoomControls(false);

                                    webSettings.setUseWideViewPort(false);

                                    LinearLayout externalLinearLayout = new LinearLayout(m_context);
                                    externalLinearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                    externalLinearLayout.addView(m_externalView);

                                    // A popup at full decor size, focusable so the back key
                                    // reaches the external view, anchored on the same layout as
                                    // the main popup.
                                    m_popUpExternal = new PopupWindow(externalLinearLayout, m_width, m_height);

                                    m_popUpExternal.setClippingEnabled(false);
                                    m_popUpExternal.setBackgroundDrawable(null);
                                    m_popUpExternal.setFocusable(true);
                                    m_popUpExternal.showAtLocation(m_mainLayout, Gravity.FILL, 0, 0);
                                    m_popUpExternal.update();

                                    retValue = true;

                                    m_externalView.setWebViewClient(new WebViewClient() {

                                        // Host lookup, missing file, bad URL and connection errors
                                        // close everything; other errors leave the page shown.
                                        public void onReceivedError(WebView view, int errorType, String description, String url) {
                                            if (errorType == ERROR_HOST_LOOKUP || errorType == ERROR_FILE_NOT_FOUND || errorType == ERROR_BAD_URL || errorType == ERROR_CONNECT) {
                                                removeWebViewAndTriggerClosedCallBack();
                                            }
                                            printCrossPromoLogs(TAG, "---- fetchWebviewParams m_webViewTemp.setWebViewClient onReceivedError errorCode:" + errorType + " description: " + description + " failingUrl: " + url + " ");
                                        }

                                        public void onPageFinished(WebView view, String url) {
                                            // Inject a fixed header bar with back and exit buttons
                                            if (m_externalView != null) {
                                                view.loadUrl("javascript:if(!CP2_isInit) {var CP2_isInit = true;var headers = document.body.getElementsByTagName('header');if(headers.length > 0 && headers[0].parentNode == document.body) {var spacer2 = document.createElement('div');spacer2.setAttribute('style', 'width:100%; min-height:36px; height:36px;');headers[0].insertBefore(spacer2, headers[0].firstChild);}var spacer = document.createElement('div');spacer.setAttribute('style', 'width:100%; min-height:36px; height:36px;');document.body.insertBefore(spacer, document.body.firstChild);var div = document.createElement('div');div.setAttribute('style', 'background-color:white;border:1px solid white;width:100%;min-height:36px;height:36px !important;position:fixed; top:0; left:0;z-index:99999;');div.innerHTML =  " +
                                                        "\"<a href='back://'><img src='https://promo-assets.example/cp2/back-button.png' style='width:auto;height:34px;position:fixed;left:0;' /></a>\";" +
                                                        "div.innerHTML += \"<a href='exit://'><img src='https://promo-assets.example/cp2/Exit-Sign-Button-PSD.jpg' style='width:auto;height:34px;position:fixed;top:0;right:0;' /></a>\";document.body.appendChild(div);}");
                                            }
                                        }

                                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                            boolean retValue = true;
                                            printCrossPromoLogs(TAG, "----m_externalView: shouldOverrideUrlLoading url is:" + url);
                                            if (url.startsWith(URL_ACTION_EXIT)) {
                                                printCrossPromoLogs(TAG, "----m_externalView: Exit url");
                                                removeWebViewAndTriggerClosedCallBack();
                                            } else if (url.startsWith(URL_ACTION_BACK)) {
                                                if (view.canGoBack()) {
                                                    printCrossPromoLogs(TAG, "----m_externalView: BACK url do");
                                                    view.goBack();
                                                    printCrossPromoLogs(TAG, "----m_externalView: getUrl = " + view.getUrl());
                                                    retValue = true;
                                                } else {
                                                    printCrossPromoLogs(TAG, "----m_externalView: BACK url last level exit");
                                                    removeWebViewAndTriggerClosedCallBack();
                                                }
                                            } else {
                                                view.loadUrl(url);
                                                printCrossPromoLogs(TAG, "----m_externalView: shouldOverrideUrlLoading end");
                                                retValue = false;
                                            }
                                            return retValue;
                                        }
                                    });
                                    printCrossPromoLogs(TAG, "----m_externalView: External View open normal URL");
                                    m_externalView.loadUrl(urlchanged);
                                    printCrossPromoLogs(TAG, "----m_externalView: External View opened");
                                } else {
                                    printCrossPromoLogs(TAG, "----URL_ACTION_EXTERNAL after urlchanged IS EMPTY!!!!!!!!!");
                                    removeWebViewAndTriggerClosedCallBack();
                                }
                            }
                        } else {
                            printCrossPromoLogs(TAG, "----Coming to this else");
                            removeWebViewAndTriggerClosedCallBack();
                        }
                        return retValue;
                    }
                });

                // Asks the page's display() function for its result once the popup and client are
                // in place.
                callJavaScriptFunctionAndGetResultBack("display");
            }
		});
	}
	
	/**
	 * Sends the tracking callback with the URL, the type code as text and the ID for the current
	 * type; with no type set, both the type and the ID are sent as "Error".
	 */
	private void callTrackingCallBack(String url) {
		
		printCrossPromoLogs(TAG, "----callTrackingCallBack called with url = " + url);
		switch (m_contentType) {
			case CPContentTypes_MOREGAMES: {
				printCrossPromoLogs(TAG, "----callTrackingCallBack called for MOREGAMES");
				trackCrossPromoActionCallBack(url, String.valueOf(m_contentType), m_moreGamesID);
				break;
			}
			case CPContentTypes_INTERSTITIAL: {
				printCrossPromoLogs(TAG, "----callTrackingCallBack called for INTERSTITIAL");
				trackCrossPromoActionCallBack(url, String.valueOf(m_contentType), m_interstitialID);
				break;
			}
			case CPContentTypes_BANNER: {
				printCrossPromoLogs(TAG, "----callTrackingCallBack called for BANNER");
				trackCrossPromoActionCallBack(url, String.valueOf(m_contentType), m_bannerID);
				break;
			}
			default: {
				printCrossPromoLogs(TAG, "----callTrackingCallBack called for ERRORR???????");
				trackCrossPromoActionCallBack(url, "Error", "Error");
				break;
			}
		}		
		
	}
	
	/**
	 * Tracks the URL first, then sends the continued callback for the current type; with no type
	 * set only the tracking call happens.
	 */
	private void continuedToURLCallBack(String url) {
		
		printCrossPromoLogs(TAG, "----continuedToURLCallBack called with url = " + url);
        callTrackingCallBack(url);
		
		switch (m_contentType) {
            case CPContentTypes_MOREGAMES: {
                moreGamesContinuedToURLCallback(url);
                break;
            }
            case CPContentTypes_INTERSTITIAL: {
                interstitialContinuedToURLCallback(url);
                break;
            }
            case CPContentTypes_BANNER: {
                bannerContinuedToURLCallback(url);
                break;
            }
            default:
                break;
		}		
	}
	
	private void triggerClosedCallBack() {
		
		printCrossPromoLogs(TAG, "----triggerClosedCallBack called");
		
		callTrackingCallBack(URL_ACTION_EXIT);
		
		switch (m_contentType) {
            case CPContentTypes_MOREGAMES: {
			    moreGamesClosedCallback(m_moreGamesID);
			    break;
            }
            case CPContentTypes_INTERSTITIAL: {
                interstitialClosedCallback(m_interstitialID);
                break;
            }
            case CPContentTypes_BANNER: {
                bannerClosedCallback(m_bannerID);
                break;
            }
            default:
                break;
        }
	}

    /**
     * Reports the not-available error for the current type, treating any type other than
     * interstitial or banner as more games, then removes the views. Callers clear the display
     * guard first, or removeWebview would do nothing.
     */
    private void removeWebViewAndTriggerNAError() {

        if(m_contentType == CPContentTypes_INTERSTITIAL) {
            displayError(CPErrorType_INTERSTITIAL_NA);
            printCrossPromoLogs(TAG, "-----removeWebViewAndTriggerNAError -> GO AND DISPLAY POPUP for INTERSTIAL");
        } else if(m_contentType == CPContentTypes_BANNER) {
            displayError(CPErrorType_BANNER_NA);
            printCrossPromoLogs(TAG, "-----removeWebViewAndTriggerNAError -> GO AND DISPLAY POPUP for BANNER");
        } else {
            displayError(CPErrorType_MOREGAMES_NA);
            printCrossPromoLogs(TAG, "-----removeWebViewAndTriggerNAError -> GO AND DISPLAY POPUP for MOREGAMES");
        }

        removeWebview(m_contentType);
    }

    /**
     * Closes the content once per display: because of the type check and the reset to -1, exit
     * events after the first do nothing. The reset comes after triggerClosedCallBack because that
     * call reads the type.
     */
    public void removeWebViewAndTriggerClosedCallBack(){

        CrossPromoNative.logAsNiceContenteType("removeWebViewAndTriggerClosedCallBack");

        if(m_contentType != -1) {
            removeWebview(m_contentType);
            triggerClosedCallBack();
            m_contentType = -1;
        }
    }
	
	/**
	 * Fills placeholders in the page HTML with version, store, locale, app, screen, game, cpedata
	 * and connection values and returns the result. It needs SetActivity first, since replaceAll
	 * rejects a null replacement for language, country, name or version, and it measures the decor
	 * view. It also sets m_width, m_height, m_orientation and m_fullscreen for the sizing in
	 * showWebviewRunnable.
	 */
	public String injectHTMLParameter(String content, Rect rect_) {
		
		CrossPromoNative.logAsNiceContenteType("injectHTMLParameter start");
		printCrossPromoLogs(TAG, "----injectHTMLParameter ViewWidth: " + rect_.width() + " ViewHeight: " + rect_.height() + " for m_contentType = " + m_contentType);
	    
	    String s = content.replaceAll("__CPLIB_VERSION__", VERSION).replaceAll("__STORE__", m_store).replaceAll("__OS__", "android")
	        .replaceAll("__LANG__", m_language).replaceAll("__COUNTRY__", m_country).replaceAll("__APPNAME__", m_appName)
	        .replaceAll("__APPVERSION__", m_appVersion);
	    
		s = s.replaceAll("__SCREENDPI__", String.valueOf(m_dpi));
		
		m_width = m_currentActivity.getWindow().getDecorView().getWidth();
		s = s.replaceAll("__SCREENWIDTH__", String.valueOf(m_width));
		m_height = m_currentActivity.getWindow().getDecorView().getHeight();
		s = s.replaceAll("__SCREENHEIGHT__", String.valueOf(m_height));
		
		WindowManager   wm          = (WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE);
		Display         display     = wm.getDefaultDisplay();
		m_orientation = display.getRotation();
		
		// Rotation constants 0 to 3 become degrees: a rotation of 1 is injected as 90.
		s = s.replaceAll("__SCREENORIENTATION__", String.valueOf(m_orientation * 90));
		
		if(m_datafilePath == null){
			this.getFilePath();
		}

	    // replace is literal, so the data folder URL goes in exactly as built by getFilePath.
	    s = s.replace("__PATH_HACK__", m_datafilePath);

	    printCrossPromoLogs(TAG, "----injectHTMLParameter: __PATH_HACK__            :" + m_datafilePath);
	    printCrossPromoLogs(TAG, "----injectHTMLParameter: __SCREENWIDTH__          :" + m_width);
	    printCrossPromoLogs(TAG, "----injectHTMLParameter: __SCREENHEIGHT__         :" + m_height);
	    printCrossPromoLogs(TAG, "----injectHTMLParameter: __SCREENDPI__            :" + m_dpi);
	    printCrossPromoLogs(TAG, "----injectHTMLParameter: __SCREENORIENTATION__    :" + m_orientation + " => injected =  " + (m_orientation * 90));
	    printCrossPromoLogs(TAG, "----injectHTMLParameter: __APPNAME__              :" + m_appName);
	    printCrossPromoLogs(TAG, "----injectHTMLParameter: __APPVERSION__           :" + m_appVersion);
	    printCrossPromoLogs(TAG, "----injectHTMLParameter: __LANG__                 :" + m_language);
	    printCrossPromoLogs(TAG, "----injectHTMLParameter: __COUNTRY__              :" + m_country);
	    
	    // Without game parameters the __GAME_PARAMS__ placeholder is left in the page unchanged.
	    if(m_gameParam != null) {
	    	s = s.replace("__GAME_PARAMS__", m_gameParam.toString());
	    	printCrossPromoLogs(TAG, "----injectHTMLParameter: __GAME_PARAMS__  :" + m_gameParam.toString());
	    } else {
	    	printCrossPromoLogs(TAG, "----injectHTMLParameter: __GAME_PARAMS__   : NULL!!!!!!!");
	    }
	    
	    // Reloaded from preferences on every call, so the page gets what SetWebViewParams or
	    // displayJSCallFinished last saved.
	    SharedPreferences settings = m_currentActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		m_cpedata = settings.getString(CPEDataKey, "{}");
		
	    s = s.replace("__CPEDATA__", m_cpedata);
	    printCrossPromoLogs(TAG, "----injectHTMLParameter: __CPEDATA__  :" + m_cpedata);
	    
	   	boolean hasConnection = hasNetworkConnection();
	   	
   		s = s.replaceAll("__IS_CONNECTED__", String.valueOf(hasConnection));
   		
	   	printCrossPromoLogs(TAG, "----injectHTMLParameter: __IS_CONNECTED__: " + hasConnection);
	   	
	   	// Only interstitials are marked full screen; the page learns this through
	   	// __ISWEBVIEWFULLSCREEN__.
	   	m_fullscreen = (m_contentType == CPContentTypes_INTERSTITIAL);
	   	s = s.replaceAll("__ISWEBVIEWFULLSCREEN__", String.valueOf(m_fullscreen));
	   	
	   	printCrossPromoLogs(TAG, "----injectHTMLParameter: __ISWEBVIEWFULLSCREEN__  :" + m_fullscreen);

	   	return s;
	}
	
	/**
	 * Builds the main web view on the UI thread and loads the current type's HTML with
	 * placeholders filled; when the page finishes loading it starts the content check once. Any
	 * exception during setup clears both flags and reports not available. value_ is not read; the
	 * type comes from m_contentType.
	 */
	public void fetchWebviewParams(final int value_) {

		printCrossPromoLogs(TAG, "-----fetchWebviewParams start for m_contentType = " + m_contentType);
		CrossPromoNative.logAsNiceContenteType("fetchWebviewParams");

        m_currentActivity.runOnUiThread(new Runnable() {
			public void run() {

				printCrossPromoLogs(TAG, "-----fetchWebviewParams run");
				
				// Marks the next page finish as the one this method started; the client below runs
				// the content check on it and then clears the flag, so later finishes do not
				// repeat the check.
				m_isJavaCalled = true;

                // The main view closes the content on back key release, before the input method
                // can take the event.
                m_webView = new WebView(m_context) {

                    @Override
                    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                        boolean handled = false;
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                            printCrossPromoLogs(TAG, "Back press detected, clearing the view");
                            removeWebViewAndTriggerClosedCallBack();
                            handled = true;
                        }
                        return handled;
                    }
                };

                m_webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				m_webView.setBackgroundColor(Color.TRANSPARENT);
				m_webView.setVerticalScrollBarEnabled(false);
                m_webView.setHorizontalScrollBarEnabled(false);

				try {
					WebSettings settings = m_webView.getSettings();
					settings.setJavaScriptEnabled(true);
					settings.setAllowContentAccess(true);
					settings.setAllowFileAccess(true);

					settings.setDomStorageEnabled(true);
					settings.setUseWideViewPort(false);

					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.setAcceptCookie(true);
                    cookieManager.acceptCookie();

					printCrossPromoLogs(TAG, "---- fetchWebviewParams in Try 1");
					printCrossPromoLogs(TAG, "---- fetchWebviewParams - getCurrrntFilePath() = " + getCurrentFilePath());
					// getFilePath is called here for its side effect of filling every path field
					// before getCurrentHtmlContent reads the type's file.
					printCrossPromoLogs(TAG, "---- fetchWebviewParams - getFilePath()        = " + getFilePath());
					String content = getCurrentHtmlContent();
					content = injectHTMLParameter(content, new Rect(0, 1, 1, 0));
					
					// Exposes a handler object to the page as window.MyHandler; the scripts run in
					// callJavaScriptFunctionAndGetResultBack call its setResult and
					// updateParamsOnDisplay.
					m_webView.addJavascriptInterface(new JavaScriptHandler(CrossPromoNative.getInstance()), "MyHandler");
					
					m_webView.setWebViewClient(new WebViewClient() {
						
				        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				            printCrossPromoLogs(TAG, "---- fetchWebviewParams m_webView.setWebViewClient onReceivedError type:" + description + " " + failingUrl);
				        }
				        
				        public void onPageFinished(WebView view, String url) {
                          
				            printCrossPromoLogs(TAG, "---- fetchWebviewParams m_webView.setWebViewClient onPageFinished type:" + m_contentType);

                            if (m_isJavaCalled) {
                                printCrossPromoLogs(TAG, "---- fetchWebviewParams should go to callJavaScriptFunctionAndGetResultBack for type:" + m_contentType);
                                callJavaScriptFunctionAndGetResultBack("fetchParams");
                                m_isJavaCalled = false;
                            }

				        }
				    });

					printCrossPromoLogs(TAG, "---- fetchWebviewParams m_filePath before load = " + m_filePath +" \n ");
					printCrossPromoLogs(TAG, "---- fetchWebviewParams getFilePath() return before load = " + getFilePath() +" \n ");

					// The base URL is the files directory, so relative references in the page
					// resolve against local files; about:blank is recorded as the history URL.
					m_webView.loadDataWithBaseURL("file://" + m_filePath, content, "text/html", "UTF-8", "about:blank");
				} catch(Exception e) {

					printCrossPromoLogs(TAG, "----fetchWebviewParams Catch 2 from Try 1:" + e.getMessage());
					printCrossPromoLogs(TAG, "----fetchWebviewParams Catch 2 from Try 1:" + e.getStackTrace());

					m_isJavaCalled = false;
					setComputingDisplayToFalse("fetchWebviewParams");
					removeWebViewAndTriggerNAError();
				}
			}
		});
	}
	
	/**
	 * Runs a page function through a javascript: URL and hands its value to window.MyHandler:
	 * "display", in any case, calls display(), and any other value calls
	 * isThereContentToDisplay(). If m_webView is null the NullPointerException is caught and the
	 * field stays null.
	 */
	public void callJavaScriptFunctionAndGetResultBack(String forWhat) {
		printCrossPromoLogs(TAG, "----callJavaScriptFunctionAndGetResultBack is called for:" + forWhat);
		
		try {
			if ( forWhat.equalsIgnoreCase("display") ) {
				printCrossPromoLogs(TAG, "----callJavaScriptFunctionAndGetResultBack try to load: javascript:window.MyHandler.updateParamsOnDisplay(display());");
				m_webView.loadUrl("javascript:window.MyHandler.updateParamsOnDisplay(display());");
			} else {
				printCrossPromoLogs(TAG, "----callJavaScriptFunctionAndGetResultBack try to load: javascript:window.MyHandler.setResult(isThereContentToDisplay());");
				m_webView.loadUrl("javascript:window.MyHandler.setResult(isThereContentToDisplay());");
			}
		} catch (NullPointerException e) {
            printCrossPromoLogs(TAG, "--callJavaScriptFunctionAndGetResultBack Catch");
            printCrossPromoLogs(TAG, "--callJavaScriptFunctionAndGetResultBack Message:" + e.getMessage());
            printCrossPromoLogs(TAG, "--callJavaScriptFunctionAndGetResultBack Catch StackTrace:" + e.getStackTrace());

            m_webView = null;
		}
	}
	
	/**
	 * Handles the answer to the content check: when SetWebViewParams accepts it the popup is
	 * shown, otherwise the guard is cleared and not available is reported.
	 */
	public void javascriptCallFinished(String val) {
		printCrossPromoLogs(TAG, "----MyActivity.javascriptCallFinished is called : " + val);
		CrossPromoNative.logAsNiceContenteType("javascriptCallFinished");

        printCrossPromoLogs(TAG, "-----javascriptCallFinished: got val before SetWebViewParams: for m_contentType = " + m_contentType + " =>>>> " + val);
        if(SetWebViewParams(val)) {
            printCrossPromoLogs(TAG, "-----javascriptCallFinished: SetWebViewParams return TRUE for m_contentType = " + m_contentType + " =>>>> MEANS is something to display => go and display it" + val);
            showWebviewRunnable();
        } else {
            printCrossPromoLogs(TAG, "-----javascriptCallFinished: SetWebViewParams return FALSE for m_contentType = " + m_contentType + " =>>>> MEANS is something to display => go and display it" + val);

            this.setComputingDisplayToFalse("javascriptCallFinished");
            removeWebViewAndTriggerNAError();
        }
	}

    public void displayJSCallFinished(String val) {

        printCrossPromoLogs(TAG, "----MyActivity.displayJSCallFinished is called : " + val);
        CrossPromoNative.logAsNiceContenteType("displayJSCallFinished");

        JSONObject jObj = null;

        if (val.equalsIgnoreCase("false") || val.isEmpty()) {
            printCrossPromoLogs(TAG, "----displayJSCallFinished received FALSE or an EMPTY STRING");
            printCrossPromoLogs(TAG, "----displayJSCallFinished nothing to DISPLAY => GO an remove webView via removeWebview(contentType) function");

            this.setComputingDisplayToFalse("displayJSCallFinished  exception 4");
            removeWebViewAndTriggerNAError();
        } else {
            printCrossPromoLogs(TAG, "----displayJSCallFinished receive not FALSE and NOT EMPTY");

            try {
                printCrossPromoLogs(TAG, "---- displayJSCallFinished: try to parse from string: " + val);
                jObj = new JSONObject(val);
            } catch (JSONException e) {
                printCrossPromoLogs(TAG, "---- displayJSCallFinished: error try to parse from string: " + e.getMessage());
                printCrossPromoLogs(TAG, "---- displayJSCallFinished: error try to parse from string: " + e.getStackTrace());

                printCrossPromoLogs(TAG, "----displayJSCallFinished nothing to DISPLAY => GO an remove webView via removeWebview(contentType) function");

                this.setComputingDisplayToFalse("displayJSCallFinished exception 1");
                removeWebViewAndTriggerNAError();
            }


            if (jObj != null) {
                printCrossPromoLogs(TAG, "----displayJSCallFinished we get an JSON object");

                try {
                    printCrossPromoLogs(TAG, "---- displayJSCallFinished: try to set values from JSon: for m_contentType =  " + m_contentType + " =====>>> " + jObj.toString());

                    m_cpedata = jObj.getString("cpedata");
                    SharedPreferences settings = m_context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(CPEDataKey, m_cpedata);
                    editor.commit();

                    boolean displaying = jObj.getBoolean("displaying");

                    printCrossPromoLogs(TAG, "---- displayJSCallFinished: FROM Json Parsed displaying = " + displaying);
                    printCrossPromoLogs(TAG, "---- displayJSCallFinished: FROM Json Parsed m_cpedata  = " + m_cpedata);

                    if (displaying) {
                        printCrossPromoLogs(TAG, "----displayJSCallFinished displaying = TRUE");
                        callTrackingCallBack("open://");
                        switch (m_contentType) {
                            case CPContentTypes_MOREGAMES: {
                                moreGamesOpenedCallback(m_moreGamesID);
                                break;
                            }
                            case CPContentTypes_INTERSTITIAL: {
                                interstitialOpenedCallback(m_interstitialID);
                                break;
                            }
                            case CPContentTypes_BANNER: {
                                bannerOpenedCallback(m_bannerID);
                                break;
                            }
                            default:
                                break;
                        }

                    } else {
                        printCrossPromoLogs(TAG, "----displayJSCallFinished displaying = FALSE");
                        printCrossPromoLogs(TAG, "----displayJSCallFinished nothing to DISPLAY => GO an remove webView via removeWebview(contentType) function");

                        this.setComputingDisplayToFalse("displayJSCallFinished  displaying = FALSE");
                        removeWebViewAndTriggerNAError();
                    }
                } catch (JSONException e) {

                    printCrossPromoLogs(TAG, "---- displayJSCallFinished: error try: " + e.getMessage());
                    printCrossPromoLogs(TAG, "---- displayJSCallFinished: error try: " + e.getStackTrace());

                    printCrossPromoLogs(TAG, "----displayJSCallFinished nothing to DISPLAY => GO an remove webView via removeWebview(contentType) function");

                    this.setComputingDisplayToFalse("displayJSCallFinished  exception 2");
                    removeWebViewAndTriggerNAError();
                }
            } else {
                printCrossPromoLogs(TAG, "----displayJSCallFinished we DON`T HAVE a JSON Object parsed");
                printCrossPromoLogs(TAG, "----displayJSCallFinished nothing to DISPLAY => GO an remove webView via removeWebview(contentType) function");

                this.setComputingDisplayToFalse("displayJSCallFinished exception 3");
                removeWebViewAndTriggerNAError();
            }
        }

        // Runs on every path and ends the display started by showWebview; where an error path has
        // already cleared the guard it only logs.
        this.setComputingDisplayToFalse("displayJSCallFinished Finished -> something displayed");
    }

	
	// RETURN A BOOL FROM VAL WHEN NEW DATA still to DISPLAY OR NOT
    private boolean SetWebViewParams(String val) {

    	// Parses the content check JSON, saves cpedata, and when isThereContentToDisplay is true
    	// copies width, height, position, the version test and the current type's ID into fields
    	// and returns true. "false", text that is not JSON, a missing cpedata or flag, or a false
    	// flag return false.
    	boolean result = false;
    	JSONObject jObj = null;
    	
    	CrossPromoNative.logAsNiceContenteType("SetWebViewParams");
    	
    	boolean isThereContentToDisplay = false;
    	
    	if (val.equalsIgnoreCase("false")) {
    		CrossPromoNative.logAsNiceContenteType("SetWebViewParams receive FALSE");
    	} else {
    		
    		try {
    			printCrossPromoLogs(TAG, "---- SetWebViewParams: try to parse from string: " + val );
    			jObj = new JSONObject(val);
    		} catch (JSONException e) {
    			e.printStackTrace();
    			printCrossPromoLogs(TAG, "---- SetWebViewParams: error try to parse from string: " + e.getMessage());
    			printCrossPromoLogs(TAG, "---- SetWebViewParams: error try to parse from string: " + e.getStackTrace());
    		}
    		
    		if(jObj != null) {
	    		
	    		try {
	    			printCrossPromoLogs(TAG, "---- SetWebViewParams: try to set values from JSon: for m_contentType =  " + m_contentType + " =====>>> " + jObj.toString() );
		    		
	    			m_cpedata = jObj.getString("cpedata");
		    		
		    		SharedPreferences settings = m_context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		    	    SharedPreferences.Editor editor = settings.edit();
		    	    editor.putString(CPEDataKey, m_cpedata);
		    	    editor.commit();

		    	    // A JSONException after this flag is read still returns the flag, so fields
		    	    // not yet reached keep their previous values.
		    	    isThereContentToDisplay = jObj.getBoolean("isThereContentToDisplay");

		    	    if(isThereContentToDisplay) {
						// optString gives an empty string when version is missing; compareVersion
						// then counts 0 parts against 2 and returns -2, so the page does not get
						// true full screen.
						String javaScriptVersion = jObj.optString("version");

						m_strWidthFromHtml = jObj.getString("width");
						m_strHeightFromHtml = jObj.getString("height");
						m_strPositionFromHtml = jObj.getString("position");
						m_fullscreenFromHtml = (compareVersion(javaScriptVersion, VERSION) >= 0);

						if( m_contentType == CPContentTypes_MOREGAMES ) {
							// Our gameID parsed from our js
							m_moreGamesID = jObj.getString("MoreGamesID");
							printCrossPromoLogs(TAG, "---- SetWebViewParams: CPContentTypes_MOREGAMES");
						} else if ( m_contentType == CPContentTypes_INTERSTITIAL ) {        	
							// Our gameID parsed from our js
							m_interstitialID = jObj.getString("InterstitialID");
							printCrossPromoLogs(TAG, "---- SetWebViewParams: CPContentTypes_INTERSTITIAL");
						} else if(m_contentType == CPContentTypes_BANNER) {
							m_bannerID = jObj.getString("BannerID");
							printCrossPromoLogs(TAG, "---- SetWebViewParams: CPContentTypes_BANNER");
						}

						printCrossPromoLogs(TAG, "---- SetWebViewParams: Json Parsed is :"
												 + m_strWidthFromHtml + ":"
												 + m_strHeightFromHtml + ":"
												 + m_strPositionFromHtml) ;
						printCrossPromoLogs(TAG, "---- SetWebViewParams: Json Parsed is :"
												 + m_moreGamesID + ":"
												 + m_interstitialID + ":"
												 + m_bannerID) ;
						printCrossPromoLogs(TAG, "---- SetWebViewParams: Json Parsed is : m_cpedata = " + m_cpedata);

						result = isThereContentToDisplay;
	    			}
		    		
	    		} catch (JSONException e) {

					printCrossPromoLogs(TAG, "---- SetWebViewParams: error try: " + e.getMessage());
					printCrossPromoLogs(TAG, "---- SetWebViewParams: error try: " + e.getStackTrace());

					result = isThereContentToDisplay;
	    		}
	    		
	    	} else {
	    		CrossPromoNative.logAsNiceContenteType("SetWebViewParams couldn`t PARSE THE JSON RECEIVED: =>>> " + val);
	    	}
    	}

    	return result;
    }
		
	/**
	 * Returns whether the HTML file for value_ exists and, when it does, starts fetchWebviewParams
	 * as a side effect. Unknown types return false. The per-type paths must already be filled by
	 * getFilePath.
	 */
	public boolean CheckHtmlContent(int value_) {
      
		boolean retValue = false;
		printCrossPromoLogs(TAG, "----JNI CheckHtmlContent value_ = :" + value_);
		CrossPromoNative.logAsNiceContenteType("JAVA -> CheckHtmlContent");
		
		switch( value_ ) {
			case CPContentTypes_MOREGAMES: {
				printCrossPromoLogs(TAG, "----JNI CheckHtmlContent file for CPContentTypes_MOREGAMES:" + m_moreGamesfilePath);
				retValue = isFileExists(m_moreGamesfilePath);
				break;
			}
			case CPContentTypes_INTERSTITIAL: {
				printCrossPromoLogs(TAG, "----JNI CheckHtmlContent file for CPContentTypes_INTERSTITIAL:" + m_interstitialfilePath);
				retValue = isFileExists(m_interstitialfilePath);
				break;
			}
			case CPContentTypes_BANNER: {
				printCrossPromoLogs(TAG, "----JNI CheckHtmlContent file for CPContentTypes_BANNER:" + m_bannerfilePath);
				retValue = isFileExists(m_bannerfilePath);
				break;
			}
			default:
				break;
		}
		
		if(retValue) {
			this.fetchWebviewParams(value_);
		}

		return retValue;
	}

    /**
     * Parses a date with the pattern EEE, dd MMM yyyy HH:mm:ss zzz in GMT with US names, then
     * retries without the weekday. If both fail the current time is returned, so a string that
     * does not parse compares as now.
     */
    private static Date ConvertToDate(String dateString)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        printCrossPromoLogs(TAG, "---- DateTimeCheck ConvertToDate from String - dateString: " + dateString);
        printCrossPromoLogs(TAG, "---- DateTimeCheck ConvertToDate from String - TimeZone: " + dateFormat.getTimeZone());

        Date convertedDate = new Date();

        printCrossPromoLogs(TAG, "---- DateTimeCheck ConvertToDate Date convertedDate = : " + convertedDate);

        try {
            printCrossPromoLogs(TAG, "---- DateTimeCheck ConvertToDate TRY parse dateString [" + dateString + "] with format [EEE, dd MMM yyyy HH:mm:ss zzz] ");
            convertedDate = dateFormat.parse(dateString);
            printCrossPromoLogs(TAG, "---- DateTimeCheck ConvertToDate: converted - " + convertedDate);
            printCrossPromoLogs(TAG, "---- DateTimeCheck ConvertToDate: converted & parsed " + dateFormat.format(convertedDate));

        } catch (ParseException e) {
            printCrossPromoLogs(TAG, "---- DateTimeCheck ConvertToDate: error try parse dateString [" + dateString + "] with format [EEE, dd MMM yyyy HH:mm:ss zzz]: " + e.getMessage());

            SimpleDateFormat dateFormatWithoutWeekday = new SimpleDateFormat("dd MMM yyyy HH:mm:ss zzz", Locale.US);
            dateFormatWithoutWeekday.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                printCrossPromoLogs(TAG, "---- DateTimeCheck ConvertToDate: TRY parse dateString [" + dateString + "] with format [dd MMM yyyy HH:mm:ss zzz]");
                convertedDate = dateFormatWithoutWeekday.parse(dateString);
            } catch (ParseException ex) {
                printCrossPromoLogs(TAG, "---- DateTimeCheck ConvertToDate from String: error try parse dateString withFormat [dd MMM yyyy HH:mm:ss zzz]: " + ex.getMessage());
            }
        }

        printCrossPromoLogs(TAG, "---- DateTimeCheck ConvertToDate RETURN from String: " + convertedDate);
        return convertedDate;
	}

    /**
     * Stores the server date string as given under the package's .datetime key; IsNewDataAvailable
     * compares later server dates against it.
     */
    public void SetFileModificationTime(String strServerDate) {
        printCrossPromoLogs(TAG, "----JNI DateTimeCheck SetFileModificationTime strServerDate = " + strServerDate);

        String dateTimeKey = m_packageName + ".datetime";

        SharedPreferences prefs = m_context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(dateTimeKey, strServerDate);
        editor.commit();

        printCrossPromoLogs(TAG, "----JNI DateTimeCheck Setting Preferences to dateTimeKey: " + dateTimeKey + " == " + strServerDate);
    }

    /**
     * Reads the stream line by line and joins the lines with no separator, so line breaks are
     * dropped. On a read error it returns the text gathered so far.
     */
    public String convertStreamToString(InputStream is) {
        printCrossPromoLogs(TAG, "----JNI convertStreamToString");
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            printCrossPromoLogs(TAG, "----JNI convertStreamToString try{}");
            while ((line = reader.readLine()) != null) {
                printCrossPromoLogs(TAG, "----JNI convertStreamToString readLine = " + line );
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            printCrossPromoLogs(TAG,"----JNI convertStreamToString try{} -> catch");
            return sb.toString();
        }

        try {
            reader.close();
        } catch (IOException e) {
            printCrossPromoLogs(TAG, "----JNI convertStreamToString try{close reader} -> catch");
            e.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * Returns the file's text, or null when the file is missing, empty or cannot be opened.
     */
    public String getStringFromFile(String filePath) {
        printCrossPromoLogs(TAG, "----JNI getStringFromFile readLine = " + filePath );
        String ret = null;

        File fl = new File(filePath);

        if (fl.exists() && fl.length() >= 1){
            try
            {
                printCrossPromoLogs(TAG, "----JNI getStringFromFile try");

                FileInputStream fin = new FileInputStream(fl);
                ret = convertStreamToString(fin);
                // Make sure you close all streams.
                fin.close();

            } catch (FileNotFoundException e) {
                printCrossPromoLogs(TAG, "----JNI getStringFromFile NOT FOUND = " + filePath);
            }
            catch (Exception e){
                printCrossPromoLogs(TAG, "----JNI getStringFromFile can`t do fin.close() ");
            }
        } else {
            printCrossPromoLogs(TAG, "----JNI getStringFromFile file at " + filePath + " don`t exists or length is < 1");
        }

        return ret;
    }

    // GET ZIP SIZE FROM ZIP SIZE FROM SERVER
    public Integer getZipSizeOnServer(String filePath) {
        // Returns the integer filesize from the promotion JSON file, or 0 when the file is
        // missing, empty, not JSON, an empty object, or has no such key.
        printCrossPromoLogs(TAG, "----JNI getZipSizeOnServer");

        JSONObject tempContent = readCurrentPromotionInfosFromJSONFile(filePath);
        boolean isConvertedToValidJson = true;

        if (tempContent == null || tempContent.length() <= 0) {
            isConvertedToValidJson = false;
            printCrossPromoLogs(TAG, "----JNI getZipSizeOnServer tempContent.lenght() <= 0");
        }

        Integer size = 0;

        if (isConvertedToValidJson) {
            printCrossPromoLogs(TAG, "----JNI getZipSizeOnServer isConvertedToJson:" + tempContent.toString());
            try {
                size = tempContent.getInt("filesize");
                printCrossPromoLogs(TAG, "----JNI getZipSizeOnServer isConvertedToJson try to get the filesize");
            } catch (JSONException e) {
                printCrossPromoLogs(TAG, "----JNI getZipSizeOnServer KEY filename NOT FOUND!!! ");
            }
        } else {
            printCrossPromoLogs(TAG, "----JNI getZipSizeOnServer not ConvertedToJSON :" + tempContent);
        }

        return size;
    }
	
	/**
	 * Returns the filenames value from the promotion JSON file, or an empty string when the file,
	 * the JSON or the key is missing.
	 */
	public String getZipDownloadURL(String filePath) {

        printCrossPromoLogs(TAG, "----JNI getZipDownloadURL");

        JSONObject tempContent = readCurrentPromotionInfosFromJSONFile(filePath);
        boolean isConvertedToValidJson = true;
        String url = "";

        if(tempContent != null) {

            if (tempContent.length() <= 0) {
                isConvertedToValidJson = false;
                printCrossPromoLogs(TAG, "----JNI getZipDownloadURL tempContent.lenght() <= 0");
            }

            if (isConvertedToValidJson) {
                printCrossPromoLogs(TAG, "----JNI getZipDownloadURL isConvertedToJson:" + tempContent.toString());
                try {
                    url = tempContent.getString("filenames");
                    printCrossPromoLogs(TAG, "----JNI getZipDownloadURL isConvertedToJson try to get the filename");
                } catch (JSONException e) {
                    printCrossPromoLogs(TAG, "----JNI getZipDownloadURL KEY filename NOT FOUND!!! ");
                }
            } else {
                printCrossPromoLogs(TAG, "----JNI getZipDownloadURL not ConvertedToJSON :" + tempContent.toString());
            }
        }
		return url;
	}

    /**
     * Returns the string under key in the promotion JSON file, or null when the file, the JSON or
     * the key is missing.
     */
    public String getInfoFromJson(String filePath, String key) {
        printCrossPromoLogs(TAG, "----JNI getInfoFromJson");

        JSONObject tempContent = readCurrentPromotionInfosFromJSONFile(filePath);
        String value = null;

        if (tempContent != null && tempContent.length() > 0) {
            printCrossPromoLogs(TAG, "----JNI getInfoFromJson: json content: " + tempContent.toString());
            try {
                value = tempContent.getString(key);
            } catch (JSONException e) {
                printCrossPromoLogs(TAG, "----JNI getInfoFromJson: key '" + key + "' not found");
            }
        } else {
            printCrossPromoLogs(TAG, "----JNI getInfoFromJson: Json doesn't exist of is empty");
        }

        printCrossPromoLogs(TAG, "----JNI getInfoFromJson: returning value: '" + value + "'");
        return value;
    }
	
	/**
	 * Records url under the package's .lastURL key so that shouldDownload treats it as already
	 * fetched; an empty url is not stored.
	 */
	public void updateZipDownloadURL(String url) {

        printCrossPromoLogs(TAG, "----JNI updateZipDownloadURL with URL = " + url);

		if(!url.isEmpty()) {
			printCrossPromoLogs(TAG, "----JNI updateZipDownloadURL: URL not EMPTY -> go and save it");

            SharedPreferences prefs = m_context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // "last URL" Key
            String lastURLKey = m_packageName + ".lastURL";
            editor.putString(lastURLKey, url);

            editor.commit();
		} else {
			printCrossPromoLogs(TAG, "----JNI updateZipDownloadURL: URL IS EMPTY");
		}
	}

    /**
     * Reads the file and parses it as a JSON object. Returns null for a missing or empty file or
     * invalid JSON; a file holding {} gives an object of length 0, which the callers treat as
     * missing.
     */
    private JSONObject readCurrentPromotionInfosFromJSONFile(String filePath) {

        printCrossPromoLogs(TAG, "----JNI readCurrentPromotionInfosFromJSONFile with filePath = " + filePath );
        JSONObject jsonObject = null;
        File file = new File(filePath);

        if (file.exists() && file.length() >= 1) {

            printCrossPromoLogs(TAG, "----JNI readCurrentPromotionInfosFromJSONFile file.exists() with length = " + file.length() );

            String serverResponse = null;
            try
            {
                serverResponse = getStringFromFile(filePath);
                printCrossPromoLogs(TAG, "----JNI readCurrentPromotionInfosFromJSONFile RAW File content: " + serverResponse);
            } catch (Exception e) {
                printCrossPromoLogs(TAG, "----JNI readCurrentPromotionInfosFromJSONFile ERROR on try { read serverResponse }");
                e.printStackTrace();
                return jsonObject;
            }

            try
            {
                jsonObject = new JSONObject(serverResponse);

                if (jsonObject.length() <= 0) {
                    printCrossPromoLogs(TAG, "----JNI readCurrentPromotionInfosFromJSONFile tempContent.lenght() <= 0");
                } else {
                    printCrossPromoLogs(TAG, "----JNI readCurrentPromotionInfosFromJSONFile TRY parse serverResponse TO JSON: " + jsonObject.toString());
                }

                printCrossPromoLogs(TAG, "----JNI readCurrentPromotionInfosFromJSONFile return jsonObject on TRY " );
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                printCrossPromoLogs(TAG, "----JNI readCurrentPromotionInfosFromJSONFile catch (JSONException e) Invalid Value for serverResponse: " + serverResponse);
            }
        } else {
            printCrossPromoLogs(TAG, "----JNI readCurrentPromotionInfosFromJSONFile !file.exists() || file.length() [ " + file.length() + " < 1" );
        }

        return jsonObject;
    }

	/**
	 * Decides whether the zip named in the promotion JSON needs downloading: true when the JSON
	 * has a non-empty URL that differs from the one last stored. With a.zip stored and b.zip in
	 * the JSON the result is true, and it stays true on later calls until updateZipDownloadURL
	 * stores b.zip. Native code gets the stored URL, the new one (or placeholder text when empty)
	 * and the result.
	 */
	public boolean shouldDownload(String filePath) {

        printCrossPromoLogs(TAG, "----JNI shouldDownload with filePath = " + filePath );

        String url = getZipDownloadURL(filePath);

        SharedPreferences prefs = m_context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        String lastURLKey = m_packageName + ".lastURL";
        String lastURLinfo = prefs.getString(lastURLKey, "");

        printCrossPromoLogs(TAG,  "----JNI shouldDownload serverURL.isEmpty() compare url" +
                                  " [ " + url + " ] " +
                                  "WITH lastURLinfo" +
                                  " [ " + lastURLinfo + " ]");
        boolean result = (!url.isEmpty() && !url.equals(lastURLinfo));

        if (url.isEmpty()) {
            url = "NO URL IN JSON";
        }

        shouldDownloadCallbackNative(lastURLinfo, url, result);

        return result;
	}

	/**
	 * Returns true when no server date is stored or the stored date is strictly before
	 * strServerDate; equal dates give false. Native code gets the stored value (or NONE), the
	 * server string and the decision. Strings that do not parse count as the current time.
	 */
	public boolean IsNewDataAvailable(String strServerDate) {

		boolean isNew        = true;
		Date serverFileDate    = ConvertToDate(strServerDate);

        printCrossPromoLogs(TAG, "----JNI DateTimeCheck IsNewDataAvailable strServerDate = " + strServerDate);
        printCrossPromoLogs(TAG, "----JNI DateTimeCheck IsNewDataAvailable ConvertToDate(strServerDate) = " + serverFileDate);

        SharedPreferences prefs = m_context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String dateTimeKey = m_packageName + ".datetime";
        String lastModifiedInfo = prefs.getString(dateTimeKey, "");

        printCrossPromoLogs(TAG, "----JNI DateTimeCheck IsNewDataAvailable lastModifiedInfo:" + lastModifiedInfo);

		if (lastModifiedInfo.isEmpty()) {
            shouldDownloadCallbackNative("NONE", strServerDate, true);
            printCrossPromoLogs(TAG, "----JNI DateTimeCheck IsNewDataAvailable lastModifiedInfo is EMPTY =>>>> RETURN TRUE");
		} else {

            Date lastModifiedDate    = ConvertToDate(lastModifiedInfo);

            printCrossPromoLogs(TAG, "----JNI DateTimeCheck IsNewDataAvailable lastModifiedInfo is NOT EMPTY => go and compare");
            printCrossPromoLogs(TAG, "----JNI DateTimeCheck IsNewDataAvailable lastModifiedInfo ConvertToDate(lastModifiedInfo) = " + lastModifiedDate);

            shouldDownloadCallbackNative(lastModifiedInfo, strServerDate, lastModifiedDate.before(serverFileDate));

            isNew = lastModifiedDate.before(serverFileDate);
		}
		
		return isNew;
	}

	/**
	 * The File constructor throws on a null path, so the path fields must be filled before this is
	 * called with them.
	 */
	public boolean isFileExists(String filePath) {
		File file = new File(filePath);
		return file.exists();
	}

    public String getFilePath() {
        File filePath = m_context.getFilesDir();
        printCrossPromoLogs(TAG, "----JNI getFilePath filePath:" + filePath);
        if(!filePath.exists()) {
            filePath.mkdirs();
        }
        m_filePath = filePath.toString();
        m_datafilePath = "file://" + m_filePath + "/data/";
        m_moreGamesfilePath = m_filePath  + "/data/moregames.html";
        m_interstitialfilePath = m_filePath  + "/data/interstitial.html";
        m_bannerfilePath = m_filePath + "/data/banner.html";
        return m_filePath;
    }

	/**
	 * Builds the promotion request URL: the game code is URL-encoded as UTF-8, while language and
	 * country are appended as they are. When the manifest meta-data flag CP2_use_dev is true the
	 * development host is used with a timestamp in seconds. With no meta-data, metaData is null,
	 * and the exception is caught so the default URL is kept.
	 */
	public String getURLParams(String gameCode) {
        printCrossPromoLogs(TAG, "----getURLParams");
        printCrossPromoLogs(TAG, "----getURLParams will RETURN: " + "---" + " " + "&language=" + m_language + "&country=" + m_country + "&product=" + gameCode + " --- ");
		
		String gameCodeEncoded;
		try {
			printCrossPromoLogs(TAG, "----getURLParams try to URLEncode gameCode");
			gameCodeEncoded = URLEncoder.encode(gameCode, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			printCrossPromoLogs(TAG, "----getURLParams ERROR on try to URLEncode gameCode -> go and use the passed one");
			gameCodeEncoded = gameCode;
		}

        String url = "https://promo.example/?product=" + gameCodeEncoded + "&language=" + m_language + "&country=" + m_country;

		try {
			ApplicationInfo ai = m_context.getPackageManager().getApplicationInfo(m_packageName, PackageManager.GET_META_DATA);
			if(ai.metaData.getBoolean("CP2_use_dev", false)) {
				printCrossPromoLogs(TAG, "----getURLParams metadata TEST: "+ ai.metaData.get("CP2_use_dev"));
				url = "https://dev.promo.example/?product=" + gameCodeEncoded + "&language=" + m_language + "&country=" + m_country
					+ "&timeStamp=" + System.currentTimeMillis() / 1000;
            } else {
                printCrossPromoLogs(TAG, "----getURLParams metadata TEST: FALSE " + ai.metaData.get("CP2_use_dev"));
            }
		} catch (PackageManager.NameNotFoundException e) {
            printCrossPromoLogs(TAG, "----getURLParams metadata NameNotFoundException");
        } catch (NullPointerException e) {
            printCrossPromoLogs(TAG, "----getURLParams metadata NullPointerException");
        }

        printCrossPromoLogs(TAG, "----getURLParams url: " + url);
		
		return url;
	}

	/**
	 * Binds the library to the hosting activity and must run before most other calls.
	 * calculateStaticGameData runs before setGameParamNative so the day counts added to the game
	 * parameters are current.
	 */
	public void SetActivity(Activity currentActivity, String store, String appName, String appVersion, String gameParam_, String language_, String country_) {
		printCrossPromoLogs(TAG, "----SetActivity JAVA");
		m_currentActivity = currentActivity; 
        m_context = m_currentActivity.getApplicationContext();
        m_packageName = m_currentActivity.getPackageName();
        
        calculateStaticGameData();
        
        // Unregistering first means repeated SetActivity calls on the same application end with a
        // single registration.
        m_currentActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
        m_currentActivity.getApplication().registerActivityLifecycleCallbacks(this);

        // When the device manufacturer equals the second store name, that name becomes the store
        // even if another was passed.
        if (Build.MANUFACTURER.equalsIgnoreCase("amazon") && !store.equalsIgnoreCase("amazon")) {
            m_store = "amazon";
        } else {
            m_store = store;
        }

        printCrossPromoLogs(TAG, "----SetActivity: m_store :" + m_store);
		
		// A passed language of 2 or 7 characters is used directly; otherwise the device locale
		// gives it, with Chinese split by country: zh with TW, HK or MO becomes zh-Hant, and any
		// other zh becomes zh-Hans.
		if(language_.length() == 2 || language_.length() == 7) {
			
			m_language = language_;
			
			printCrossPromoLogs(TAG, "----SetActivity: m_language = language:" + m_language);
		
		} else {

			Locale loc;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				loc = m_context.getResources().getConfiguration().getLocales().get(0);
			} else {
				//noinspection deprecation
				loc = m_context.getResources().getConfiguration().locale;
			}

			m_language = loc.getLanguage();

			// Special case for Chinese
			if (m_language.equals("zh")) {
				String country = loc.getCountry();
				if (country.equals("TW") || country.equals("HK") || country.equals("MO")) {
					m_language = "zh-Hant";
				} else {
					m_language = "zh-Hans";
				}
			}

			printCrossPromoLogs(TAG, "----SetActivity: m_language = device language :" + m_language);
		}

		// Only a 2 letter country is used directly; anything else falls back to the device
		// locale's country, which may be empty.
		if(country_.length() == 2) {
			
			m_country = country_;
			
			printCrossPromoLogs(TAG, "----SetActivity: m_country = country_:" + m_country);
		
		} else {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				m_country = m_context.getResources().getConfiguration().getLocales().get(0).getCountry();
			} else {
				//noinspection deprecation
				m_country = m_context.getResources().getConfiguration().locale.getCountry();
			}

			printCrossPromoLogs(TAG, "----SetActivity: m_country = device country :" + m_country);
		}
		
		m_appName = appName;
		
		m_appVersion = appVersion;

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)m_context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(metrics);

		if(metrics != null){
			
			m_dpi = metrics.densityDpi;
			printCrossPromoLogs(TAG, "----SetActivity: m_dpi :" + m_dpi);
		}
		
		setGameParamNative(gameParam_);

        printCrossPromoLogs(TAG, "----SetActivity: Before setGameParam:" + gameParam_);
	}

	/**
	 * Parses gameParam_ as JSON and keeps it only if it is a non-empty object; invalid or empty
	 * input leaves the previous value in place. __INSTALL_DAYS__ and __RETENTION__ are added from
	 * the day counts unless the caller already set them.
	 */
	public void setGameParamNative(String gameParam_) {
		
		if(m_gameParam != null) {
	    	printCrossPromoLogs(TAG, "----Inside setGameParamNative :" + m_gameParam.toString());
	    } else {
	    	printCrossPromoLogs(TAG, "----Inside setGameParamNative : NULL -> on enter"); 
	    }
		
		JSONObject gameParamTemp = null;
		boolean isConvertedToJson = true;
		try 
		{
			gameParamTemp = new JSONObject(gameParam_);
			
			if ( gameParamTemp.length() <= 0 ) 
			{
				isConvertedToJson = false;
				printCrossPromoLogs(TAG, "----setGameParamNative->m_gameParam : m_videoLength is zero");
			} 
		}
        catch (JSONException e) 
        {
        	isConvertedToJson = false;
            e.printStackTrace();
            printCrossPromoLogs(TAG, "----setGameParamNative->m_gameParam : Invalid Value");
        }

        if(isConvertedToJson){
        	
        	m_gameParam = gameParamTemp;
        	try {
        		if(!m_gameParam.has("__INSTALL_DAYS__"))
        		m_gameParam.put("__INSTALL_DAYS__", m_daysSinceInstall);
        		if (!m_gameParam.has("__RETENTION__"))
        		m_gameParam.put("__RETENTION__", m_daysSinceLastlaunch);
        	} catch (JSONException e) {
        		printCrossPromoLogs(TAG, "----setGameParamNative: error while setting INSTALL_DAYS and RETENTION: " +e.getLocalizedMessage());
        	}
        	printCrossPromoLogs(TAG, "----setGameParamNative->m_gameParam :" + m_gameParam.toString());
        }
	}
	
	/**
	 * Deletes the data folder under the files directory with all its contents; m_filePath must be
	 * set by getFilePath first, or the path begins with null.
	 */
	public void deleteOldData(){
		String filePath = m_filePath + "/data/";
		File fileDir = new File( filePath );
		printCrossPromoLogs(TAG, "----Inside deleteOldData path:" + filePath);
		deleteDirectory(fileDir);
	}

	/**
	 * Deletes the tmp folder under the files directory with all its contents; like deleteOldData
	 * it needs m_filePath set.
	 */
	public void deleteOldTmpData(){
		String filePath = m_filePath + "/tmp/";
		File fileDir = new File( filePath );
		printCrossPromoLogs(TAG,"----Inside deleteOldTmpData path:" + filePath);
		deleteDirectory(fileDir);
	}
	
	/**
	 * Deletes children depth first, then the directory itself, and returns whether that last
	 * delete succeeded. A path that does not exist returns false; a directory that cannot be
	 * listed returns true with nothing deleted. Failures on single children are not reported.
	 */
	public boolean deleteDirectory(File path) {
	    if( path.exists() ) {
	      File[] files = path.listFiles();
	      if (files == null) {
	          return true;
	      }
	      for( int i = 0; i < files.length; i++ ) {
	         if( files[i].isDirectory() ) {
	           deleteDirectory(files[i]);
	         }
	         else {
	           files[i].delete();
	         }
	      }
	    }
	    return( path.delete() );
	}

    /**
     * Returns true only when the file existed and was deleted.
     */
    public boolean deleteZipfile(String filePath){
        File file = new File(filePath);
        boolean isDeleted = false;

        printCrossPromoLogs(TAG, "----deleteZipfile with filePath = " + filePath);

        if (file.exists()){
            printCrossPromoLogs(TAG, "----deleteZipfile if(file.exists()) ");
            isDeleted = file.delete();

        } else {
        printCrossPromoLogs(TAG, "----deleteZipfile !if(file.exists()) ");
        }

        printCrossPromoLogs(TAG, "----deleteZipfile result:" + isDeleted);

        return (isDeleted);
    }
	
	/**
	 * Copies the bundled asset data.zip to destPath in 1024 byte blocks; any exception, such as a
	 * missing asset or a destination that cannot be written, returns false.
	 */
	public boolean copyDefaultZip(String destPath) {
        boolean copied = false;

        printCrossPromoLogs(TAG, "----inside copyDefaultZip destPath:" + destPath);

        AssetManager assets = m_context.getResources().getAssets();
        try {
            InputStream in = assets.open("data.zip");

            if(in != null) {
                printCrossPromoLogs(TAG,"----copyDefaultZip found");
            }

            FileOutputStream out = new FileOutputStream(destPath);
            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) != -1){
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
            copied = true;
        } catch (Exception e) {
            printCrossPromoLogs(TAG, "----copyDefaultZip failure:" + e.getLocalizedMessage());
            printCrossPromoLogs(TAG, "----copyDefaultZip failure e.stackMessage:" + e.getStackTrace());
        }

        return copied;
	}

    /**
     * Same rule as in SetActivity: a 2 letter code is taken, anything else uses the device
     * locale's country.
     */
    public void setCountry(String country) {
        printCrossPromoLogs(TAG, "----setCountry :" + country);

        if (country.length() == 2) {

            m_country = country;

            printCrossPromoLogs(TAG, "----setCountry: m_country = country:" + m_country);

        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                m_country = m_context.getResources().getConfiguration().getLocales().get(0).getCountry();
            } else {
                //noinspection deprecation
                m_country = m_context.getResources().getConfiguration().locale.getCountry();
            }

            printCrossPromoLogs(TAG, "----setCountry: m_country = device country :" + m_country);
        }
        printCrossPromoLogs(TAG, "----setCountry END: m_country = " + m_country);
    }
    
    /**
     * Stores the interval in milliseconds and restarts the repeating timer, whose first run is one
     * interval away. The product is computed in int, so it holds for intervals up to 2,147,483
     * seconds; zero or negative values make scheduleAtFixedRate throw. The task runs on the
     * Timer's own thread, not the UI thread.
     */
    public void SetUpdateTimeIntervalNative(int intervalInSecs) {
    	
    	printCrossPromoLogs(TAG, "----SetUpdateTimeIntervalNative :" + intervalInSecs);
    	
    	m_updateInterval = intervalInSecs * 1000;
    	
    	TimerTask myTimerTask = new TimerTask() {
			
			@Override
			public void run() {
				printCrossPromoLogs(TAG, "----Timer Task");
				fetchDataFromServer();
			}
		};
		
		// Cancelling the old timer keeps a single schedule running.
		if (m_timer != null) {
			m_timer.cancel();
		}
		m_timer = new Timer();
    	m_timer.scheduleAtFixedRate(myTimerTask, m_updateInterval, m_updateInterval);
    }
    
    /**
     * Triggers the native fetch unless the last one was less than an interval ago. With a 600
     * second interval and a fetch at time t, a call at t + 300 s returns early and a call at t +
     * 600 s fetches. The first call fetches because m_lastUpdate is 0, and m_lastUpdate moves only
     * when a fetch happens.
     */
    public void fetchDataFromServer() {
    	
    	printCrossPromoLogs(TAG, "----Inside fetchDataFromServer -");
    	
    	long now = System.currentTimeMillis();
        
        if (m_lastUpdate != 0 && (now - m_lastUpdate < m_updateInterval)) 
        {       	
        	printCrossPromoLogs(TAG, "----Not long enough time passed since last update, delaying...");
        	return;
        }
        else
        {
        	CrossPromoNative.fetchDataOnIntervalPassedNative();
        }
        
        m_lastUpdate = now;
    }
    
    /**
     * Manual fetches pass the same interval check as timer fetches.
     */
    public void fetchDataManuallyNative() {
    	printCrossPromoLogs(TAG, "----Inside fetchDataManuallyNative -");
    	fetchDataFromServer();
    }

	/**
	 * Triggers the native fetch without the interval check; a missing native implementation is
	 * caught and logged.
	 */
	public static void resumeDownload() {
    	printCrossPromoLogs(TAG, "----Inside resumeDownload");
    	try {
        	printCrossPromoLogs(TAG, "----On try call fetchDataOnIntervalPassedNative()");
    		CrossPromoNative.fetchDataOnIntervalPassedNative();
    	} catch(UnsatisfiedLinkError e) {
        	printCrossPromoLogs(TAG, "----Inside resumeDownload - catch UnsatisfiedLinkError ");
    	}
    }
	
	/**
	 * Bytes available to the app on the file system that holds the files directory.
	 */
	public long getFreeSpace() {
	    File path = m_context.getFilesDir();
	    StatFs stat = new StatFs(path.getPath());
	    return stat.getAvailableBytes();
	}
    
	/**
	 * True when an active network is reported as connected; needs m_currentActivity set.
	 */
	public static boolean hasNetworkConnection() {
		ConnectivityManager cm =
			     (ConnectivityManager) m_currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null &&
				activeNetwork.isConnected();
	}
	
	/**
	 * The network error also calls connectivityIssueCallback; every type then goes to
	 * showErrorCallback.
	 */
	public void displayError(final int type_) {
		
		printCrossPromoLogs(TAG, "----Inside displayError with " + type_);

        if(type_ == CPErrorType_NET_NA) {
            printCrossPromoLogs(TAG, "----displayError: call connectivityIssueCallback" + type_);
            connectivityIssueCallback(String.valueOf(type_));
        }

        showErrorCallback(type_);
	}
	
	/**
	 * Requires free space of at least twice the zip size plus 1 MiB: a 10,485,760 byte zip needs 2
	 * * 10,485,760 + 1,048,576 = 22,020,096 bytes. A size that does not parse counts as 0, so only
	 * 1 MiB is required.
	 */
	public boolean checkSpaceAvailable(String str) {
		printCrossPromoLogs(TAG, "----checkSpaceAvailable str:" + str + " end");
		boolean retValue = false;
		long zipSize = 0;
		try
		{
			zipSize = Long.parseLong(str);
			printCrossPromoLogs(TAG, "----checkSpaceAvailable zipSize:" + zipSize);
		} 
		catch(NumberFormatException e) 
		{
			printCrossPromoLogs(TAG, "----checkSpaceAvailable Exception:");
			e.printStackTrace();
		}
		long freeSpace = getFreeSpace();
		printCrossPromoLogs(TAG, "----checkSpaceAvailable space:" + freeSpace);
		if ( freeSpace >= (2 * zipSize) + (1024 * 1024) )
		{
			retValue = true;
		}
		printCrossPromoLogs(TAG, "----checkSpaceAvailable Returning:" + retValue);
		return retValue;
	}

    /**
     * Logs the current type with its constant name; other values, including -1, are shown with
     * question marks.
     */
    public static void logAsNiceContenteType(String where) {

        String tmpName;
        if(m_contentType == CPContentTypes_MOREGAMES) {
            tmpName = "CPContentTypes_MOREGAMES";
        } else if (m_contentType == CPContentTypes_INTERSTITIAL) {
            tmpName = "CPContentTypes_INTERSTITIAL";
        } else if (m_contentType == CPContentTypes_BANNER) {
            tmpName = "CPContentTypes_BANNER";
        } else {
            tmpName = " ??? " + m_contentType;
        }

        printCrossPromoLogs(TAG, "----logAsNiceContenteType in " + where + " for " + m_contentType + " => CPContentTypes = " + tmpName);
    }

	/**
	 * Writes to the debug log only when DEBUG_CROSSPROMO is true, splitting messages over 4000
	 * characters into numbered chunks. A 9000 character message gives chunkCount 9000 / 4000 = 2
	 * and three chunks: 0 to 4000, 4000 to 8000, and 8000 to the end.
	 */
	public static void printCrossPromoLogs(String tag, String arg) {

        if(CrossPromoNative.DEBUG_CROSSPROMO == true) {
            if (arg.length() > 4000) {
                int chunkCount = arg.length() / 4000;     // integer division
                for (int i = 0; i <= chunkCount; i++) {
                    int max = 4000 * (i + 1);
                    if (max >= arg.length()) {
                        Log.d(tag, "chunk " + i + " of " + chunkCount + ":" + arg.substring(4000 * i));
                    } else {
                        Log.d(tag, "chunk " + i + " of " + chunkCount + ":" + arg.substring(4000 * i, max));
                    }
                }
            } else {
                Log.d(tag, arg);
            }
        }
    }

    /**
     * Logs the message whole through printCrossPromoLogs and, when it is over 4000 characters,
     * also in numbered chunks; printCrossPromoLogs splits each of these calls again if needed.
     */
    private void printCrossPromoLogs_LongMsg(String msg) {

        if(CrossPromoNative.DEBUG_CROSSPROMO == true) {

            printCrossPromoLogs(TAG, msg);
            if (msg.length() > 4000) {
                int chunkCount = msg.length() / 4000;     // integer division
                for (int i = 0; i <= chunkCount; i++) {
                    int max = 4000 * (i + 1);
                    if (max >= msg.length()) {
                        printCrossPromoLogs(TAG, "chunk " + i + " of " + chunkCount + ":" + msg.substring(4000 * i));
                    } else {
                        printCrossPromoLogs(TAG, "chunk " + i + " of " + chunkCount + ":" + msg.substring(4000 * i, max));
                    }
                }
            }
        }
    }

    // COMPARE VERSION FUNCTION
    int compareVersion(String v1, String v2) {

        // Compares dotted numeric versions part by part and returns the first nonzero difference,
        // or the difference in part counts when all shared parts match. 2.6 against 2.5 gives 1,
        // 2.5.1 against 2.5 gives 1, and 2.5 against 2.5 gives 0. A part that is not a number
        // makes parseInt throw NumberFormatException.
        StringTokenizer st1 = new StringTokenizer(v1, ".");
        StringTokenizer st2 = new StringTokenizer(v2, ".");

        int nbTk1 = st1.countTokens();
        int nbTk2 = st2.countTokens();

        int rslt = 0;
        for (int i = 0, j = ((nbTk1 < nbTk2) ? nbTk1 : nbTk2); i < j; i++) {

            int val1 = Integer.parseInt( st1.nextToken() );
            int val2 = Integer.parseInt( st2.nextToken() );

            rslt = val1 - val2;
            if (rslt != 0) return rslt;
        }
        return nbTk1 - nbTk2;
    }

	/**
	 * Reads the current type's HTML file line by line, ending each line with a newline. A missing
	 * file or read error returns whatever was read, possibly an empty string.
	 */
	private String getCurrentHtmlContent() {
        CrossPromoNative.logAsNiceContenteType("getCurrentHtmlContent");
        printCrossPromoLogs(TAG, "----getCurrentHtmlContent Start");
		StringBuilder contentBuilder = new StringBuilder();
		try {
            printCrossPromoLogs(TAG, "----getCurrentHtmlContent in Try - try to read the html from file: " + getCurrentFilePath());
			BufferedReader in = new BufferedReader(new FileReader(getCurrentFilePath()));
			String str;
			while ((str = in.readLine()) != null) {
				contentBuilder.append( str + "\n" );
			}
			in.close();
		} catch (IOException e) {
            printCrossPromoLogs(TAG, "----getCurrentHtmlContent Catch from Try:" + e.getMessage());
            printCrossPromoLogs(TAG, "----getCurrentHtmlContent Catch from Try:" + e.getStackTrace());
		}
        printCrossPromoLogs(TAG, "----getCurrentHtmlContent END");
		return contentBuilder.toString();
	}

    /**
     * Only the activity given to SetActivity counts. On resume the launch bookkeeping is refreshed
     * and both web views resume; resumeTimers restarts the timers shared by all web views in the
     * process.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        if (activity.equals(m_currentActivity)) {
            printCrossPromoLogs(TAG, "OnActivityResumed");
            calculateStaticGameData();
            if (m_webView != null) {
                m_webView.onResume();
                m_webView.resumeTimers();
            }

            if (m_externalView != null) {
                m_externalView.onResume();
                m_externalView.resumeTimers();
            }
        }
    }

    /**
     * pauseTimers pauses JavaScript and layout timers for every web view in the process, not only
     * these two.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        if (activity.equals(m_currentActivity)) {
            printCrossPromoLogs(TAG, "OnActivityPaused");
            if (m_webView != null) {
                m_webView.onPause();
                m_webView.pauseTimers();
            }

            if (m_externalView != null) {
                m_externalView.onPause();
                m_externalView.pauseTimers();
            }
        }
    }

    /**
     * When the bound activity is destroyed, the callbacks are unregistered, the update timer
     * stops, the main popup and anchor are removed, and the singleton and activity are dropped, so
     * the next getInstance builds a fresh instance with reset static fields.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity.equals(m_currentActivity)) {
            printCrossPromoLogs(TAG, "onActivityDestroyed");
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            if (m_timer != null) {
                m_timer.cancel();
            }
            if (m_popUp != null) {
                m_popUp.dismiss();
                m_popUp = null;
            }
            if (m_mainLayout != null) {
                m_mainLayout.removeAllViewsInLayout();
                ((ViewGroup) m_mainLayout.getParent()).removeView(m_mainLayout);
                m_mainLayout = null;
            }
            m_instance = null;
            m_currentActivity = null;
        }
    }

    /**
     * The other lifecycle events need no handling here.
     */
    @Override
    public void onActivitySaveInstanceState(Activity arg0, Bundle arg1) {}
    @Override
    public void onActivityCreated(Activity activity, Bundle arg1) {}
    @Override
    public void onActivityStarted(Activity arg0) {}
    @Override
    public void onActivityStopped(Activity arg0) {}
}
