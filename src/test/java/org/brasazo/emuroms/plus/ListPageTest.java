/*
 * Drives the list page the way its page script would, against the local server. Each test starts
 * the page, usually through the tab activity's Online tab, then calls getList and waits for
 * getResult to turn non-null. It then checks the ids, the server's call count and the copy cached
 * in DbAdapter. The server and its counters are static and live for the whole JVM, so tests
 * compare counts against a baseline read first, and tearDown resets the hosts they take down.
 * Paging, the language picker, the detail and emulator-download intents, a reply that lands after
 * the page moved, an unknown link type and falling back to the backup host are covered.
 */
package org.brasazo.emuroms.plus;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import emuroms.server.RomServer;
import hprose.io.HproseFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** list.js's part is played here: it calls getList() and reads getResult() after listCallback(). */
@RunWith(RobolectricTestRunner.class)
public class ListPageTest {

	@Before
	public void setUp() throws Exception {
		RomServer.start();
	}

	@After
	public void tearDown() {
		// Hosts marked down would stay down for every later test in the JVM, so they are brought
		// back here even when a test fails before doing it itself.
		RomServer.setDown("api.emuroms.example", false);
		RomServer.setDown("backup.emuroms.example", false);
		DbAdapter.close();
	}

	/** The ids of the ROMs in a page's hprose-serialized result. */
	static List<Object> ids(String result) throws Exception {
		List<Object> ids = new ArrayList<Object>();
		// The result is hprose-serialized text of a list of maps. A null result would throw here,
		// so callers first wait for it to be non-null; an empty list gives no ids.
		for (Object rom : (List<?>) HproseFormatter.unserialize(result.getBytes("UTF-8"))) {
			ids.add(((Map<?, ?>) rom).get("id"));
		}
		return ids;
	}

	/** The GBA type tabs' Online tab (curtab 0), started from the tab's own intent. */
	private static ListPage onlineTab() {
		// Type 3 is the type a link with type=gba resolves to (ListTabPageTest asserts this),
		// which is why the cache is read under "gba" below.
		ListTabPage tabs = Robolectric.buildActivity(ListTabPage.class, new Intent().putExtra("type", 3)).setup().get();
		TabHost host = (TabHost) tabs.findViewById(R.id.tab_host);
		Intent online = shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent();
		return Robolectric.buildActivity(ListPage.class, online).setup().get();
	}

