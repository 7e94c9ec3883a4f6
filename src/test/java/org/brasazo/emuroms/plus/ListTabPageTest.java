/*
 * Checks the tab activity that wraps the Online, Favorites and Downloaded pages. Each tab's intent
 * must name the right page class and carry the type, and the last chosen tab must come back on the
 * next start. View links must resolve to this activity, and an unknown type must show a toast and
 * finish it. Tabs are picked with setCurrentTab and their content is read back from the shadow tab
 * spec.
 */
package org.brasazo.emuroms.plus;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListTabPageTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		DbAdapter.close();
	}

	private static TabHost start(Intent intent) {
		return (TabHost) Robolectric.buildActivity(ListTabPage.class, intent).setup().get()
				.findViewById(R.id.tab_host);
	}

	/** Chooses tab i (as a tap on its indicator does) and answers its content's intent. */
	private static Intent choose(TabHost host, int i) {
		host.setCurrentTab(i);
		return shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent();
	}

	@Test
	public void threeTabsCarryTheTypeAndTheLastTabComesBack() {
		TabHost host = start(new Intent(app, ListTabPage.class).putExtra("type", 5));
		int[] titles = {R.string.online, R.string.favorites, R.string.downloaded};
		Class<?>[] pages = {ListPage.class, FavoritesPage.class, DownloadedPage.class};
		Intent tab = null;
		// The loop ends on tab 2, so the Downloaded tab is the last one chosen when the activity
		// starts again below.
		for (int i = 0; i < 3; i++) {
			tab = choose(host, i);
			assertEquals(app.getString(titles[i]), ((TextView) shadowOf(shadowOf(host).getCurrentTabSpec())
					.getIndicatorAsView().findViewById(R.id.title)).getText().toString());
			assertEquals(pages[i].getName(), tab.getComponent().getClassName());
			assertEquals(5, tab.getIntExtra("type", -1));
		}
		// The Downloaded page starts from the tab's own intent, and its title comes from
		// C.TYPE_STRINGS for the type. Its list gets an adapter only later, hence the wait.
		DownloadedPage downloaded = Robolectric.buildActivity(DownloadedPage.class, tab).setup().get();
		assertEquals(C.TYPE_STRINGS[5],
				((TextView) downloaded.findViewById(R.id.downloaded_top_title)).getText().toString());
		ListView list = (ListView) downloaded.findViewById(R.id.downloaded_list);
		Idle.until(() -> list.getAdapter() != null);
		// A fresh start with the same type opens on tab 2, the tab chosen last.
		assertEquals(2, start(new Intent(app, ListTabPage.class).putExtra("type", 5)).getCurrentTab());
	}

	@Test
	public void viewLinkOpensItsTypeAndUnknownTypeToastsAndCloses() {
		Intent gba = new Intent(Intent.ACTION_VIEW, Uri.parse("emuroms://list?type=gba"));
		// The manifest must route this view link to the tab activity.
		assertEquals(ListTabPage.class.getName(),
				app.getPackageManager().resolveActivity(gba, 0).activityInfo.name);
		// The gba type name becomes type 3 in the Favorites tab's intent.
		assertEquals(3, choose(start(gba), 1).getIntExtra("type", -1));
		ListTabPage nope = Robolectric.buildActivity(ListTabPage.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("emuroms://list?type=nope"))).setup().get();
		assertEquals(app.getString(R.string.not_support_the_type_rom), ShadowToast.getTextOfLatestToast());
		assertTrue(nope.isFinishing());
	}
}
