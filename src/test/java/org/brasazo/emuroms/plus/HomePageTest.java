/*
 * Tests HomePage's type grid, its settings link with the keep_awake switch, and its WiGame button.
 * startHome() turns auto_update off, builds the page, idles the looper and records the controller
 * so destroyPages can destroy every page a test started. WiGame's state outlives each test, so it
 * is destroyed first. Scores and achievements are driven through the "wigame_score" and
 * "wigame_lastscore" preferences.
 */
package org.brasazo.emuroms.plus;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wiyun.game.WiGame;

import java.util.ArrayList;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {
	private final SharedPreferences sp =
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private final List<ActivityController<?>> started = new ArrayList<>();

	@Before
	public void forgetOtherTestsWiGame() {
		// initWiGame skips init while WiGame reports itself inited, so state left by another test
		// is cleared first.
		WiGame.destroy(null);
	}

	@After
	public void destroyPages() {
		for (ActivityController<?> c : started) {
			c.destroy();
		}
		DbAdapter.close();
	}

	private HomePage startHome() {
		// Auto-update is turned off before each start, so the home page makes no update request.
		sp.edit().putBoolean("auto_update", false).commit();
		ActivityController<HomePage> c = Robolectric.buildActivity(HomePage.class).setup();
		started.add(c);
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	@Test
	public void gridShowsEachTypeAndOpensItsTabs() {
		HomePage home = startHome();
		GridView grid = (GridView) home.findViewById(R.id.type_grid);
		assertEquals(C.ROM_TYPE.length, grid.getAdapter().getCount());
		// Measuring and laying out gives the grid a size, so its cells can be built and clicked.
		grid.measure(0, 0);
		grid.layout(0, 0, 480, 4000);
		android.view.View cell = grid.getAdapter().getView(3, null, grid);
		assertEquals("Game Boy Advance", ((TextView) cell.findViewById(R.id.type_title)).getText().toString());
		assertEquals(R.drawable.gba, shadowOf(((ImageView) cell.findViewById(R.id.type_icon)).getDrawable()).getCreatedFromResId());
		// A tap on cell 3 opens ListTabPage with type 3.
		grid.performItemClick(cell, 3, 3);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(ListTabPage.class.getName(), next.getComponent().getClassName());
		assertEquals(3, next.getIntExtra("type", -1));
	}

	@Test
	public void settingsOpenPreferencesAndKeepAwakeOffLetsScreenSleep() {
		HomePage home = startHome();
		// keep_awake defaults to on, so the title keeps the screen awake.
		assertTrue(home.findViewById(R.id.top_title).getKeepScreenOn());
		home.findViewById(R.id.setting_button).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(PreferencePage.class.getName(), next.getComponent().getClassName());
		ActivityController<PreferencePage> c = Robolectric.buildActivity(PreferencePage.class, next).setup();
		started.add(c);
		PreferencePage prefs = c.get();
		ListView list = prefs.getListView();
		String[] keys = {"auto_update", "gae", "keep_awake"};
		// Exactly three preferences, in the order auto_update, gae, keep_awake.
		assertEquals(keys.length, list.getAdapter().getCount());
		for (int i = 0; i < keys.length; i++) {
			assertEquals(keys[i], prefs.getPreferenceScreen().getPreference(i).getKey());
		}
		assertTrue(((CheckBoxPreference) prefs.findPreference("keep_awake")).isChecked());
		// Tapping the keep_awake row unchecks it, and a newly started home page lets the screen
		// sleep.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		assertFalse(sp.getBoolean("keep_awake", true));
		assertFalse(startHome().findViewById(R.id.top_title).getKeepScreenOn());
	}

	@Test
	public void wigameSubmitsOnlyAHigherScoreUnlocksReachedAchievementsAndOpensUi() {
		// Score 600 against a last submitted score of 0, so the press submits.
		sp.edit().putInt("wigame_score", 600).putInt("wigame_lastscore", 0).commit();
		HomePage home = startHome();
		home.findViewById(R.id.wigame_btn).performClick();
		// At 600 the 100 and 500 achievements unlock and the 1000 one stays locked.
		assertTrue(WiGame.isAchievementUnlocked("YOUR_ACHIEVEMENT_ID_100"));
		assertTrue(WiGame.isAchievementUnlocked("YOUR_ACHIEVEMENT_ID_500"));
		assertFalse(WiGame.isAchievementUnlocked("YOUR_ACHIEVEMENT_ID_1000"));
		// The submitted score becomes the new last score.
		assertEquals(600, sp.getInt("wigame_lastscore", 0));
		AlertDialog ui = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ui.isShowing());
		assertTrue(shadowOf(ui).getMessage().toString().contains("YOUR_LEADERBOARD_ID=600"));
		ui.dismiss();

		// 550 is below the last score of 600, so nothing is submitted: the board still shows 600
		// and wigame_lastscore stays 600.
		sp.edit().putInt("wigame_score", 550).commit();
		home.findViewById(R.id.wigame_btn).performClick();
		ui = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ui.isShowing());
		assertTrue(shadowOf(ui).getMessage().toString().contains("YOUR_LEADERBOARD_ID=600"));
		assertEquals(600, sp.getInt("wigame_lastscore", 0));
	}
}