	@Test
	public void onlineTabListsPagesCachesThemAndOpensDetailAndEmulator() throws Exception {
		final ListPage page = onlineTab();
		assertEquals("Game Boy Advance", ((TextView) page.findViewById(R.id.top_title)).getText().toString());
		ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.list));
		// Call counts add up across all tests in the JVM, so only the difference from this
		// baseline is checked.
		int calls = RomServer.calls("list");
		page.getList();
		Idle.until(() -> page.getResult() != null);
		assertEquals("javascript:listCallback()", web.getLastLoadedUrl());
		assertEquals(calls + 1, RomServer.calls("list"));
		List<Object> first = ids(page.getResult());
		assertEquals(10, first.size());
		assertEquals("gba01", first.get(0));
		// getList keeps the reply in the database as well as in getResult, and the text stored
		// there is identical.
		assertEquals(page.getResult(), DbAdapter.open(page).list("gba", 0, 0));
		// No wait here: the cached page is expected to be answered at once, and the unchanged
		// count below shows no request went out.
		page.getList();
		assertEquals(first, ids(page.getResult()));
		assertEquals(calls + 1, RomServer.calls("list"));
		page.setPage(page.getPage() + 1);
		page.getList();
		Idle.until(() -> page.getResult() != null);
		// The server slices ten per page, so page 1 holds only what is left after the first ten,
		// here two ids.
		assertEquals(Arrays.asList("gba11", "gba12"), ids(page.getResult()));
		assertEquals(calls + 2, RomServer.calls("list"));

		// Kept to show that the WebView gets fresh HTML once the language changes.
		ShadowWebView.LoadDataWithBaseURL html = web.getLastLoadDataWithBaseURL();
		page.findViewById(R.id.language).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 is English, the server's language index 1. Picking it stores 1, shows the name
		// and sends the list back to page 0.
		shadowOf(picker).clickOnItem(1);
		assertEquals("English", ((TextView) page.findViewById(R.id.language)).getText().toString());
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(page).getInt("language", 0));
		assertEquals(0, page.getPage());
		assertNotSame(html, web.getLastLoadDataWithBaseURL());
		page.getList();
		Idle.until(() -> page.getResult() != null);
		// Page 0 in English has eight ids, fewer than a full page.
		assertEquals(8, ids(page.getResult()).size());

		// Only the type and the id are checked on the intent this starts.
		page.openDetailPage("gba07", "Castle Quest", "http://files.emuroms.example/pics/gba07/title.png", "English", "9000");
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(DetailPage.class.getName(), next.getComponent().getClassName());
		assertEquals(3, next.getIntExtra("type", -1));
		assertEquals("gba07", next.getStringExtra("id"));
		final DetailPage detail = Robolectric.buildActivity(DetailPage.class, next).setup().get();
		assertEquals("Castle Quest", ((TextView) detail.findViewById(R.id.top_title)).getText().toString());
		Idle.until(() -> detail.findViewById(R.id.button_bar).getVisibility() == View.VISIBLE
				&& detail.findViewById(R.id.favorite_button).getVisibility() == View.GONE);

		int emulator = C.PROMOTE_EMULATORS[3][0];
		// The list HTML must already link the first promoted emulator for this type to
		// downloadPackage. Calling that directly then opens the emulator's package download as a
		// VIEW intent.
		assertTrue(web.getLastLoadDataWithBaseURL().data.contains("href=\"javascript:window.emuroms.downloadPackage(" + emulator + ");\""));
		page.downloadPackage(emulator);
		next = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals("https://downloads.example/android/emulators/" + C.EMULATOR_PACKAGE_NAMES[emulator] + ".apk", next.getDataString());
	}

	@Test
	public void aReplyLandingAfterThePageMovedIsCachedUnderItsOwnPageOnly() throws Exception {
		final ListPage page = onlineTab();
		DbAdapter db = DbAdapter.open(page);
		page.getList();
		// The page moves on before the page-0 reply lands, and the test then waits for that reply
		// to reach the cache.
		page.setPage(1);
		Idle.until(() -> db.list("gba", 0, 0) != null);
		// The late reply is stored only under page 0 and is not shown as the result of page 1.
		assertNull(db.list("gba", 1, 0));
		assertNull(page.getResult());
		page.getList();
		Idle.until(() -> page.getResult() != null);
		assertEquals(Arrays.asList("gba11", "gba12"), ids(page.getResult()));
	}

	@Test
	public void linkWithAnUnknownTypeCloses() {
		ListPage page = Robolectric.buildActivity(ListPage.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("emuroms://list?type=nope"))).setup().get();
		// An unknown type in a link makes the page finish during setup.
		assertTrue(page.isFinishing());
	}

	@Test
	public void bothServersDownCallsErrorThenRetryGetsBackup() throws Exception {
		RomServer.setDown("api.emuroms.example", true);
		RomServer.setDown("backup.emuroms.example", true);
		final ListPage page = onlineTab();
		final ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.list));
		page.getList();
		// Both hosts answer 503, so the page reports through errorCallback and keeps no result.
		Idle.until(() -> "javascript:errorCallback()".equals(web.getLastLoadedUrl()));
		assertNull(page.getResult());
		// Only the backup host comes back, and the retry must reach it and deliver a full page of
		// ten.
		RomServer.setDown("backup.emuroms.example", false);
		page.getList();
		Idle.until(() -> page.getResult() != null);
		assertEquals(10, ids(page.getResult()).size());
		assertEquals("javascript:listCallback()", web.getLastLoadedUrl());
	}
}
