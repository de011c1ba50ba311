package com.calranor.crosspromolibtool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.PopupWindow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// THE GAME'S PART, UNDER ROBOLECTRIC: mvn -q test -Dtest=CrossPromoExample
// The stand-in for the game's native side (stubs/) prints each callback as it comes.
@RunWith(RobolectricTestRunner.class)
public class CrossPromoExample {

	@Test
	public void showAndCloseAnInterstitial() throws Exception {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		Activity activity = controller.get();

		CrossPromoNative crossPromo = CrossPromoNative.getInstance();
		// THIS MUST COME FIRST: THE FILES FOLDER, PREFERENCES AND POPUP ALL HANG ON THE ACTIVITY
		crossPromo.SetActivity(activity, "google", "Example Game", "1.0", "{\"level\":3}", "en", "US");

		// THE NATIVE SIDE COPIES THE DEFAULT BUNDLE AND UNPACKS IT INTO THE FILES FOLDER
		String filePath = crossPromo.getFilePath();
		// THE PROMO PAGES MUST END UP UNDER THE FILES FOLDER'S data/ DIRECTORY, WHICH IS WHERE THE
		// BUNDLE'S ENTRIES UNPACK TO
		String zipPath = filePath + "/data.zip";
		crossPromo.copyDefaultZip(zipPath);
		unzip(zipPath, filePath);
		crossPromo.deleteZipfile(zipPath);
		// SIX HUNDRED SECONDS BETWEEN UPDATE CHECKS BY THE LIBRARY'S TIMER
		crossPromo.SetUpdateTimeIntervalNative(600);

		crossPromo.showWebview(CrossPromoNative.CPContentTypes_INTERSTITIAL);

		// ROBOLECTRIC'S WEBVIEW RUNS NO JAVASCRIPT: ANSWER AS THE PAGE'S isThereContentToDisplay() WOULD
		new JavaScriptHandler(CrossPromoNative.getInstance()).setResult("{\"cpedata\":{},\"isThereContentToDisplay\":true,"
				+ "\"width\":\"100\",\"height\":\"100\",\"position\":\"18\",\"version\":\"2.5\",\"InterstitialID\":\"interstitial-1\"}");

		// THE POPUP THAT showWebview OPENED ONCE THE PAGE SAID IT HAD CONTENT
		PopupWindow popUp = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		WebView webView = (WebView) popUp.getContentView();
		// THE PAGE ASKED FOR 100 x 100 AT VERSION 2.5, SO AN INTERSTITIAL FILLS THE SCREEN AND
		// BOTH SIZES PRINT THE SAME
		System.out.println("popup: " + popUp.getWidth() + " x " + popUp.getHeight() + " of a "
				+ activity.getWindow().getDecorView().getWidth() + " x " + activity.getWindow().getDecorView().getHeight() + " screen");

		// AND AS ITS display() WOULD, THROUGH THE HANDLER REGISTERED AS "MyHandler"
		((JavaScriptHandler) shadowOf(webView).getJavascriptInterface("MyHandler"))
				.updateParamsOnDisplay("{\"cpedata\":{\"views\":1},\"displaying\":true}");

		// THE PLAYER TAPS "Close"
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "exit://");
		System.out.println("popup showing: " + popUp.isShowing());

		// THE GAME ENDS: THE LIBRARY STOPS ITS TIMER AND DROPS ITS INSTANCE
		controller.pause().stop().destroy();
	}

	/**
	 * UNPACKS EVERY ENTRY OF THE BUNDLE BELOW destPath, KEEPING THE ENTRY'S OWN PATH
	 */
	private static void unzip(String zipPath, String destPath) throws Exception {
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
				File file = new File(destPath, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// AN ENTRY CAN COME BEFORE ANY DIRECTORY ENTRY FOR ITS FOLDER, SO THE FOLDER IS
				// MADE HERE
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					// COPIES ONLY THE CURRENT ENTRY: THE STREAM ENDS AT THE ENTRY'S END UNTIL
					// getNextEntry MOVES ON
					zip.transferTo(out);
				}
			}
		}
	}
}
