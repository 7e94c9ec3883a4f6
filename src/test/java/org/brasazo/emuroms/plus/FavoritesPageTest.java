/*
 * Tests FavoritesPage, which lists one type's favourites from the database with a header row at
 * position 0. store() writes rows through DbAdapter with the columns DetailPage saves. open()
 * builds the page for a type and waits for its adapter, and row() asks the adapter for a real row
 * view. tearDown closes the database after each test.
 */
package org.brasazo.emuroms.plus;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavoritesPageTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// Closes the database handle store() and the page opened.
		DbAdapter.close();
	}

	/** Stores a favourite as DetailPage does. */
	private void store(String id, int type, String title, String filesize) {
		// Every column DetailPage writes is filled, some with empty strings.
		ContentValues cv = new ContentValues();
		cv.put("type", type);
		cv.put("title", title);
		cv.put("title_pic", "http://files.emuroms.example/pics/" + id + "/title.png");
		cv.put("filename", title + ".zip");
		cv.put("filesize", filesize);
		cv.put("lang", "English");
		cv.put("ref", "");
		cv.put("filemd5", "");
		cv.put("dl_path", C.ROM_PATH[type]);
		cv.put("content_pics", "");
		DbAdapter.open(app).replace(id, cv);
	}

	private FavoritesPage page;

	private ListView open(int type) {
		page = Robolectric.buildActivity(FavoritesPage.class,
				new Intent(app, FavoritesPage.class).putExtra("type", type)).setup().get();
		ListView list = (ListView) page.findViewById(R.id.favorites_list);
		Idle.until(() -> list.getAdapter() != null);
		return list;
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void showsTheTypesFavoritesAndATapOpensTheDetailPage() {
		store("g2", 3, "Zelda", "4194304");
		store("g1", 3, "Metroid", "8388608");
		store("n1", 4, "Mario", "1024");
		ListView list = open(3);
		// Three rows: the header plus the two gba favourites; the nds one has type 4 and is left
		// out.
		assertEquals(3, list.getCount());
		// The header is hidden while the list has favourites.
		assertEquals(View.GONE, row(list, 0).getVisibility());
		// Metroid comes before Zelda although stored after it, so rows follow title order, not
		// insertion order.
		assertEquals("Metroid", ((TextView) row(list, 1).findViewById(R.id.title)).getText().toString());
		assertEquals("Zelda", ((TextView) row(list, 2).findViewById(R.id.title)).getText().toString());
		// The tapped row's stored fields become the DetailPage extras checked below.
		list.performItemClick(row(list, 2), 2, list.getItemIdAtPosition(2));
		Intent detail = shadowOf(page).getNextStartedActivity();
		assertEquals(DetailPage.class.getName(), detail.getComponent().getClassName());
		assertEquals("g2", detail.getStringExtra("id"));
		assertEquals(3, detail.getIntExtra("type", -1));
		assertEquals("Zelda", detail.getStringExtra("title"));
		assertEquals("http://files.emuroms.example/pics/g2/title.png", detail.getStringExtra("title_pic"));
		assertEquals("English", detail.getStringExtra("lang"));
		assertEquals("4194304", detail.getStringExtra("filesize"));
	}

	@Test
	public void emptyListShowsTheNoMoreHeader() {
		// Type 5 has no favourites, so the only row is the header, shown with its no-more message.
		ListView list = open(5);
		assertEquals(1, list.getCount());
		assertEquals(View.VISIBLE, row(list, 0).getVisibility());
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.no_more_msg).getVisibility());
	}
}
