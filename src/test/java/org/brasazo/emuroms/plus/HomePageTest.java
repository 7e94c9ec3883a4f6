package org.brasazo.emuroms.plus;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

	private HomePage startHome() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putBoolean("auto_update", false).commit();
		HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	@Test
	public void gridShowsEachTypeAndOpensItsTabs() {
		HomePage home = startHome();
		GridView grid = (GridView) home.findViewById(R.id.type_grid);
		assertEquals(C.ROM_TYPE.length, grid.getAdapter().getCount());
		grid.measure(0, 0);
		grid.layout(0, 0, 480, 4000);
		android.view.View cell = grid.getAdapter().getView(3, null, grid);
		assertEquals("Game Boy Advance", ((TextView) cell.findViewById(R.id.type_title)).getText().toString());
		assertEquals(R.drawable.gba, shadowOf(((ImageView) cell.findViewById(R.id.type_icon)).getDrawable()).getCreatedFromResId());
		grid.performItemClick(cell, 3, 3);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(ListTabPage.class.getName(), next.getComponent().getClassName());
		assertEquals(3, next.getIntExtra("type", -1));
	}
}
