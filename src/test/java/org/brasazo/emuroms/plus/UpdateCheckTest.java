/*
 * Checks the update prompt HomePage shows after calling the server's getVersion. When the check
 * finds a newer version, a dialog appears whose positive button opens the download link and whose
 * neutral button turns auto_update off. With auto_update off no call is made. An installed version
 * code of 2 gets no prompt, while 1 does. Call counts are compared against a baseline, since they
 * add up across the JVM.
 */
package org.brasazo.emuroms.plus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import emuroms.server.RomServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		RomServer.start();
	}

	@After
	public void tearDown() {
		DbAdapter.close();
	}

	private void autoUpdate(boolean on) {
		// commit writes synchronously, so the next activity sees the value at once.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("auto_update", on).commit();
	}

	/** Starts Home with auto_update at its default and waits for the update prompt. */
	private AlertDialog prompt(HomePage[] home) {
		// Counting the shown dialogs before the start lets the wait below notice only a new one.
		int shown = ShadowDialog.getShownDialogs().size();
		// The array hands the started activity back to the caller, which needs it to read the
		// intent the activity starts.
		home[0] = Robolectric.buildActivity(HomePage.class).setup().get();
		Idle.until(() -> ShadowDialog.getShownDialogs().size() > shown);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper runs what the click posted before the test checks its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newerVersionPromptsOkOpensLinkNeverTurnsCheckOff() {
		int before = RomServer.calls("getVersion");
		HomePage[] home = new HomePage[1];
		AlertDialog dialog = prompt(home);
		assertEquals(before + 1, RomServer.calls("getVersion"));
		String message = shadowOf(dialog).getMessage().toString();
		// The message must name the app and version 2.0, and the message itself serves as the
		// assertion's failure text.
		assertTrue(message, message.contains("EmuRoms Plus") && message.contains("2.0"));
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent view = shadowOf(home[0]).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://www.download.example/android/EmuRomsPlus.apk", view.getDataString());

		click(prompt(home), DialogInterface.BUTTON_NEUTRAL);
		// Read with a default of true, so the assertion fails unless the neutral button actually
		// stored false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("auto_update", true));
	}

	@Test
	public void noCallWhenOffAndNoPromptForTheSameVersion() {
		int before = RomServer.calls("getVersion");
		autoUpdate(false);
		// With auto_update off this start makes no getVersion call, which the before + 2 count
		// below confirms.
		Robolectric.buildActivity(HomePage.class).setup();
		autoUpdate(true);
		// With installed version code 2 the check runs but shows no prompt.
		shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).versionCode = 2;
		Robolectric.buildActivity(HomePage.class).setup();
		Idle.until(() -> RomServer.calls("getVersion") > before);
		// a later check with the older version prompts; by then the two above had their turn
		shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).versionCode = 1;
		prompt(new HomePage[1]);
		assertEquals(before + 2, RomServer.calls("getVersion"));
		// Only the dialog from the version-1 start was shown; the version-2 start showed none.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}
}
