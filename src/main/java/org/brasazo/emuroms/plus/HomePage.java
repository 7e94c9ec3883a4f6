/*
 * Builds the start screen: a grid with one cell per ROM type, a settings button, and a footer
 * button for the WiGame leaderboard and achievements. Tapping a cell opens the listing screen for
 * that type, passing the cell position as the type. On creation it may ask a randomly chosen
 * update server for the newest version code. If that code is higher than the installed one, it
 * offers a download. onDestroy tears down WiGame, the database and the ad views.
 */
package org.brasazo.emuroms.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.wiyun.game.WiGame;

import hprose.client.HproseHttpClient;
import hprose.common.HproseCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class HomePage extends Activity {
	/**
	 * Built once per class load and shared by every instance. Item i holds i under type and its
	 * label under title, so grid position equals type index.
	 */
	private static final ArrayList<HashMap<String, ?>> data =
			new ArrayList<HashMap<String, ?>>(C.ROM_TYPE.length);
	static {
		for(int i=0, n=C.ROM_TYPE.length; i<n; ++i) {
			HashMap<String, Object> item = new HashMap<String, Object>(2);
			item.put("type", i);
			item.put("title", C.TYPE_STRINGS[i]);
			data.add(item);
		}
	}
	private SharedPreferences sp;
	private Typeface tf;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// checkNewVersion, initTopViews and the footer handler all read sp, so it must be assigned
		// before them.
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		checkNewVersion();
		initTopViews();
		initGrid();
		initFooterView();
    }
	@Override
	protected void onResume() {
		// WiGame setup runs on each resume, while the matching teardown happens only in onDestroy.
		C.initWiGame(this);
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		C.destroyWiGame(this);
		DbAdapter.close();
		AdManager.destroyAdViews();
		super.onDestroy();
	}
	private void initTopViews() {
		TextView top_title = (TextView) findViewById(R.id.top_title);
		
		top_title.setKeepScreenOn(sp.getBoolean("keep_awake", true));
		tf = Typeface.createFromAsset(getAssets(), "fonts/Storopia.ttf");
		top_title.setTypeface(tf);
		
		ImageButton setting_button = 
			(ImageButton) findViewById(R.id.setting_button);
		
		setting_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(HomePage.this, PreferencePage.class);
				startActivity(intent);
			}	
		});
	}
	private void initGrid() {
		SimpleAdapter adapter = new SimpleAdapter(this, data, 
				R.layout.type_grid_item, 
				new String[]{"type", "title"}, 
				new int[]{R.id.type_icon, R.id.type_title}){

					// SimpleAdapter passes an Integer column value here. The type index from data
					// therefore arrives as value and selects the icon effect, instead of being
					// used as a resource id.
					@Override
					public void setViewImage(ImageView v, int value) {
						C.setTypeIconEffect(v, value);
					}

					// tf is set in initTopViews, which onCreate calls before initGrid, so it is
					// ready before any cell is bound.
					@Override
					public void setViewText(TextView v, String text) {
						v.setTypeface(tf);
						super.setViewText(v, text);
					}
		};
		GridView type_grid = (GridView) findViewById(R.id.type_grid);
		type_grid.setAdapter(adapter);
		type_grid.setOnItemClickListener(itemClickListener);
	}
	
	private void initFooterView() {
		findViewById(R.id.wigame_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Taps do nothing until WiGame reports that it is initialised.
						if(WiGame.isInited()) {
							try {
								int score = sp.getInt("wigame_score", 0);
								int lastscore = sp.getInt("wigame_lastscore", 0);
								// Submits only when the stored score has grown since the last
								// submission. For example, score 600 with lastscore 50 submits 600
								// and unlocks the 100 and 500 achievements if they are still
								// locked, while 1000 and 2000 stay locked.
								if(score > lastscore) {
									WiGame.submitScore("YOUR_LEADERBOARD_ID", score, null, true);
									if(score>=100 && !WiGame
											.isAchievementUnlocked("YOUR_ACHIEVEMENT_ID_100")) {
										WiGame.unlockAchievement("YOUR_ACHIEVEMENT_ID_100");
									}
									if(score>=500 && !WiGame
											.isAchievementUnlocked("YOUR_ACHIEVEMENT_ID_500")) {
										WiGame.unlockAchievement("YOUR_ACHIEVEMENT_ID_500");
									}
									if(score>=1000 && !WiGame
											.isAchievementUnlocked("YOUR_ACHIEVEMENT_ID_1000")) {
										WiGame.unlockAchievement("YOUR_ACHIEVEMENT_ID_1000");
									}
									if(score>=2000 && !WiGame
											.isAchievementUnlocked("YOUR_ACHIEVEMENT_ID_2000")) {
										WiGame.unlockAchievement("YOUR_ACHIEVEMENT_ID_2000");
									}
									// Recording the submitted score makes a later tap with no new
									// score skip straight to the UI.
									sp.edit().putInt("wigame_lastscore", score).commit();
								}
								// The WiGame UI opens whether or not a score was sent, and any
								// exception here is only printed.
								WiGame.startUI();
							} catch (Exception e){e.printStackTrace();}
						}
					}
				});
	}

	private final AdapterView.OnItemClickListener
			itemClickListener = new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, 
						int position, long id) {
					Intent intent = new Intent(HomePage.this, ListTabPage.class);
					// The grid has no header, so the position is the type index from data.
					intent.putExtra("type", position);
					startActivity(intent);
				}	
			};
			
	private void checkNewVersion() {
		// When auto_update is off, for example after the never button below, no check is made.
		boolean autoUpdate = sp.getBoolean("auto_update", true);
		if(autoUpdate) {
			PackageManager packageManager = getPackageManager();
			PackageInfo packInfo;
			final String appName, updateServer;
			String tmpAppName;
			final int oldVersionCode;
			// If the package info or label cannot be read, the check is skipped silently.
			try {
				packInfo = 
					packageManager.getPackageInfo("org.brasazo.emuroms.plus", 0);
				tmpAppName = 
					(String) packInfo.applicationInfo.loadLabel(packageManager);	
			}
			catch (Exception e) {
				return;
			}
			// Copied into finals because the anonymous callback classes can capture only final
			// locals.
			appName = tmpAppName;
			oldVersionCode = packInfo.versionCode;
			// pick one of the numbered update servers at random
			Random random = new Random();
			// random.nextInt(10)+1 yields 1 to 10, so each of the ten numbered servers is equally
			// likely.
			updateServer = "http://cloud-rpc-" + (random.nextInt(10)+1) + ".example/";
			HproseHttpClient client = 
				new HproseHttpClient(updateServer);
			client.invoke("getVersion", 
				new Object[]{"org.brasazo.emuroms.plus"}, 
				new HproseCallback<HashMap<String, Object>>() {
					@Override
					public void handler(
							final HashMap<String, Object> result, Object[] args) {
						// The reply must carry versionCode as an Integer and versionName as a
						// string. Unboxing throws if versionCode is missing.
						final int versionCode = 
							((Integer) result.get("versionCode")).intValue();	
						final String versionName = (String) result.get("versionName"); 
						Log.e("OldVersionCode", oldVersionCode+"");
						Log.e("VersionCode", versionCode+"");
						// Only a strictly newer remote code prompts: installed 12 against remote
						// 13 shows the dialog, while 13 against 13 does nothing.
						if(oldVersionCode < versionCode) {
							// Posted to the UI thread because Android dialogs must be created and
							// shown there.
							runOnUiThread(new Runnable() {
								public void run() {
									new AlertDialog.Builder(HomePage.this)
									.setTitle(R.string.prompt)
									.setMessage(String.format(
											HomePage.this.getString(R.string.prompt_new_version), 
											appName, versionName))
									.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int which) {
												// Any failure to start a viewer for the download
												// link is swallowed.
												try {
													Uri uri = Uri.parse(
															"https://www.download.example/android/EmuRomsPlus.apk");
													Intent intent = 
														new Intent(Intent.ACTION_VIEW, uri);
													startActivity(intent);
												} catch (Exception e) {}
											}
										}
									).setNeutralButton(R.string.never, 
											new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											// Turning auto_update off makes checkNewVersion skip
											// the server call on later starts; cancel leaves it
											// on.
											PreferenceManager.getDefaultSharedPreferences(
													HomePage.this).edit()
												.putBoolean("auto_update", false).commit();
										}
									}
									).setNegativeButton(R.string.cancel, 
											new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
										}
									}
									).show();
								}
							});
						}
					}
				}
			);
		}
	}
}
