package org.brasazo.emuroms.plus;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the main looper until work from the pages' threads (hprose, downloads, the database) lands. */
final class Idle {
	private Idle() {}

	static void until(BooleanSupplier done) {
		// Idles the looper before each check so results posted from background threads land. It
		// sleeps 20 ms between tries and fails after 10 s.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
