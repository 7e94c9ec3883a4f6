/*
 * Robolectric tests that drive DetailPage against RomServer. RomServer can slow responses, cut a
 * transfer midway or take single hosts down. Each test fetches a ROM record with the hprose "get"
 * call and opens the page through ListPage, as a list item would. It waits with Idle.until for
 * views set by background work, then clicks buttons and checks visibility, files on disk, started
 * intents and toasts. tearDown clears every server fault and deletes the fc, gba and psx download
 * folders, so no test sees another's files.
 */
package org.brasazo.emuroms.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import emuroms.server.RomServer;

import hprose.client.HproseHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailPageTest {
	/**
	 * The hosts that tests mark down; tearDown brings each back up.
	 */
	private static final String[] HOSTS = {"api.emuroms.example", "backup.emuroms.example", "files.emuroms.example"};
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		RomServer.start();
	}

	@After
	public void tearDown() throws Exception {
		// Closes the database handle the favourites test opened.
		DbAdapter.close();
		// Latency, cut and down hosts persist in RomServer, so they are reset after every test.
		RomServer.setLatency(0);
		RomServer.setCut(false);
		for (String host : HOSTS) {
			RomServer.setDown(host, false);
		}
		// Types 0, 3 and 14 (fc, gba, psx) are the only ones these tests download into.
		for (int type : new int[] {0, 3, 14}) {
			File dir = new File(C.ROM_PATH[type]);
			if (dir.exists()) {
				// Reverse path order puts children before their parents, so each folder is already
				// empty when it is deleted.
				Files.walk(dir.toPath()).sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
			}
		}
	}

	private HashMap<?, ?> get(String id) throws Exception {
		// Returns the server's record as a map; the tests read title, title_pic, lang, filesize,
		// filename, filemd5, dl_path and content_pics from it.
		return new HproseHttpClient(C.getHproseServerUrl(ctx)).invoke("get", new Object[] {id}, HashMap.class);
	}

	private static byte[] fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	private static String md5(byte[] data) throws Exception {
		// Lowercase hex MD5, the form compared with the record's filemd5.
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
	}

	/** Opens the detail page the way the list's item link does (ListPage.openDetailPage). */
	private ActivityController<DetailPage> open(int type, String id, HashMap<?, ?> rom) {
		// Uses the intent ListPage actually starts, so the detail page gets exactly the extras a
		// real list tap sends.
		ListPage list = Robolectric.buildActivity(ListPage.class, new Intent().putExtra("type", type)).setup().get();
		list.openDetailPage(id, (String) rom.get("title"), (String) rom.get("title_pic"), (String) rom.get("lang"), (String) rom.get("filesize"));
		return Robolectric.buildActivity(DetailPage.class, shadowOf(list).getNextStartedActivity()).setup();
	}

	private static View view(Activity page, int id) {
		return page.findViewById(id);
	}

	private static void waitFor(Activity page, int id, int visibility) {
		Idle.until(() -> view(page, id).getVisibility() == visibility);
	}

	private static void waitShown(Activity page, int id) {
		waitFor(page, id, View.VISIBLE);
	}

	private static void click(Activity page, int id) {
		view(page, id).performClick();
		// Runs the work the click posted to the main thread, so its effects can be asserted right
		// away.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsRomDownloadsPlaysSetsBiosAndDeletes() throws Exception {
		HashMap<?, ?> rom = get("gba01");
		DetailPage page = open(3, "gba01", rom).get();
		waitShown(page, R.id.button_bar);
		// The page renders the record into HTML; every content picture URL must appear in it.
		String html = shadowOf((WebView) view(page, R.id.detail)).getLastLoadDataWithBaseURL().data;
		for (Object pic : (List<?>) rom.get("content_pics")) {
			assertTrue(html, html.contains(pic.toString()));
		}

		click(page, R.id.download_btn);
		// The progress view shows at once, before the download completes.
		assertEquals(View.VISIBLE, view(page, R.id.progress).getVisibility());
		waitShown(page, R.id.existed_file);
		File file = new File(C.ROM_PATH[3] + rom.get("filename"));
		// filesize is held as a string, so the file length is compared as text.
		assertEquals(rom.get("filesize"), String.valueOf(file.length()));
		assertEquals(rom.get("filemd5"), md5(Files.readAllBytes(file.toPath())));

		// with no emulator installed, OK on the prompt opens its package over https
		shadowOf((Application) ctx).checkActivities(true);
		click(page, R.id.play_btn);
		shadowOf((Application) ctx).checkActivities(false);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(shadowOf(page).getNextStartedActivity().getDataString().startsWith("https://"));
		// With checks off the emulator intent is recorded as sent; type 3 maps to emulator 3, the
		// gba activity, with the file URI and the gba MIME type.
		click(page, R.id.play_btn);
		Intent play = shadowOf(page).getNextStartedActivity();
		assertEquals("com.androidemu.gba.EmulatorActivity", play.getComponent().getClassName());
		assertEquals(Uri.fromFile(file), play.getData());
		assertEquals(C.MIME_TYPE[3], play.getType());

		click(page, R.id.setting_gba_bios);
		// The BIOS archive downloads in the background, so the test waits for the SPECIFY_BIOS
		// intent before checking the saved zip.
		Idle.until(() -> shadowOf(page).peekNextStartedActivity() != null);
		Intent bios = shadowOf(page).getNextStartedActivity();
		File zip = new File(C.ROM_PATH[3] + "gba_bios.zip");
		assertEquals("com.androidemu.gba.action.SPECIFY_BIOS", bios.getAction());
		assertEquals(Uri.fromFile(zip), bios.getData());
		assertEquals(md5(fetch(C.getGbaBiosUrl(ctx))), md5(Files.readAllBytes(zip.toPath())));

		click(page, R.id.delete_btn);
		// Delete asks first; OK removes the file and brings back the Download button.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(file.exists());
		assertEquals(View.VISIBLE, view(page, R.id.download_btn).getVisibility());
	}

	@Test
	public void favouriteShowsInFavoritesAndRemovingDeletesIt() throws Exception {
		HashMap<?, ?> rom = get("fc01");
		DetailPage page = open(0, "fc01", rom).get();
		waitShown(page, R.id.button_bar);
		click(page, R.id.non_favorite_button);
		waitFor(page, R.id.non_favorite_button, View.GONE);
		assertEquals(View.VISIBLE, view(page, R.id.favorite_button).getVisibility());

		FavoritesPage favorites = Robolectric.buildActivity(FavoritesPage.class, new Intent().putExtra("type", 0)).setup().get();
		ListView list = (ListView) view(favorites, R.id.favorites_list);
		Idle.until(() -> list.getAdapter() != null);
		// Two rows are the header row at position 0 and the one favourite at position 1.
		assertEquals(2, list.getAdapter().getCount());
		Cursor row = (Cursor) list.getAdapter().getItem(1);
		assertEquals(rom.get("title"), row.getString(row.getColumnIndex("title")));
		list.performItemClick(null, 1, 1);
		DetailPage again = Robolectric.buildActivity(DetailPage.class, shadowOf(favorites).getNextStartedActivity()).setup().get();
		waitFor(again, R.id.non_favorite_button, View.GONE);
		waitShown(again, R.id.button_bar);
		click(again, R.id.favorite_button);
		waitFor(again, R.id.favorite_button, View.GONE);
		assertEquals(View.VISIBLE, view(again, R.id.non_favorite_button).getVisibility());
		// Removing the favourite also deletes its database row.
		assertFalse(DbAdapter.open(ctx).contains("fc01"));
	}

	@Test
	public void cancelLeavesPartFailureKeepsItAndResumeFinishesByRange() throws Exception {
		HashMap<?, ?> rom = get("fc02");
		// A 1500 ms latency keeps the download at 0%, so Cancel arrives before any bytes.
		RomServer.setLatency(1500);
		DetailPage page = open(0, "fc02", rom).get();
		waitShown(page, R.id.button_bar);
		click(page, R.id.download_btn);
		TextView percent = (TextView) view(page, R.id.percent);
		Idle.until(() -> percent.getText().length() > 0);
		assertEquals("0%", percent.getText().toString());
		click(page, R.id.cancel_btn);
		waitShown(page, R.id.action_bar);
		assertEquals(View.GONE, view(page, R.id.play_btn).getVisibility());
		File file = new File(C.ROM_PATH[0] + rom.get("filename"));
		// Cancel keeps the ".downloading" part file and creates no final file, so Resume replaces
		// Play.
		File part = new File(file.getPath() + ".downloading");
		assertTrue(part.exists());
		assertFalse(file.exists());

		RomServer.setLatency(0);
		// With the file host down, Resume fails with a toast and leaves the Resume button for
		// another try.
		RomServer.setDown("files.emuroms.example", true);
		click(page, R.id.resume_btn);
		Idle.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(ctx.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, view(page, R.id.resume_btn).getVisibility());
		RomServer.setDown("files.emuroms.example", false);

		// Writes the first half of the real bytes into the part file (a 1000-byte ROM gives 500),
		// so the final MD5 matches only if Resume asks for the rest from that offset.
		byte[] data = fetch((String) rom.get("dl_path"));
		try (FileOutputStream out = new FileOutputStream(part)) {
			out.write(data, 0, data.length / 2);
		}
		// a page opened on a part file offers Resume
		DetailPage again = open(0, "fc02", rom).get();
		waitShown(again, R.id.action_bar);
		assertEquals(View.GONE, view(again, R.id.download_btn).getVisibility());
		click(again, R.id.resume_btn);
		waitShown(again, R.id.existed_file);
		assertFalse(part.exists());
		assertEquals(rom.get("filemd5"), md5(Files.readAllBytes(file.toPath())));
	}

	@Test
	public void downloadCutMidwayFailsAndItsProgressStops() throws Exception {
		HashMap<?, ?> rom = get("fc01");
		DetailPage page = open(0, "fc01", rom).get();
		waitShown(page, R.id.button_bar);
		// The server now drops the connection partway through the file body.
		RomServer.setCut(true);
		File part = new File(C.ROM_PATH[0] + rom.get("filename") + ".downloading");
		// Clicked without idling the looper, so the main thread does not run while the background
		// download proceeds.
		view(page, R.id.download_btn).performClick();
		// the looper stays still until the cut download has closed its part file
		long half = Long.parseLong((String) rom.get("filesize")) / 2;
		// Polls for up to 10 s until the part file reaches half the ROM size.
		for (long end = System.currentTimeMillis() + 10000; part.length() < half && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
		}
		Idle.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(ctx.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
		TextView speed = (TextView) view(page, R.id.speed);
		// Blanks the speed text, then advances the clock 3 s; it stays blank only if the speed
		// updates stopped when the download failed.
		speed.setText("");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("", speed.getText().toString());
	}

	@Test
	public void folderDialogMakesFolderAndOkMovesTheDownloadFolder() throws Exception {
		// Type 14 (psx), whose folder tearDown has emptied, so the folder list starts with no
		// entries.
		ActivityController<DetailPage> controller = open(14, "psx01", get("psx01"));
		DetailPage page = controller.get();
		waitShown(page, R.id.button_bar);
		click(page, R.id.path_btn);
		AlertDialog folders = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = (ListView) folders.findViewById(R.id.list);
		TextView dir = (TextView) folders.findViewById(R.id.directory);
		assertEquals(new File(C.ROM_PATH[14]).getPath(), dir.getText().toString());
		assertEquals(0, list.getAdapter().getCount());

		folders.findViewById(R.id.folder_add).performClick();
		AlertDialog newFolder = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) newFolder.findViewById(R.id.foldername);
		// The "/" is not kept by the name field, so the folder is created as "mine".
		name.append("mi");
		name.append("/");
		name.append("ne");
		assertEquals("mine", name.getText().toString());
		click(newFolder, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, list.getAdapter().getCount());
		// a folder that can no longer be listed shows as empty
		File mine = new File(C.ROM_PATH[14], "mine");
		mine.delete();
		list.performItemClick(null, 0, 0);
		assertEquals(0, list.getCount());
		mine.mkdir();
		// Up returns to the download folder, and the tap enters "mine" again now that it exists.
		folders.findViewById(R.id.folder_up).performClick();
		list.performItemClick(null, 0, 0);
		String chosen = C.ROM_PATH[14] + "mine/";
		assertTrue(new File(chosen).isDirectory());
		click(folders, DialogInterface.BUTTON_POSITIVE);
		assertEquals(ctx.getString(R.string.download_to) + " " + chosen, ((TextView) view(page, R.id.path)).getText().toString());
		// The "psx_path" value is checked only after the page is paused, stopped and destroyed.
		controller.pause().stop().destroy();
		assertEquals(chosen, PreferenceManager.getDefaultSharedPreferences(ctx).getString("psx_path", null));
	}

	@Test
	public void backupServerAnswersAndRetryAfterNoConnection() throws Exception {
		HashMap<?, ?> rom = get("fc01");
		// With the main host down, the backup server still answers and the button bar appears.
		RomServer.setDown("api.emuroms.example", true);
		waitShown(open(0, "fc01", rom).get(), R.id.button_bar);

		// With both hosts down the page shows no_connection instead of the button bar; Retry after
		// both recover loads it.
		RomServer.setDown("backup.emuroms.example", true);
		DetailPage page = open(0, "fc01", rom).get();
		waitShown(page, R.id.no_connection);
		assertEquals(View.GONE, view(page, R.id.button_bar).getVisibility());
		RomServer.setDown("api.emuroms.example", false);
		RomServer.setDown("backup.emuroms.example", false);
		click(page, R.id.retry_button);
		waitShown(page, R.id.button_bar);
		assertEquals(View.GONE, view(page, R.id.no_connection).getVisibility());
	}
}
