/*
 * Holds the per-type tables, the emulator tables and the server addresses, plus small helpers over
 * them. A type id is a position in ROM_TYPE, as returned by getTypeId. It picks the same row in
 * TYPE_STRINGS, TYPE_ICON_IDS, PROMOTE_EMULATORS, PROMOTE_EMULATOR, MIME_TYPE and ROM_PATH, each
 * of which has 17 entries. The PROMOTE_ entries index the three EMULATOR_ arrays, which have 11
 * entries each. The server is chosen from the "gae" preference on every call, so a changed setting
 * applies to the next URL built.
 */
package org.brasazo.emuroms.plus;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.wiyun.game.WiGame;

/**
 * The app's constants (ROM types, languages, emulators, servers) and small shared helpers.
 */
public final class C {

	/** Short type names: the server's type, the folder setting's key prefix and a link's type. */
	public static final String[] ROM_TYPE = {
		"fc", "sfc", "gbc", "gba", "nds", "n64", "genesis", "sms", "gg",
		"mame", "cps", "kawaks", "neogeo", "atari2600", "psx", "dos", "flash",
	};

	/**
	 * Display names in ROM_TYPE order; index 3 gives "Game Boy Advance" for "gba".
	 */
	public static final String[] TYPE_STRINGS = {
		"FC / NES", "SFC / SNES", "Game Boy Color", "Game Boy Advance", "Nintendo DS",
		"Nintendo 64", "Sega Genesis", "Sega Master System", "Sega Game Gear",
		"MAME", "CPS", "Kawaks", "Neo Geo", "Atari 2600", "PlayStation", "DOS", "Flash",
	};

	/**
	 * One drawable per type, in ROM_TYPE order, read by setTypeIconEffect.
	 */
	public static final int[] TYPE_ICON_IDS = {
		R.drawable.fc, R.drawable.sfc, R.drawable.gbc, R.drawable.gba, R.drawable.nds,
		R.drawable.n64, R.drawable.sega_genesis, R.drawable.sega_master_system,
		R.drawable.sega_game_gear, R.drawable.mame, R.drawable.cps, R.drawable.kawaks,
		R.drawable.neogeo, R.drawable.atari2600, R.drawable.psx, R.drawable.dos, R.drawable.flash,
	};

	/** Index 0 lists every language; the others name the ROMs' language. */
	public static final String[] LANGUAGES = {
		"All", "English", "Japanese", "Chinese", "French", "German", "Spanish", "Italian",
	};

	/**
	 * The three EMULATOR_ arrays run in parallel, so one emulator index gives its name, package
	 * and activity class together.
	 */
	public static final String[] EMULATOR_NAMES = {
		"nesoid", "snesoid", "gbcoid", "gameboid", "nds4droid", "mupen64plus",
		"gensoid", "mame4droid", "atari2600_emu", "psx4droid", "dosbox",
	};

	public static final String[] EMULATOR_PACKAGE_NAMES = {
		"com.androidemu.nes", "com.androidemu.snes", "com.androidemu.gbc", "com.androidemu.gba",
		"com.opengles.nds4droid", "paulscode.android.mupen64plus", "com.androidemu.gens",
		"com.seleuco.mame4droid", "com.atari2600.emu", "com.psx4droid", "com.dosbox.emu",
	};

	/**
	 * A play intent names both the package and this class; index 3 gives the gba activity that
	 * DetailPageTest expects.
	 */
	public static final String[] EMULATOR_CLASS_NAMES = {
		"com.androidemu.nes.EmulatorActivity", "com.androidemu.snes.EmulatorActivity",
		"com.androidemu.gbc.EmulatorActivity", "com.androidemu.gba.EmulatorActivity",
		"com.opengles.nds4droid.EmulatorActivity", "paulscode.android.mupen64plus.MainActivity",
		"com.androidemu.gens.EmulatorActivity", "com.seleuco.mame4droid.MAME4droid",
		"com.atari2600.emu.EmulatorActivity", "com.psx4droid.EmulatorActivity",
		"com.dosbox.emu.DosBoxActivity",
	};

