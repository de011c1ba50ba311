/*
 * Checks the library's data side: the promo server URL built from game and locale, whether to
 * download new data by date or by zip URL, reading the server's info JSON, the free-space rule,
 * and the local files it copies, reads and deletes. The last test checks how often updates reach
 * the native side. Most tests compare the ordered list of recorded native callbacks with what each
 * step should trigger.
 */
package com.calranor.crosspromolibtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

public class CrossPromoNativeDataTest extends CrossPromoHost {

	private String infoFile(String content) throws Exception {
		// Writes the info JSON into the files folder and returns its path, the form shouldDownload
		// and the getters take.
		File info = new File(filesDir(), "info.json");
		Files.writeString(info.toPath(), content);
		return info.getPath();
	}

	@Test
	public void urlParamsPointAtThePromoServer() {
		// The product name is form-encoded: the space becomes + and & becomes %26, so it cannot
		// start a new parameter.
		assertEquals("https://promo.example/?product=My+Game%26Co&language=en&country=US", crossPromo.getURLParams("My Game&Co"));
	}

	@Test
	public void theDevServerWithATimeStampWhenTheAppAsksForIt() {
		ApplicationInfo app = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo;
		app.metaData = new Bundle();
		// With the flag false the release server is still used.
		app.metaData.putBoolean("CP2_use_dev", false);
		assertEquals("https://promo.example/?product=g&language=en&country=US", crossPromo.getURLParams("g"));

		app.metaData.putBoolean("CP2_use_dev", true);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5000));
		String url = crossPromo.getURLParams("g");
		// With the flag set the host gains dev. and a timeStamp is appended; after the clock moves
		// on by 5000 seconds the stamp is matched as 5000 to 5099.
		assertTrue(url, url.matches("https://dev\\.promo\\.example/\\?product=g&language=en&country=US&timeStamp=50\\d\\d"));
	}

	@Test
	public void newDataByDate() {
		// The first callback shows NONE as the stored date and asks for a download; the same date
		// is then not new, one second later is.
		assertTrue(crossPromo.IsNewDataAvailable("Tue, 01 Sep 2026 10:00:00 GMT"));
		crossPromo.SetFileModificationTime("Tue, 01 Sep 2026 10:00:00 GMT");
		assertFalse(crossPromo.IsNewDataAvailable("Tue, 01 Sep 2026 10:00:00 GMT"));
		assertTrue(crossPromo.IsNewDataAvailable("Tue, 01 Sep 2026 10:00:01 GMT"));
		assertEquals(List.of("shouldDownloadCallbackNative(NONE, Tue, 01 Sep 2026 10:00:00 GMT, true)",
				"shouldDownloadCallbackNative(Tue, 01 Sep 2026 10:00:00 GMT, Tue, 01 Sep 2026 10:00:00 GMT, false)",
				"shouldDownloadCallbackNative(Tue, 01 Sep 2026 10:00:00 GMT, Tue, 01 Sep 2026 10:00:01 GMT, true)"), calls());
	}

	@Test
	public void datesWithoutTheWeekdayCompareAndAnUnreadableServerDateCountsAsNow() {
		crossPromo.SetFileModificationTime("01 Sep 2026 10:00:00 GMT");
		// A date without the weekday still compares: 31 Aug is older than the stored 1 Sep, so no
		// download.
		assertFalse(crossPromo.IsNewDataAvailable("Mon, 31 Aug 2026 10:00:00 GMT"));
		assertTrue(crossPromo.IsNewDataAvailable("02 Sep 2026 10:00:00 GMT"));
		// An unreadable server date is taken as the current time: newer than a stored 2026 date,
		// but not newer than one in 2100.
		assertTrue(crossPromo.IsNewDataAvailable("not a date"));

		crossPromo.SetFileModificationTime("Fri, 01 Jan 2100 00:00:00 GMT");
		assertFalse(crossPromo.IsNewDataAvailable("not a date"));
	}

	@Test
	public void newDataByUrl() throws Exception {
		String info = infoFile("{\"filenames\":\"https://promo.example/data-2.zip\",\"filesize\":1234}");
		assertTrue(crossPromo.shouldDownload(info));
		// Once the zip URL is stored, an info file naming the same URL no longer asks for a
		// download.
		crossPromo.updateZipDownloadURL("https://promo.example/data-2.zip");
		assertFalse(crossPromo.shouldDownload(info));
		assertEquals(List.of("shouldDownloadCallbackNative(, https://promo.example/data-2.zip, true)",
				"shouldDownloadCallbackNative(https://promo.example/data-2.zip, https://promo.example/data-2.zip, false)"), calls());
	}

	@Test
	public void aNewUrlIsDownloadedAndAnEmptyOneNeverIs() throws Exception {
		crossPromo.updateZipDownloadURL("https://promo.example/data-1.zip");
		// The empty URL does not replace the stored one: the callbacks below still show
		// data-1.zip.
		crossPromo.updateZipDownloadURL("");
		assertTrue(crossPromo.shouldDownload(infoFile("{\"filenames\":\"https://promo.example/data-2.zip\"}")));
		// With no filenames key the callback reports NO URL IN JSON and nothing is downloaded.
		assertFalse(crossPromo.shouldDownload(infoFile("{\"filesize\":1234}")));
		assertEquals(List.of("shouldDownloadCallbackNative(https://promo.example/data-1.zip, https://promo.example/data-2.zip, true)",
				"shouldDownloadCallbackNative(https://promo.example/data-1.zip, NO URL IN JSON, false)"), calls());
	}

	@Test
	public void thePromoInfoFileIsRead() throws Exception {
		String info = infoFile("{\"filenames\":\"https://promo.example/data-2.zip\",\"filesize\":1234,\"version\":3}");
		assertEquals(Integer.valueOf(1234), crossPromo.getZipSizeOnServer(info));
		assertEquals("https://promo.example/data-2.zip", crossPromo.getZipDownloadURL(info));
		assertEquals("3", crossPromo.getInfoFromJson(info, "version"));
	}

	@Test
	public void aMissingEmptyOrBrokenInfoFileOrKeyGivesNothing() throws Exception {
		for (String info : new String[] { filesDir() + "/none.json", infoFile(""), infoFile("{\"filesize\":"), infoFile("{}"),
				infoFile("{\"other\":1}") }) {
			// A missing file, an empty one, broken JSON, an empty object and one without the keys
			// all give 0, "" and null alike.
			assertEquals(info, Integer.valueOf(0), crossPromo.getZipSizeOnServer(info));
			assertEquals(info, "", crossPromo.getZipDownloadURL(info));
			assertNull(info, crossPromo.getInfoFromJson(info, "version"));
		}
	}

	@Test
	public void aDownloadNeedsTwiceItsSizeAndOneMebibyteFree() {
		// 1000 blocks, 600 free and 600 available; the expected 600 * 4096 = 2457600 bytes shows a
		// block size of 4096.
		ShadowStatFs.registerStats(filesDir(), 1000, 600, 600);
		assertEquals(600 * 4096, crossPromo.getFreeSpace());
		// Twice the size plus 1048576 must fit: (2457600 - 1048576) / 2 = 704512 passes, 704513
		// does not.
		assertTrue(crossPromo.checkSpaceAvailable(String.valueOf((600 * 4096 - 1024 * 1024) / 2)));
		assertFalse(crossPromo.checkSpaceAvailable(String.valueOf((600 * 4096 - 1024 * 1024) / 2 + 1)));
		// a size that is not a number counts as nothing to store
		assertTrue(crossPromo.checkSpaceAvailable("big"));
		ShadowStatFs.registerStats(filesDir(), 1000, 255, 255);
		// 255 blocks are 1044480 bytes, less than one mebibyte, so even a size of 0 fails.
		assertFalse(crossPromo.checkSpaceAvailable("0"));
	}

	@Test
	public void localPromoFiles() throws Exception {
		assertEquals(filesDir().toString(), crossPromo.getFilePath());

		String zip = crossPromo.getFilePath() + "/data.zip";
		// The default bundle copied out holds the three pages, one per content type.
		assertTrue(crossPromo.copyDefaultZip(zip));
		try (ZipFile bundle = new ZipFile(zip)) {
			for (String page : new String[] { "data/moregames.html", "data/interstitial.html", "data/banner.html" }) {
				assertTrue(page, bundle.getEntry(page) != null);
			}
		}
		assertTrue(crossPromo.deleteZipfile(zip));
		// Deleting again reports false, the file being gone.
		assertFalse(crossPromo.deleteZipfile(zip));

		writePage(CrossPromoNative.CPContentTypes_BANNER, "<p>\nbanner</p>\n");
		// Line breaks are dropped when the file is read; a missing file gives null.
		assertEquals("<p>banner</p>", crossPromo.getStringFromFile(filesDir() + "/data/banner.html"));
		assertNull(crossPromo.getStringFromFile(filesDir() + "/data/none.html"));
		new File(filesDir(), "tmp/part").mkdirs();
		// Both folders go with their contents, as the nested tmp/part shows.
		crossPromo.deleteOldData();
		crossPromo.deleteOldTmpData();
		assertFalse(new File(filesDir(), "data").exists());
		assertFalse(new File(filesDir(), "tmp").exists());
	}

	@Test
	public void updatesReachTheNativeSideOncePerInterval() throws Exception {
		crossPromo.fetchDataManuallyNative();
		// The second manual fetch falls within the interval, so only one callback arrives.
		crossPromo.fetchDataManuallyNative();
		assertEquals(List.of("fetchDataOnIntervalPassedNative()"), calls());
		// resumeDownload brings a second fetch callback even within the interval.
		CrossPromoNative.resumeDownload();
		assertEquals(2, calls().size());

		// the timer's turn, once the interval has passed
		crossPromo.SetUpdateTimeIntervalNative(1);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		// The timer's callback arrives asynchronously, so the test polls every 100 ms for up to
		// five seconds.
		for (int waited = 0; calls().size() < 3 && waited < 50; waited++) {
			Thread.sleep(100);
		}
		assertEquals(3, calls().size());
		// Just after the timer's fetch, a manual one is held back by the interval.
		crossPromo.fetchDataManuallyNative();
		assertEquals(List.of("fetchDataOnIntervalPassedNative()", "fetchDataOnIntervalPassedNative()",
				"fetchDataOnIntervalPassedNative()"), calls());
	}
}
