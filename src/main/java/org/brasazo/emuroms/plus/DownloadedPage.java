/*
 * Shows the ROMs already downloaded for one system type. The type comes from the intent's "type"
 * extra and indexes the C tables for icon, title, folder, emulators and MIME type. initList scans
 * the folder saved under the type's "_path" preference (default C.ROM_PATH), keeps files whose
 * suffix fits the type, and fills data, which backs the SimpleAdapter. A tap hands the entry's
 * path to playGame. A long press offers play or deleteGame, which removes the matching files on
 * disk and then the entry from data. The footer view no_more is shown only while data is empty.
 */
package org.brasazo.emuroms.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class DownloadedPage extends Activity {
	
	/**
	 * Index into the C arrays. It is 0 when the intent carries no "type" extra.
	 */
	private int typeid;
	
	/**
	 * Each entry maps "icon" (a drawable id as text), "name" (the file name without its suffix)
	 * and "path" (the file to launch). The adapter binds only icon and name.
	 */
	private ArrayList<HashMap<String, String>> data;
	private SimpleAdapter adapter;
	private SharedPreferences sp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.downloaded);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        initTopViews();
        initList();
        initFooterView();
	}
	
	private void initTopViews() {
		typeid = this.getIntent().getIntExtra("type", 0);
		ImageView top_icon = (ImageView)this.findViewById(R.id.downloaded_top_icon);
		TextView top_title = (TextView)this.findViewById(R.id.downloaded_top_title);
		TextView top_subtitle = (TextView)this.findViewById(R.id.downloaded_top_subtitle);
		Typeface tf = Typeface.createFromAsset(this.getAssets(), "fonts/Storopia.ttf");
		// keepScreenOn on a shown view keeps the screen on while this page is visible. The
		// preference defaults to true.
		top_title.setKeepScreenOn(sp.getBoolean("keep_awake", true));
		top_title.setTypeface(tf);		
		top_subtitle.setTypeface(tf);
		top_icon.setImageResource(C.TYPE_ICON_IDS[typeid]);
		top_title.setText(C.TYPE_STRINGS[typeid]);
		top_subtitle.setText(R.string.downloaded);
	}
	
	private final AdapterView.OnItemClickListener itemClickListener = 
		new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The list has no header and its footer comes after the entries, so position is
				// also the index into data.
				String path = data.get(position).get("path");
				playGame(path);
			}
			
	};
	
	/**
	 * Long press shows a menu: item 0 plays, item 1 deletes. Returning true consumes the press, so
	 * the item click does not fire as well.
	 */
	private final AdapterView.OnItemLongClickListener itemLongClickListener = 
		new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int pos, long id) {
				HashMap<String, String> item = data.get(pos);
				int iconid = Integer.parseInt(item.get("icon"));
				final String name = item.get("name");
				final String path = item.get("path");
				new AlertDialog.Builder(DownloadedPage.this)
				.setIcon(iconid)
				.setTitle(name)
				.setItems(R.array.action, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case 0:
								playGame(path);
							break;
							case 1:
								deleteGame(name, pos);
							break;
						}
					}
				
					
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
					
				})
				.show();
				return true;
			}
			
	};
		
	/**
	 * Tries the emulators listed for this type in order and stops at the first activity that
	 * starts. Only ActivityNotFoundException is counted, while other failures move on without
	 * counting. With three emulators, two missing and one failing another way, notFound ends at 2,
	 * not 3, so the load-failed toast shows instead of the install prompt. An empty list gives 0
	 * == 0 and goes to the prompt.
	 */
	private void playGame(String path) {
		int[] emu_ids = C.PROMOTE_EMULATORS[typeid];
		int notFound = 0;
		Uri rompath = Uri.fromFile(new File(path));
		for(int i:emu_ids) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(C.EMULATOR_PACKAGE_NAMES[i], C.EMULATOR_CLASS_NAMES[i]);	
			intent.setDataAndType(rompath, C.MIME_TYPE[typeid]);
			try{
				startActivity(intent);
				return;
			}catch(ActivityNotFoundException e) {
				notFound++;
			}catch(Exception e) {
			}
		}
		if(notFound==emu_ids.length) {
			alertToInstallEmulator();
		}else{
			Toast.makeText(this, R.string.load_rom_failed, Toast.LENGTH_LONG).show();
		}
	}
	
	private void alertToInstallEmulator() {
		// A PROMOTE_EMULATOR value of -1 means there is no emulator to offer, and then no dialog
		// is shown.
		if(C.PROMOTE_EMULATOR[typeid]>-1) {
			new AlertDialog.Builder(this)
			.setIcon(C.TYPE_ICON_IDS[typeid])
			.setTitle(R.string.install_emulator)
			.setMessage(R.string.do_you_want_to_install_emulator)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The promoted emulator's package name selects which download is opened. A
					// missing viewer is only printed.
					String packageName = C.EMULATOR_PACKAGE_NAMES[C.PROMOTE_EMULATOR[typeid]];
					try{
						Uri uri = Uri.parse("https://downloads.example/android/emulators/"+packageName+".apk");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}catch(ActivityNotFoundException e){
						e.printStackTrace();
					}
				}
				
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
				
			})
			.show();
		}
	}
	
	/**
	 * Works depth first, removing children before their directory, because File.delete does not
	 * remove a non-empty directory. The results of delete are not checked.
	 */
	private void deleteAll(File file) {
		if(file.exists()) {
			if(!file.isFile()){
				for(File f:file.listFiles()) {
					deleteAll(f);
				}
				file.delete();
			}else{
				file.delete();
			}
		}
	}
	
	private void deleteGame(final String name, final int position) {
		new AlertDialog.Builder(DownloadedPage.this)
		.setIcon(R.drawable.cancel)
		.setTitle(getString(R.string.delete)+":"+name)
		.setMessage(R.string.are_you_sure_to_delete_this_rom)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Same folder lookup as initList. The path is joined to the name with no
				// separator, so the stored folder must end in one.
				String path = sp.getString(C.ROM_TYPE[typeid]+"_path", C.ROM_PATH[typeid]);
				
				// name had its suffix stripped, so every suffix the list accepts is tried, along
				// with partial-download and table files. The bare name covers a folder that holds
				// EBOOT.PBP. Paths that do not exist are skipped by deleteAll.
				File[] files = {
						new File(path + name + ".zip.downloading"),
						new File(path + name + ".zip"),
						new File(path + name + ".bin"),
						new File(path + name + ".iso"),
						new File(path + name + ".img"),
						new File(path + name + ".Z"),
						new File(path + name + ".Z.table"),
						new File(path + name + ".ZNX"),
						new File(path + name + ".ZNX.table"),
						new File(path + name),
				};
				
				for(File f:files) {
					try{
						deleteAll(f);
					}catch(Exception e) {
						// An exception ends the loop before the entry is removed, so files already
						// deleted stay gone while the list still shows the ROM.
						e.printStackTrace();
						Toast.makeText(DownloadedPage.this, R.string.delete_failed, Toast.LENGTH_LONG).show();
						return;
					}
				}
				
				data.remove(position);
				if(data.size()==0) {
					no_more.setVisibility(View.VISIBLE);
					no_more_msg.setVisibility(View.VISIBLE);
				}else{
					no_more.setVisibility(View.GONE);
					no_more_msg.setVisibility(View.GONE);
				}
				adapter.notifyDataSetChanged();
			}
			
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
			
		})
		.show();
	}
	
	private View no_more;
	private View no_more_msg;
	
	/**
	 * The background thread posts all of its work straight to the UI thread, so the folder scan,
	 * the adapter set-up and pd.cancel all run there, in that order.
	 */
	private void initList() {
		final ProgressDialog pd = ProgressDialog.show(this, this.getText(R.string.downloaded), this.getText(R.string.loading));
		new Thread(){

			@Override
			public void run() {
				runOnUiThread(new Runnable(){

					@Override
					public void run() {	
						data = new ArrayList<HashMap<String, String>>();
				 		String path = sp.getString(C.ROM_TYPE[typeid]+"_path", C.ROM_PATH[typeid]);
				 		File[] files = new File(path).listFiles();
				 		if(files!=null) {
							List<File> filelist = Arrays.asList(files);
							// Arrays.asList is backed by files, so this also sorts the array.
							// Directories come before files, and otherwise names compare
							// case-sensitively, so "Zelda" sorts before "mario".
							Collections.sort(filelist, new Comparator<File>(){

								@Override
								public int compare(File file1, File file2) {
									if(file1.isDirectory() && file2.isFile()){
										return -1;
									}else if(file1.isFile() && file2.isDirectory()) {
										return 1;
									}
									return file1.getName().compareTo(file2.getName());
								}
								
							});
							for(File file:filelist) {
								// Type 14 lists folders that hold EBOOT.PBP and launches that
								// file. It also lists loose image files.
								if(typeid==14){
									if(file.isDirectory()) {
										File ebootfile = new File(file.getPath(), "EBOOT.PBP");
										if(ebootfile.exists()) {
											HashMap<String, String> item = new HashMap<String, String>();
											item.put("icon", String.valueOf(C.TYPE_ICON_IDS[typeid]));
											item.put("name", file.getName());
											item.put("path", ebootfile.getPath());
											data.add(item);
										}
									}else{
										String name = file.getName();
										String lowname = name.toLowerCase();
										
										// By && before || precedence, file.isFile() guards only
										// the .bin test. Each of these suffixes is four characters
										// long, so the name strips four.
										if((file.isFile()
												&&(
														lowname.endsWith(".bin")
														&& !lowname.startsWith("scph"))
														|| lowname.endsWith(".iso")
														|| lowname.endsWith(".img")
														|| lowname.endsWith(".znx")
												)
											) {
												HashMap<String, String> item = new HashMap<String, String>();
												item.put("icon", String.valueOf(C.TYPE_ICON_IDS[typeid]));
												item.put("name", name.substring(0, name.length()-4));
												item.put("path", file.getPath());
												data.add(item);
										}else if(file.isFile()&&(lowname.endsWith(".z"))) {
												HashMap<String, String> item = new HashMap<String, String>();
												item.put("icon", String.valueOf(C.TYPE_ICON_IDS[typeid]));
												item.put("name", name.substring(0, name.length()-2));
												item.put("path", file.getPath());
												data.add(item);										
										}
									}
								}else{						
									String name = file.getName();
									// For other types only .zip files are kept and shown without
									// ".zip", so "mario.zip" appears as "mario".
									if(file.isFile() && name.toLowerCase().endsWith(".zip")){
										if(!name.equalsIgnoreCase("gba_bios.zip")) {//exclude GBA's BIOS.
											HashMap<String, String> item = new HashMap<String, String>();
											item.put("icon", String.valueOf(C.TYPE_ICON_IDS[typeid]));
											item.put("name", name.substring(0, name.length()-4));
											item.put("path", file.getPath());
											data.add(item);
										}
									}							
								}
							}				 			
				 		}
						 adapter = new SimpleAdapter(
								DownloadedPage.this,
								data,
								R.layout.downloaded_list_item,
								new String []{
									"icon", "name",
								},
								new int []{
									R.id.icon, R.id.name,
								}
						);				
						ListView list = (ListView)findViewById(R.id.downloaded_list);
				        // Inflated with no parent, then added after the entries as a
				        // non-selectable footer. Its visibility follows whether data is empty.
				        no_more = getLayoutInflater().inflate(R.layout.no_more, null, false);
						no_more_msg = no_more.findViewById(R.id.no_more_msg);	
						if(data.size()==0) {
							no_more.setVisibility(View.VISIBLE);
							no_more_msg.setVisibility(View.VISIBLE);
						}else{
							no_more.setVisibility(View.GONE);
							no_more_msg.setVisibility(View.GONE);
						}	
						list.addFooterView(no_more, null, false);
						list.setAdapter(adapter);
						list.setOnItemClickListener(itemClickListener);		
						list.setOnItemLongClickListener(itemLongClickListener);
						pd.cancel();
					}
					
				});
			}
			
		}.start();
	}
	
	private void initFooterView() {			
		ViewGroup footer = (ViewGroup)this.findViewById(R.id.downloaded_footer);
		AdManager.setAdViews(this, footer);
	}
}