	/** Per type, the emulators (indexes into the EMULATOR_ arrays) that play its ROMs. */
	public static final int[][] PROMOTE_EMULATORS = {
		{0}, {1}, {2}, {3}, {4}, {5}, {6}, {6}, {6}, {7}, {7}, {7}, {7}, {8}, {9}, {10}, {},
	};

	/** Per type, the emulator offered for install, or -1 for none. */
	public static final int[] PROMOTE_EMULATOR = {
		0, 1, 2, 3, 4, 5, 6, 6, 6, 7, 7, 7, 7, 8, 9, 10, -1,
	};

	/**
	 * Sent as the intent type when playing a ROM; MAME, CPS, Kawaks, Neo Geo and DOS all share
	 * "application/zip".
	 */
	public static final String[] MIME_TYPE = {
		"application/x-nes-rom", "application/x-snes-rom", "application/x-gbc-rom",
		"application/x-gba-rom", "application/x-nds-rom", "application/x-n64-rom",
		"application/x-genesis-rom", "application/x-sms-rom", "application/x-gg-rom",
		"application/zip", "application/zip", "application/zip", "application/zip",
		"application/x-atari-2600-rom", "application/x-psx-rom", "application/zip",
		"application/x-shockwave-flash",
	};

	/** Per type, the default download folder; each ends with "/". */
	public static final String[] ROM_PATH = new String[ROM_TYPE.length];
	static {
		// Read once, when the class loads, so every ROM_PATH keeps the storage path found at that
		// moment; "gba" gives root + "gba/".
		String root = Environment.getExternalStorageDirectory().getPath() + "/roms/";
		for (int i = 0; i < ROM_TYPE.length; ++i) {
			ROM_PATH[i] = root + ROM_TYPE[i] + "/";
		}
	}

	/**
	 * The main and gae servers are switched by server(); the backup server is used only by
	 * getHproseServerBackupUrl and ignores the preference.
	 */
	private static final String SERVER = "http://api.emuroms.example/";
	private static final String GAE_SERVER = "http://emuroms-plus.gae.example/";
	private static final String BACKUP_SERVER = "http://backup.emuroms.example/";

	/**
	 * Only static members, so no instances.
	 */
	private C() {}

	/** The type's index in ROM_TYPE, or -1 for an unknown name. */
	public static int getTypeId(String type) {
		// Linear, case-sensitive exact match, so "gba" returns 3; "GBA" or null matches nothing
		// and gives -1.
		for (int i = 0; i < ROM_TYPE.length; ++i) {
			if (ROM_TYPE[i].equals(type)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The preference defaults to false, so SERVER is used until "gae" is checked.
	 */
	private static String server(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("gae", false) ? GAE_SERVER : SERVER;
	}

	public static String getHproseServerUrl(Context context) {
		return server(context) + "hprose";
	}

	/**
	 * Always the backup host, whatever "gae" holds.
	 */
	public static String getHproseServerBackupUrl() {
		return BACKUP_SERVER + "hprose";
	}

	/**
	 * Uses the same server as the hprose calls, so the BIOS archive follows the "gae" switch.
	 */
	public static String getGbaBiosUrl(Context context) {
		return server(context) + "gba_bios.zip";
	}

	public static void initWiGame(Activity activity) {
		// The guard lets each page call this in onCreate without initialising twice.
		if (!WiGame.isInited()) {
			WiGame.init(activity, "YOUR_APP_KEY", "YOUR_SECRET_KEY");
		}
	}

	/**
	 * No guard, so it runs even when init never ran.
	 */
	public static void destroyWiGame(Activity activity) {
		WiGame.destroy(activity);
	}

	public static void setTypeIconEffect(ImageView view, int typeid) {
		// typeid must lie in 0..16; the -1 that getTypeId returns for an unknown name would throw
		// ArrayIndexOutOfBoundsException here.
		view.setImageResource(TYPE_ICON_IDS[typeid]);
	}
}
