/*
 * Tests DownloadedPage, which lists the playable files in a type's download folder and plays,
 * installs for or deletes them. folder() empties either the default ROM_PATH or a folder under the
 * app's files directory that it stores as "<type>_path". file() creates files there, and install()
 * registers the type's emulator with Robolectric's package manager. open() waits for the list
 * adapter, names() reads the rows above the footer, and tap() clicks a row and returns the intent
 * it started.
 */
package org.brasazo.emuroms.plus;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadedPageTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private DownloadedPage page;

	@Before
	public void setUp() {
		// Activity checks make a start with no matching activity fail, so tests that skip
		// install() reach the install prompt.
		shadowOf(app).checkActivities(true);
	}

	/** An empty folder set as the type's `<type>_path`, or the default one when set is false. */
	private String folder(int type, boolean set) throws IOException {
		// For type 3 with set true this gives the files directory plus "/gba/"; otherwise it is
		// C.ROM_PATH[3].
		String path = set ? app.getFilesDir() + "/" + C.ROM_TYPE[type] + "/" : C.ROM_PATH[type];
		if (new File(path).exists()) {
			// Children sort after their parent in natural order, so reverse order deletes files
			// before their folders.
			Files.walk(new File(path).toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		if (set) {
			// commit() writes synchronously, so the page sees the folder when it starts.
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString(C.ROM_TYPE[type] + "_path", path).commit();
		}
		return path;
	}

	private static File file(String folder, String name) throws IOException {
		File f = new File(folder, name);
		// Makes parent folders, so a name such as "dir.zip/x" creates a folder called dir.zip
		// holding x.
		f.getParentFile().mkdirs();
		f.createNewFile();
		return f;
	}

	/** Installs the type's emulator: its activity, taking the type's files to VIEW. */
	private void install(int type) throws Exception {
		// The type's first emulator; type 3 gives index 3, the gba package and activity.
		int e = C.PROMOTE_EMULATORS[type][0];
		ComponentName emulator = new ComponentName(C.EMULATOR_PACKAGE_NAMES[e], C.EMULATOR_CLASS_NAMES[e]);
		// Matches what a play intent carries: VIEW, the type's MIME type, the default category and
		// a file URI.
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, C.MIME_TYPE[type]);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("file");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(emulator);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(emulator, filter);
	}

	private ListView open(int type) {
		page = Robolectric.buildActivity(DownloadedPage.class,
				new Intent(app, DownloadedPage.class).putExtra("type", type)).setup().get();
		ListView list = (ListView) page.findViewById(R.id.downloaded_list);
		Idle.until(() -> list.getAdapter() != null);
		return list;
	}

	/** The rows' names (the last row is the no-more footer). */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		// The last adapter row is the footer, so it is left out.
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
			names.add((String) ((Map<?, ?>) list.getItemAtPosition(i)).get("name"));
		}
		return names;
	}

	private Intent tap(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return shadowOf(page).getNextStartedActivity();
	}

	@Test
	public void listsTheTypesZipsAndATapPlaysOneInItsEmulator() throws Exception {
		String folder = folder(3, false);
		// Expected rows are C, a, b: only plain files ending in .zip, case-insensitively, with the
		// extension dropped and uppercase first; gba_bios.zip, readme.txt and the dir.zip folder
		// are left out.
		for (String name : new String[] {"b.zip", "a.zip", "C.ZIP", "gba_bios.zip", "readme.txt", "dir.zip/x"}) {
			file(folder, name);
		}
		install(3);
		ListView list = open(3);
		assertEquals(Arrays.asList("C", "a", "b"), names(list));
		// Row 1 is "a", so the intent must carry a.zip's URI.
		Intent play = tap(list, 1);
		assertEquals(new ComponentName("com.androidemu.gba", "com.androidemu.gba.EmulatorActivity"), play.getComponent());
		assertEquals(Uri.fromFile(new File(folder, "a.zip")), play.getData());
		assertEquals(C.MIME_TYPE[3], play.getType());
	}

	@Test
	public void psxListsEbootFoldersFirstThenDiscImages() throws Exception {
		String folder = folder(14, true);
		// Expected rows put zdir first, a folder holding EBOOT.PBP, then disc, game, x, y, z; the
		// empty folder, SCPH1001.bin, z.Z.table and other.zip are left out.
		for (String name : new String[] {"zdir/EBOOT.PBP", "empty/x.bin", "game.bin", "SCPH1001.bin",
				"disc.ISO", "x.img", "y.znx", "z.Z", "z.Z.table", "other.zip"}) {
			file(folder, name);
		}
		install(14);
		ListView list = open(14);
		assertEquals(Arrays.asList("zdir", "disc", "game", "x", "y", "z"), names(list));
		// Tapping the folder row plays the EBOOT.PBP inside it.
		Intent play = tap(list, 0);
		assertEquals(Uri.fromFile(new File(folder, "zdir/EBOOT.PBP")), play.getData());
		assertEquals(C.MIME_TYPE[14], play.getType());
	}

	@Test
	public void withNoEmulatorATapOffersToInstallOne() throws Exception {
		file(folder(3, true), "a.zip");
		ListView list = open(3);
		// No emulator is installed, so nothing starts and an install dialog appears instead.
		assertNull(tap(list, 0));
		assertEquals(app.getString(R.string.install_emulator), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Checks go off so the download intent started by OK is recorded.
		shadowOf(app).checkActivities(false);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The APK link is built from the package name of PROMOTE_EMULATOR[3].
		assertEquals("https://downloads.example/android/emulators/" + C.EMULATOR_PACKAGE_NAMES[C.PROMOTE_EMULATOR[3]] + ".apk",
				shadowOf(page).getNextStartedActivity().getDataString());
	}

	@Test
	public void longPressOnlyOpensTheMenuAndDeleteRemovesFilesAndRow() throws Exception {
		String folder = folder(3, true);
		File a = file(folder, "a.zip");
		File part = file(folder, "a.zip.downloading");
		File b = file(folder, "b.zip");
		install(3);
		ListView list = open(3);
		// A long press returns true and starts nothing; it only shows the two-item menu.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0));
		assertNull(shadowOf(page).getNextStartedActivity());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, shadowOf(menu).getItems().length);
		assertEquals(app.getString(R.string.delete), shadowOf(menu).getItems()[1].toString());
		shadowOf(menu).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Delete removes the zip and its ".downloading" part, leaves b.zip alone and drops the row
		// without reopening the page.
		assertFalse(a.exists() || part.exists());
		assertTrue(b.exists());
		assertEquals(Arrays.asList("b"), names(list));
	}
}
