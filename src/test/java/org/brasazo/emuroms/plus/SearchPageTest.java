/*
 * Checks the search page against the local server. The page is reached either from the list page's
 * search button, with the app data that button passes on, or from a search link. Searches must
 * list the ROMs whose title holds the query and answer a repeated getList without a second search
 * call. When both hosts are down the page must fall back to the backup host. The server matches
 * titles regardless of case, so QUEST and quest both give QUESTS.
 */
package org.brasazo.emuroms.plus;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import emuroms.server.RomServer;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.brasazo.emuroms.plus.ListPageTest.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchPageTest {
	private static final List<Object> QUESTS = Arrays.asList("gba07", "gba11");

	/** Robolectric's SearchManager has no searchable info, so its search dialog never shows: keep what the page asks for. */
	public static class Searching extends ListPage {
		/**
		 * Set by startSearch, and null until the search button has been clicked.
		 */
		Bundle appData;

		@Override
		public void startSearch(String query, boolean select, Bundle appData, boolean global) {
			// Only records the app data; no search UI is started.
			this.appData = appData;
		}
	}

	@Before
	public void setUp() throws Exception {
		RomServer.start();
	}

	@After
	public void tearDown() {
		RomServer.setDown("api.emuroms.example", false);
		RomServer.setDown("backup.emuroms.example", false);
		DbAdapter.close();
	}

	private static SearchPage start(Intent intent) {
		return Robolectric.buildActivity(SearchPage.class, intent).setup().get();
	}

	private static Intent link(String query) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("emuroms://search?" + query));
	}

	private static String keyword(SearchPage page) {
		return ((TextView) page.findViewById(R.id.keyword)).getText().toString();
	}

	@Test
	public void searchButtonThenSearchListsMatchingRomsOfTheTypeCached() throws Exception {
		// The list page is on type 3, so the search should carry that type through its app data.
		Searching list = Robolectric.buildActivity(Searching.class, new Intent().putExtra("type", 3)).setup().get();
		list.findViewById(R.id.search_button).performClick();
		// Builds by hand the intent a system search would deliver: the query plus the app data the
		// list page passed to startSearch.
		Intent search = new Intent(Intent.ACTION_SEARCH).setClass(list, SearchPage.class)
				.putExtra(SearchManager.QUERY, "QUEST").putExtra(SearchManager.APP_DATA, list.appData);
		final SearchPage page = start(search);
		assertEquals("QUEST", keyword(page));
		// The intent has no type extra, so the title shown here can only come from the app data.
		assertEquals("Game Boy Advance", ((TextView) page.findViewById(R.id.top_title)).getText().toString());
		int calls = RomServer.calls("search");
		page.getList();
		Idle.until(() -> page.getResult() != null);
		assertEquals(QUESTS, ids(page.getResult()));
		assertEquals(calls + 1, RomServer.calls("search"));
		// Asked again without waiting: the result stays and the search count does not move, so the
		// answer came from the cache.
		page.getList();
		assertEquals(QUESTS, ids(page.getResult()));
		assertEquals(calls + 1, RomServer.calls("search"));
	}

	@Test
	public void searchLinkSearchesItsTypeAndUnknownTypeCloses() throws Exception {
		final SearchPage page = start(link("type=gba&query=quest"));
		assertEquals("quest", keyword(page));
		page.getList();
		Idle.until(() -> page.getResult() != null);
		assertEquals(QUESTS, ids(page.getResult()));
		// A searched list offers the same emulator downloads as the plain list.
		page.downloadPackage(C.PROMOTE_EMULATORS[3][0]);
		assertTrue(shadowOf(page).getNextStartedActivity().getDataString().startsWith("https://"));

		// snes is not a supported type here, so the page shows a toast and finishes.
		SearchPage unknown = start(link("type=snes&query=quest"));
		assertEquals(unknown.getString(R.string.not_support_the_type_rom), ShadowToast.getTextOfLatestToast());
		assertTrue(unknown.isFinishing());
	}

	@Test
	public void bothServersDownCallsErrorThenRetryGetsBackup() throws Exception {
		RomServer.setDown("api.emuroms.example", true);
		RomServer.setDown("backup.emuroms.example", true);
		final SearchPage page = start(link("type=gba&query=quest"));
		final ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.list));
		page.getList();
		// With both hosts returning 503 the page reports the error and keeps no result; the retry
		// below reaches the backup host.
		Idle.until(() -> "javascript:errorCallback()".equals(web.getLastLoadedUrl()));
		assertNull(page.getResult());
		RomServer.setDown("backup.emuroms.example", false);
		page.getList();
		Idle.until(() -> page.getResult() != null);
		assertEquals(QUESTS, ids(page.getResult()));
	}
}
