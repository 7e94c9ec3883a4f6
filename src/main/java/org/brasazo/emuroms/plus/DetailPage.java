/*
 * Shows the detail screen for one ROM and downloads, resumes, plays or deletes it. onCreate reads
 * the ROM id, type and title from the launching Intent, then asks a Hprose RPC service for the
 * ROM's details, falling back to a backup server once. The RPC callback draws the screenshots,
 * fills download_url, ref and filename, and only then builds the button bar that drives a
 * DownloadThread. The worker thread shares progress through volatile fields and reports its
 * outcome by posting Runnables to the UI Handler, which switch the visible buttons. The same
 * thread type and the same downloadThread slot also fetch a GBA BIOS archive, so only one download
 * runs at a time.
 */
package org.brasazo.emuroms.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import hprose.client.HproseHttpClient;
import hprose.common.HproseCallback;
import hprose.common.HproseErrorEvent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;

/**
 * Holds every piece of the screen's state in fields shared by the UI thread, the RPC callback
 * thread and the download thread.
 */
public class DetailPage extends Activity {
	
	/**
	 * One RPC client is shared by the first request and by retries; onError can repoint it to the
	 * backup URL before a retry.
	 */
	private final HproseHttpClient client = new HproseHttpClient();
	/**
	 * Set on the first RPC error and never cleared, so any later error shows the no-connection
	 * view instead of switching servers again.
	 */
	private boolean backupServer = false;

	private WebView detail;
	private View loading_more;
	private ViewGroup footer;

	// 下载错误页相关
	private View no_connection;
	private Button retry_button;

	// 正在下载页相关
	private ViewGroup button_bar;
	private View path_bar;
	private TextView path_view;
	private ImageButton path_btn;
	private Button download_btn;
	private TextView downloading_file;
	private TextView existed_file;
	private View progress;

	private TextView speed_view;
	private TextView bytes_view;
	private ProgressBar progress_bar;
	private TextView percent_view;
	private TextView time_view;
	private Button cancel_btn;
	private View action_bar;
	private Button play_btn;
	private Button resume_btn;
	private Button unzip_btn;
	private Button delete_btn;

	/**
	 * Written by DownloadThread and read by freshProgress on the UI thread; volatile makes each
	 * write visible to the other thread without locking.
	 */
	private volatile int percent = 0;
	private volatile long speed = 0;
	private volatile long totalBytes = 0;
	private volatile long readAllBytes = 0;
	private volatile long estimatedTime = 0;

	private final Handler handler = new Handler();

	/**
	 * Reposts itself every 1000 ms, so the progress views refresh once a second until
	 * DownloadThread calls removeCallbacks on it.
	 */
	private final Runnable downloadProgress = new Runnable() {
		public void run() {
			freshProgress();
			handler.postDelayed(downloadProgress, 1000);
		}
	};

	/**
	 * These three Runnables are handed to DownloadThread and posted to the handler, so the UI
	 * changes for each outcome run on the main thread.
	 */
	private final Runnable downloadFailed = new Runnable() {
		public void run() {
			downloadFailed();
		}
	};

	private final Runnable downloadSuccess = new Runnable() {
		public void run() {
			downloadSuccess();
		}
	};

	private final Runnable downloadCanceled = new Runnable() {
		public void run() {
			downloadCanceled();
		}
	};

	/**
	 * Read from the Intent in initTopViews; indexes the C tables for path, icon, emulators and
	 * MIME type, so it must be a valid index into each.
	 */
	private int typeid;
	private int iconid;
	/**
	 * Download folder, kept with a trailing separator because file paths are built as path +
	 * filename.
	 */
	private String path;
	private String filename;
	private String download_url;
	private String ref;
	private String lang;
	private String id;

	private ImageButton favorite_button;
	private ImageButton non_favorite_button;
	private SharedPreferences sp;

	private DbAdapter db;

	/**
	 * Invoked by the RPC client on its own thread; all view work is wrapped in runOnUiThread.
	 */
	private final HproseCallback<HashMap<String, ?>> hproseCallback = new HproseCallback<HashMap<String, ?>>() {
		public void handler(final HashMap<String, ?> result, Object[] args) {
			runOnUiThread(new Runnable() {
				public void run() {
					// Uses the page's JavaScript and a 100 MB app cache, preferring cached
					// screenshots over the network.
					loading_more.setVisibility(View.GONE);
					detail.setVisibility(View.VISIBLE);
					detail.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
					detail.getSettings().setJavaScriptEnabled(true);
					detail.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
					detail.getSettings().setAppCacheEnabled(true);
					detail.getSettings().setAppCacheMaxSize(1024 * 1024 * 100);
					// An empty or missing screenshot list falls back to a single title_pic image
					// below.
					@SuppressWarnings("unchecked")
					ArrayList<String> screenshots = (ArrayList<String>)result.get("content_pics");

					// These three fields must be set before initButtonBar and startDownload run,
					// since both read them.
					download_url = result.get("dl_path").toString();
					// The relative ref from the result is turned into an absolute Referer URL for
					// the download request.
					ref = "http://www.doperoms.com" + result.get("ref").toString();
					filename = result.get("filename").toString();

					StringBuilder sb = new StringBuilder();
					sb.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n");
					sb.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">\n");
					sb.append("<head>\n");
					sb.append("<style type=\"text/css\">\n");
					sb.append("body {\n");
					sb.append("    background-image: url(file:///android_asset/images/bg_rom.png);\n");
					sb.append("    background-repeat: repeat;\n");
					sb.append("    background-position: left center;\n");
					sb.append("    width: 100%}\n");
					sb.append("#screenshots {\n");
					sb.append("    width: 100%;\n");
					sb.append("    background-image: url(file:///android_asset/images/bg_screenshots.png);\n");
					sb.append("    background-repeat: repeat;\n");
					sb.append("    background-position: left center;\n");
					sb.append("    }\n");
					sb.append("#screenshots img {\n");
					sb.append("    width: 320px;\n");
					sb.append("    height: 240px;\n");
					sb.append("}\n</style>\n");
					sb.append("</head>\n");
					sb.append("<body style=\"margin:0;border:0;padding:0;\">\n");
					sb.append("<center id=\"screenshots\">\n");
					if (screenshots == null || screenshots.size() == 0) {
						sb.append("<img src=\"");
						sb.append(result.get("title_pic"));
						sb.append("\" />");	
					} else {
						int n = screenshots.size();
						for (int i = 0; i < n; ++i) {
							sb.append("<img src=\"");
							sb.append(screenshots.get(i));
							sb.append("\" />");
						}
					}
					sb.append("</center>\n");
					sb.append("</body>\n</html>");
					detail.loadDataWithBaseURL("file:///android_asset/", sb.toString(), "text/html", "utf-8", null);
					// The favourite row is copied from this result, which is why the button stays
					// disabled until the result arrives; a missing key is stored as an empty
					// string.
					non_favorite_button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							(new Thread() {
								public void run() {
									ContentValues values = new ContentValues();
									values.put("type", typeid);
									values.put("title", result.get("title") != null ? result.get("title").toString() : "");
									values.put("title_pic", result.get("title_pic") != null ? result.get("title_pic").toString() : "");
									values.put("filename", result.get("filename") != null ? result.get("filename").toString() : "");
									values.put("filesize", result.get("filesize") != null ? result.get("filesize").toString() : "");
									values.put("lang", result.get("lang") != null ? result.get("lang").toString() : "");
									values.put("ref", result.get("ref") != null ? result.get("ref").toString() : "");
									values.put("filemd5", result.get("filemd5") != null ? result.get("filemd5").toString() : "");
									values.put("dl_path", result.get("dl_path") != null ? result.get("dl_path").toString() : "");
									values.put("content_pics", result.get("content_pics") != null ? result.get("content_pics").toString() : "");
									if (db != null) {
										// The database write happens on a background thread; only
										// the button swap and toast go back to the UI thread.
										db.replace(id, values);
										runOnUiThread(new Runnable() {
											public void run() {
												non_favorite_button.setVisibility(View.GONE);
												favorite_button.setVisibility(View.VISIBLE);
												Toast.makeText(DetailPage.this, R.string.add_to_favorites, Toast.LENGTH_SHORT).show();
											}
										});
									}
								}
							}).start();
						}
					});
					// The button bar is built only after the result sets filename and
					// download_url.
					non_favorite_button.setEnabled(true);
					initButtonBar();
					button_bar.setVisibility(View.VISIBLE);
				}
			});
		}
	};

	/**
	 * Also fired through performClick by onError after switching to the backup server, so the same
	 * request is sent again to the new URL.
	 */
	private final View.OnClickListener retryClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			no_connection.setVisibility(View.GONE);
			loading_more.setVisibility(View.VISIBLE);
			client.invoke("get", new Object[]{id}, hproseCallback);
		}
	};

	private final View.OnClickListener cancelDownloadClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			cancelDownload();
		}
	};

	private final View.OnClickListener downloadClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			startDownload();
		}
	};

	private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			deleteROMFile();
		}
	};

	private final View.OnClickListener playClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			playGame();
		}
	};

	private final View.OnClickListener pathClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			openPathDialog();
		}
	};

	private DownloadThread downloadThread;

	/**
	 * Streams one URL into path + name + ".downloading", appending to any earlier partial file,
	 * and renames it to path + name when complete. Each outcome posts exactly one of the three
	 * given Runnables.
	 */
	private class DownloadThread extends Thread {

		String url;
		String ref;
		String name;
		Runnable downloadFailed;
		Runnable downloadCanceled;
		Runnable downloadSuccess;

		public DownloadThread(String url, String ref, String name,
				Runnable downloadFailed, Runnable downloadCanceled,
				Runnable downloadSuccess) {
			this.url = url;
			this.ref = ref;
			this.name = name;
			this.downloadFailed = downloadFailed;
			this.downloadCanceled = downloadCanceled;
			this.downloadSuccess = downloadSuccess;
		}

		public void run() {
			DefaultHttpClient client = new DefaultHttpClient();
			// Follows any response carrying a Location header, whatever the status; the target is
			// percent-encoded except ':' and '/'.
			client.setRedirectHandler(new RedirectHandler() {

				public boolean isRedirectRequested(HttpResponse response,
						HttpContext context) {
					return response.getFirstHeader("Location") != null;
				}

				public URI getLocationURI(HttpResponse response,
						HttpContext context) throws ProtocolException {
					String location = response.getFirstHeader("Location").getValue();
					return location != null ? URI.create(Uri.encode(location, ":/")) : null;
				}
			});
			// 5 s to connect and 60 s of silence on the socket before a read fails.
			client.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 5000);
			client.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 60000);
			HttpGet request = new HttpGet(Uri.encode(url, ":/"));
			request.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:2.0.1) Gecko/20100101 Firefox/4.0.1");
			if (ref != null) {
				request.setHeader("Referer", ref);
			}
			// checkPath creates the folder; isInsidePath refuses names that resolve outside it, so
			// a bad name fails before any file is created.
			if (!checkPath(path) || !isInsidePath(path, name)) {
				handler.post(downloadFailed);
			} else {
				File file = new File(path + name + ".downloading");
				OutputStream outputStream = null;
				long fileLength = 0;
				int statusCode = HttpStatus.SC_OK;
				try {
					// Resume: asking for bytes from the current length onward, e.g. "bytes=1000-"
					// for a 1000-byte partial file, and then only a 206 reply is accepted; a fresh
					// download expects 200.
					if (file.exists()) {
						fileLength = file.length();
						request.setHeader("Range", "bytes="+ fileLength + "-");
						statusCode = HttpStatus.SC_PARTIAL_CONTENT;
					}
					// Append mode keeps the bytes already on disk, so resumed data goes after
					// them.
					outputStream = new BufferedOutputStream(new FileOutputStream(file, true));
					boolean canceled = false;
					HttpResponse response = client.execute(request);
					if (response.getStatusLine().getStatusCode() == statusCode) {
						HttpEntity entity = response.getEntity();
						InputStream inputStream = entity.getContent();
						// totalBytes counts the whole file, e.g. a 9000-byte partial reply on top
						// of 1000 bytes gives 10000; -1 means the length is unknown.
						totalBytes = entity.getContentLength() < 0 ? -1 : entity.getContentLength() + fileLength;
						readAllBytes = fileLength;
						if (totalBytes > 0) {
							percent = (int)(readAllBytes * 100 / totalBytes);
						}
						speed = 0;
						estimatedTime = -1;
						// Speed counts only bytes read since this start, not the resumed prefix.
						long start_time = System.currentTimeMillis();
						handler.post(downloadProgress);
						// Cancellation is checked before the first read and after each read that
						// returns data, so cancelDownload takes effect between reads.
						if (isInterrupted()) {
							canceled = true;
						}
						byte[] buf = new byte[4096];
						while (!canceled) {
							int readBytes = inputStream.read(buf);
							if (readBytes > -1) {
								if (isInterrupted()) {
									canceled = true;
									break;
								}
								outputStream.write(buf, 0, readBytes);
								readAllBytes += readBytes;
								long time = System.currentTimeMillis() - start_time;
								if (time > 0) {
									// Example: resumed from 1000 bytes, now at 51000 after 2000 ms
									// gives (50000 * 1000) / 2000 = 25000 B/s; with totalBytes
									// 101000, estimatedTime = 50000 / 25000 = 2 s.
									speed = (readAllBytes - fileLength) * 1000 / time;
									if (speed > 0) {
										estimatedTime = (totalBytes - readAllBytes) / speed;
									}
								}
								if (totalBytes > 0) {
									percent = (int)(readAllBytes * 100 / totalBytes);
								}
							} else {
								break;
							}
						}
						// The progress loop stops before the outcome is posted, so the last
						// refresh cannot overwrite the finished state.
						handler.removeCallbacks(downloadProgress);
						outputStream.close();
						if (canceled) {
							handler.post(downloadCanceled);
						} else if (readAllBytes == totalBytes || totalBytes < 0) {
							file.renameTo(new File(path + name));
							handler.post(downloadSuccess);
						} else {
							Log.e("error url", url);
							Log.e("ref", ref);
							Log.e("bytes", readAllBytes + "");
							Log.e("totalbytes", totalBytes + "");
							handler.post(downloadFailed);
						}
					} else {
						try {
							outputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						handler.post(downloadFailed);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.removeCallbacks(downloadProgress);
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (IOException ioe) {
							ioe.printStackTrace();
						}
					}
					handler.post(downloadFailed);
				}
			}
			// Runs on every path, including the early failure, so the connection manager is always
			// shut down.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Binary units with two decimals, e.g. 1536 gives "1.50KB" and 1048576 gives "1.00MB".
	 */
	private String sizeToString(long size) {
		String s;
		if (size < 1024) {
			s = String.format("%dBytes", size);
		} else if (size < 1048576){
			s = String.format("%.02fKB", (double)size / 1024);
		} else if (size < 1073741824) {
			s = String.format("%.02fMB", (double)size / 1048576);
		} else {
			s = String.format("%.02fGB", (double)size / 1073741824);
		}
		return s;
	}

	/**
	 * Seconds below 60 are shown whole; above that, fractional units, e.g. 90 gives "1.50min" and
	 * 7200 gives "2.00hour".
	 */
	private String timeToString(long time) {
		String s;
		if (time < 60) {
			s = String.format("%dsec", time);
		} else if (time < 3600){
			s = String.format("%.02fmin", (double)time / 60);
		} else if (time < 86400) {
			s = String.format("%.02fhour", (double)time / 3600);
		} else {
			s = String.format("%.02fday", (double)time / 86400);
		}
		return s;
	}

	/**
	 * Compares canonical paths, so ".." and links are resolved first: base "/sdcard/roms/" with
	 * name "../x" resolves to "/sdcard/x" and returns false. The added separator stops
	 * "/sdcard/roms2" from matching "/sdcard/roms".
	 */
	private boolean isInsidePath(String base, String name) {
		try {
			String basePath = new File(base).getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			String target = new File(base + name).getCanonicalPath();
			return target.startsWith(basePath);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * A plain file in the folder's place is deleted so a directory can be made; returns false only
	 * when creation throws.
	 */
	private boolean checkPath(String path) {
		File file = new File(path);
		if (!file.exists()) {
			try {
				file.mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else if (!file.isDirectory()) {
			try {
				file.delete();
				file.mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail);

		db = DbAdapter.open(getApplicationContext());
		client.useService(C.getHproseServerUrl(this));
		client.setTimeout(5000);
		// Each failure runs on the UI thread: the first switches to the backup URL and retries,
		// the second shows the no-connection view.
		client.onError = new HproseErrorEvent() {
			public void handler(String name, Throwable ex) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (backupServer) {
							loading_more.setVisibility(View.GONE);
							no_connection.setVisibility(View.VISIBLE);
						}
						else {
							backupServer = true;
							client.useService(C.getHproseServerBackupUrl());
							retry_button.performClick();
						}
					}
				});
			}
		};
		sp = PreferenceManager.getDefaultSharedPreferences(this);

		// initTopViews must come first because it sets typeid, which restorePath uses to pick the
		// per-type path key.
		initTopViews();
		restorePath();
		initFooterView();
		initDetailViews();
	}

	private void restorePath() {
		// The saved folder is keyed by the ROM type name plus "_path"; the default comes from
		// C.ROM_PATH for that type.
		path = sp.getString(C.ROM_TYPE[typeid] + "_path", C.ROM_PATH[typeid]);
	}

	private void savePath() {
		sp.edit().putString(C.ROM_TYPE[typeid] + "_path", path).commit();
	}

	@Override
	protected void onDestroy() {
		// Saving the folder here keeps a choice made in the path dialog for the next ROM of the
		// same type; the running download is interrupted too.
		savePath();
		cancelDownload();
		super.onDestroy();
	}

	private void initFooterView() {
		footer = (ViewGroup)findViewById(R.id.footer);
		AdManager.setAdViews(this, footer);
	}

	/**
	 * Picks one of three states: file present shows play and delete; partial file present shows
	 * resume with the folder locked; otherwise the layout's default download state stays.
	 */
	private void initButtonBar() {
		button_bar = (ViewGroup)findViewById(R.id.button_bar);

		path_bar = findViewById(R.id.path_bar);
		path_view = (TextView)findViewById(R.id.path);
		path_btn = (ImageButton)findViewById(R.id.path_btn);

		download_btn = (Button)findViewById(R.id.download_btn);

		downloading_file = (TextView)findViewById(R.id.downloading_file);
		existed_file = (TextView)findViewById(R.id.existed_file);

		progress = findViewById(R.id.progress);
		speed_view = (TextView)findViewById(R.id.speed);
		bytes_view = (TextView)findViewById(R.id.bytes);
		progress_bar = (ProgressBar)findViewById(R.id.progress_bar);
		percent_view = (TextView)findViewById(R.id.percent);
		time_view = (TextView)findViewById(R.id.time);
		cancel_btn = (Button)findViewById(R.id.cancel_btn);

		action_bar = findViewById(R.id.action_bar);
		play_btn = (Button)findViewById(R.id.play_btn);
		resume_btn = (Button)findViewById(R.id.resume_btn);
		unzip_btn = (Button)findViewById(R.id.unzip_btn);
		delete_btn = (Button)findViewById(R.id.delete_btn);

		path_view.setText(getString(R.string.download_to) + " " + path);

		setting_gba_bios = (Button)findViewById(R.id.setting_gba_bios);
		// type 3 is GBA
		if (typeid == 3) {
			setting_gba_bios.setVisibility(View.VISIBLE);
			setting_gba_bios.setOnClickListener(settingGbaBiosClickListener);
		}

		downloading_file.setText(filename);
		// Selecting the TextView lets a long file name scroll as a marquee.
		downloading_file.setSelected(true);
		existed_file.setText(filename);
		existed_file.setSelected(true);
		
		path_btn.setOnClickListener(pathClickListener);
		download_btn.setOnClickListener(downloadClickListener);
		play_btn.setOnClickListener(playClickListener);
		resume_btn.setOnClickListener(downloadClickListener);
		delete_btn.setOnClickListener(deleteClickListener);

		File file = new File(path + filename);
		if (file.exists()) {
			path_bar.setVisibility(View.GONE);
			download_btn.setVisibility(View.GONE);
			existed_file.setVisibility(View.VISIBLE);
			action_bar.setVisibility(View.VISIBLE);
			play_btn.setVisibility(View.VISIBLE);
			resume_btn.setVisibility(View.GONE);
			unzip_btn.setVisibility(View.GONE);
		} else {
			File partFile = new File(file.getPath() + ".downloading");
			if (partFile.exists()) {
				// The folder cannot be changed while a partial file exists, because resuming
				// appends to the file in this folder.
				path_btn.setEnabled(false);
				download_btn.setVisibility(View.GONE);
				action_bar.setVisibility(View.VISIBLE);
				play_btn.setVisibility(View.GONE);
				unzip_btn.setVisibility(View.GONE);
				resume_btn.setVisibility(View.VISIBLE);
			}
		}
	}

	private void initTopViews() {
		Intent intent = getIntent();
		WebView top_icon = (WebView) findViewById(R.id.top_icon);
		TextView top_title = (TextView) findViewById(R.id.top_title);
		TextView language = (TextView) findViewById(R.id.language);
		TextView filesize = (TextView) findViewById(R.id.filesize);
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Storopia.ttf");
		top_title.setKeepScreenOn(sp.getBoolean("keep_awake", true));
		top_title.setTypeface(tf);
		String title = intent.getStringExtra("title");
		top_title.setText(title);
		top_title.setSelected(true);
		top_icon.getSettings().setJavaScriptEnabled(true);
		top_icon.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		top_icon.getSettings().setAppCacheEnabled(true);
		top_icon.getSettings().setAppCacheMaxSize(1024 * 1024 * 100);
		top_icon.getSettings().setSupportZoom(false);
		// A placeholder icon shows first; the script swaps in the remote title_pic only once it
		// has loaded.
		top_icon.loadData("<body scroll=\"no\" style=\"margin:0;border:0;padding:0;overflow:hidden;\">" +
				"<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"48\" height=\"48\"><tr><td valign=\"middle\">" +
				"<img id=\"p\" src=\"file:///android_asset/images/unknown.png\" width=\"48\" />" +
				"<script type='text/javascript'>var pic = new Image();pic.src = '" + intent.getStringExtra("title_pic") + "';" +
				"pic.onload = function() {document.getElementById('p').src=pic.src;}" +
				"</script></td></tr></table></body>", "text/html", "utf-8");
		top_icon.setBackgroundColor(Color.TRANSPARENT);
		filesize.setTypeface(tf);
		filesize.setText(intent.getStringExtra("filesize"));
		lang = intent.getStringExtra("lang");
		language.setTypeface(tf);
		language.setText(lang);
		id = intent.getStringExtra("id");
		typeid = intent.getIntExtra("type", 0);
		// typeid falls back to 0 if the Intent has no "type" extra.
		iconid = C.TYPE_ICON_IDS[typeid];
		favorite_button = (ImageButton)findViewById(R.id.favorite_button);
		non_favorite_button = (ImageButton)findViewById(R.id.non_favorite_button);
		// Stays disabled until the RPC result arrives, since adding a favourite needs fields from
		// that result.
		non_favorite_button.setEnabled(false);
		favorite_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				(new Thread() {
					public void run() {
						if (db != null) {
							db.delete(id);
							runOnUiThread(new Runnable() {
								public void run() {
									favorite_button.setVisibility(View.GONE);
									non_favorite_button.setVisibility(View.VISIBLE);
									Toast.makeText(DetailPage.this, R.string.remove_from_favorites, Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				}).start();
			}
		});

		(new Thread() {
			public void run() {
				if (db != null && db.contains(id)) {
					runOnUiThread(new Runnable() {
						public void run() {
							non_favorite_button.setVisibility(View.GONE);
							favorite_button.setVisibility(View.VISIBLE);
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							favorite_button.setVisibility(View.GONE);
							non_favorite_button.setVisibility(View.VISIBLE);
						}
					});
				}
			}
		}).start();
	}

	private void initDetailViews() {
		detail = (WebView) findViewById(R.id.detail);
		detail.setVisibility(View.GONE);
		loading_more = findViewById(R.id.loading_more);
		loading_more.setVisibility(View.VISIBLE);

		no_connection = findViewById(R.id.no_connection);
		retry_button = (Button)findViewById(R.id.retry_button);
		retry_button.setOnClickListener(retryClickListener);

		// The first request; the button bar and screenshots appear only in its callback.
		client.invoke("get", new Object[]{id}, hproseCallback);
	}

	/**
	 * Ignored while any download, ROM or BIOS, is running, because both share downloadThread. The
	 * bar stays indeterminate until freshProgress sees a known total.
	 */
	private void startDownload() {
		if (downloadThread == null) {
			cancel_btn.setOnClickListener(cancelDownloadClickListener);
			if (typeid == 3) {
				setting_gba_bios.setVisibility(View.GONE);
			}
			path_bar.setVisibility(View.GONE);
			action_bar.setVisibility(View.GONE);
			download_btn.setVisibility(View.GONE);
			downloading_file.setText(filename);
			downloading_file.setVisibility(View.VISIBLE);
			progress.setVisibility(View.VISIBLE);
			progress_bar.setIndeterminate(true);
			downloadThread = new DownloadThread(download_url, ref, filename, downloadFailed, downloadCanceled, downloadSuccess);
			downloadThread.start();
		}
	}


	/**
	 * Only asks the thread to stop; the UI resets when the thread posts downloadCanceled.
	 */
	private void cancelDownload() {
		if (downloadThread != null && !downloadThread.isInterrupted()) {
			downloadThread.interrupt();
		}
	}

	/**
	 * Reuses the cancel layout, which offers resume for any partial file, then adds an error
	 * toast.
	 */
	private void downloadFailed() {
		downloadCanceled();
		Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
	}

	private void downloadSuccess() {
		// Clearing downloadThread lets startDownload or the BIOS button start a new thread.
		downloadThread = null;
		downloading_file.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);
		resume_btn.setVisibility(View.GONE);
		existed_file.setText(filename);
		existed_file.setVisibility(View.VISIBLE);
		if (typeid == 3) {
			setting_gba_bios.setVisibility(View.VISIBLE);
		}
		play_btn.setVisibility(View.VISIBLE);
		unzip_btn.setVisibility(View.GONE);
		action_bar.setVisibility(View.VISIBLE);
		// Adds one to the "wigame_score" preference for each completed ROM download.
		sp.edit().putInt("wigame_score", sp.getInt("wigame_score", 0) + 1).commit();
	}

	private void downloadCanceled() {
		downloadThread = null;
		downloading_file.setVisibility(View.GONE);
		path_bar.setVisibility(View.VISIBLE);
		// The path stays locked so a later resume appends to the partial file in the same folder.
		path_btn.setEnabled(false);
		progress.setVisibility(View.GONE);
		play_btn.setVisibility(View.GONE);
		resume_btn.setVisibility(View.VISIBLE);
		unzip_btn.setVisibility(View.GONE);
		action_bar.setVisibility(View.VISIBLE);
		if (typeid == 3) {
			setting_gba_bios.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Tries the promoted emulators in order and stops at the first that starts. If every one
	 * throws ActivityNotFoundException the install prompt appears; if any failed another way, a
	 * load-failed toast does. E.g. 3 emulators, 2 not found and 1 other error gives notFound 2, so
	 * the toast.
	 */
	private void playGame() {
		int[] emu_ids = C.PROMOTE_EMULATORS[typeid];
		int notFound = 0;
		Uri rompath = Uri.fromFile(new File(path + filename));
		for (int i : emu_ids) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(C.EMULATOR_PACKAGE_NAMES[i], C.EMULATOR_CLASS_NAMES[i]);
			intent.setDataAndType(rompath, C.MIME_TYPE[typeid]);
			try {
				startActivity(intent);
				return;
			} catch (ActivityNotFoundException e) {
				notFound += 1;
			} catch (Exception e) {
			}
		}
		if (notFound == emu_ids.length) {
			alertToInstallEmulator();
		} else {
			Toast.makeText(this, R.string.load_rom_failed, Toast.LENGTH_LONG).show();
		}
	}

	private void alertToInstallEmulator() {
		// An index of -1 or below means no emulator to promote, so no dialog appears.
		if (C.PROMOTE_EMULATOR[typeid] > -1) {
			new AlertDialog.Builder(this)
					.setIcon(iconid)
					.setTitle(R.string.install_emulator)
					.setMessage(R.string.do_you_want_to_install_emulator)
					.setPositiveButton(R.string.ok, new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String packageName = C.EMULATOR_PACKAGE_NAMES[C.PROMOTE_EMULATOR[typeid]];
							try {
								Uri uri = Uri.parse("https://apps.example/android/emulators/" + packageName + ".apk");
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
						}
					})
					.setNegativeButton(R.string.cancel, new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
		}
	}

	/**
	 * Deletes a file, or a directory with its contents depth-first, since a directory must be
	 * empty before it can be deleted.
	 */
	private void deleteAll(File path) {
		if (path.exists()) {
			if (path.isFile()) {
				path.delete();
				return;
			}
			File[] files=path.listFiles();
			for(File file : files) {
				deleteAll(file);
			}
			path.delete();
		}
	}

	private void deleteROMFile() {
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.cancel)
		.setTitle(getString(R.string.delete) + ":" + filename)
		.setMessage(R.string.are_you_sure_to_delete_this_rom)
		.setPositiveButton(R.string.ok, new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Refuses to delete when filename resolves outside the download folder.
				if (!isInsidePath(path, filename)) {
					Toast.makeText(DetailPage.this, R.string.delete_failed, Toast.LENGTH_LONG).show();
					return;
				}
				try {
					// Both the partial file and the finished file are removed, so the screen
					// returns to a clean download state.
					File[] files = {
							new File(path + filename + ".downloading"),
							new File(path + filename)
					};
					for (File file : files) {
						deleteAll(file);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(DetailPage.this, R.string.delete_failed, Toast.LENGTH_LONG).show();
					return;
				}
				existed_file.setVisibility(View.GONE);
				action_bar.setVisibility(View.GONE);
				path_bar.setVisibility(View.VISIBLE);
				path_btn.setEnabled(true);
				download_btn.setVisibility(View.VISIBLE);
			}
		})
		.setNegativeButton(R.string.cancel, new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.show();
	}

	// 以下是GBA模拟器BIOS相关的功能
	private final Runnable downloadGbaBiosFailed = new Runnable() {
		public void run() {
			downloadGbaBiosFailed();
		}
	};

	private final Runnable downloadGbaBiosSuccess = new Runnable() {
		public void run() {
			downloadGbaBiosSuccess();
		}
	};

	private final Runnable downloadGbaBiosCanceled = new Runnable() {
		public void run() {
			downloadGbaBiosCanceled();
		}
	};

	/**
	 * Holds the visibility of existed_file, action_bar, path_bar and download_btn, in that order,
	 * from before a BIOS download, so they can be restored afterwards.
	 */
	private final int[] visibilityStates = new int[4];
	private Button setting_gba_bios;
	private Button download_psx_bios;

	/**
	 * An archive already in the folder is installed directly; otherwise it is downloaded first,
	 * with no Referer, using the shared downloadThread slot.
	 */
	private final View.OnClickListener settingGbaBiosClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			File file = new File(path + "gba_bios.zip");
			if (file.exists()) {
				settingGbaBios();
			} else if (downloadThread == null) {
				saveVisibilityStates();
				progress_bar.setIndeterminate(true);
				downloadThread = new DownloadThread(C.getGbaBiosUrl(DetailPage.this), null, "gba_bios.zip", downloadGbaBiosFailed, downloadGbaBiosCanceled, downloadGbaBiosSuccess);
				downloadThread.start();
			}
		}
	};

	private void downloadGbaBiosFailed() {
		downloadGbaBiosCanceled();
		Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
	}

	/**
	 * Restores the screen first, then installs the downloaded archive.
	 */
	private void downloadGbaBiosSuccess() {
		downloadGbaBiosCanceled();
		settingGbaBios();
	}
	
	private void unzipGbaBios() throws IOException {
		// Each data entry is copied in 4 KB blocks; directory entries are skipped.
		@SuppressWarnings("resource")
		ZipFile zfile = new ZipFile(path + "gba_bios.zip");
		Enumeration<? extends ZipEntry> zList = zfile.entries();
		byte[] buf = new byte[4096];
		while(zList.hasMoreElements()) {
			ZipEntry ze = zList.nextElement();
			if(ze.isDirectory()) {
				continue;
			} else {
				// only the first file entry is extracted
				OutputStream os = new BufferedOutputStream(new FileOutputStream("/sdcard/roms/gba/gba_bios.bin"));
				InputStream is = new BufferedInputStream(zfile.getInputStream(ze));
				int readLen = 0;
				while ((readLen = is.read(buf)) != -1) {
					os.write(buf, 0, readLen);
				}
				is.close();
				os.close();
				zfile.close();
				return;
			}
		}
		zfile.close();
	}

	/**
	 * If one particular GBA emulator package is installed, the archive is unpacked for it;
	 * otherwise the archive is handed to a BIOS action. The success toast follows either branch,
	 * and any exception, such as no activity for the action, shows the failure toast.
	 */
	private void settingGbaBios() {
		try {
			try {
				getPackageManager().getPackageInfo("com.tiger.gba", 0);
				unzipGbaBios();
			} catch (PackageManager.NameNotFoundException e) {
				Intent intent = new Intent("com.androidemu.gba.action.SPECIFY_BIOS");
				intent.setDataAndType(Uri.fromFile(new File(path + "gba_bios.zip")), "application/x-gba-rom");
				startActivity(intent);
			}
			Toast.makeText(this, R.string.setting_gba_bios_success, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.setting_gba_bios_failed, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Used for cancel, failure and success, so the slot is always freed and the saved views always
	 * come back.
	 */
	private void downloadGbaBiosCanceled() {
		downloadThread = null;
		restoreVisibilityStates();
	}

	/**
	 * Must run before restoreVisibilityStates, which reads the array this fills.
	 */
	private void saveVisibilityStates() {
		visibilityStates[0] = existed_file.getVisibility();
		visibilityStates[1] = action_bar.getVisibility();
		visibilityStates[2] = path_bar.getVisibility();
		visibilityStates[3] = download_btn.getVisibility();
		existed_file.setVisibility(View.GONE);
		action_bar.setVisibility(View.GONE);
		path_bar.setVisibility(View.GONE);
		download_btn.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		if (typeid == 3) {
			setting_gba_bios.setVisibility(View.GONE);
		} else if (typeid == 14) {
			download_psx_bios.setVisibility(View.GONE);
		}
	}

	private void restoreVisibilityStates() {
		progress.setVisibility(View.GONE);
		existed_file.setVisibility(visibilityStates[0]);
		action_bar.setVisibility(visibilityStates[1]);
		path_bar.setVisibility(visibilityStates[2]);
		download_btn.setVisibility(visibilityStates[3]);
		if (typeid == 3) {
			// The BIOS button comes back for GBA even though saveVisibilityStates did not record
			// it.
			setting_gba_bios.setVisibility(View.VISIBLE);
		}
	}

	// 以下是选择文件夹功能相关的设定
	private File[] dirs;

	/**
	 * Lists the directories in dirs; a null array, which listFiles returns for an unreadable
	 * folder, counts as an empty list.
	 */
	private final BaseAdapter listAdapter = new BaseAdapter() {
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			File dir = dirs[position];

			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.dir_list_item, null);
			} else {
				view = convertView;
			}
			TextView name = (TextView)view.findViewById(R.id.name);
			name.setText(dir.getName());
			return view;
		}

		public long getItemId(int position) {
			return position;
		}

		public Object getItem(int position) {
			return dirs[position];
		}

		public int getCount() {
			return dirs != null ? dirs.length : 0;
		}

	};

	/**
	 * The dirview text doubles as the current folder: the up, new-folder and OK handlers all read
	 * it back.
	 */
	private void listSortedFiles(TextView dirview, File dir) {
		dirview.setText(dir.getPath());
		dirs = dir.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
		if (dirs != null) {
			Arrays.sort(dirs, new Comparator<File>() {
				public int compare(File file1, File file2) {
					// File.compareTo orders by path string, so folders appear in name order.
					return file1.compareTo(file2);
				}
			});
		}
		listAdapter.notifyDataSetChanged();
	}

	private void openPathDialog() {
		// Falls back to the external storage root when the saved folder cannot be made.
		if (!checkPath(path)) {
			path = Environment.getExternalStorageDirectory().getPath();
		}
		View folderDialogView = getLayoutInflater().inflate(R.layout.folder_dialog, null);

		final TextView dirview = (TextView) folderDialogView.findViewById(R.id.directory);

		listSortedFiles(dirview, new File(path));

		ImageButton folderAdd = (ImageButton) folderDialogView.findViewById(R.id.folder_add);
		ImageButton folderUp = (ImageButton) folderDialogView.findViewById(R.id.folder_up);

		ListView dirlist = (ListView) folderDialogView.findViewById(R.id.list);

		dirlist.setAdapter(listAdapter);

		final View.OnClickListener folderAddClickListener = new View.OnClickListener() {

			public void onClick(View v) {
				View view = getLayoutInflater().inflate(R.layout.new_folder, null);
				TextView pathname = (TextView)view.findViewById(R.id.pathname);
				final EditText foldername = (EditText)view.findViewById(R.id.foldername);
				pathname.setText(dirview.getText());
				final OnClickListener saveClickListener = new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						File dir = new File(dirview.getText().toString());
						File newDir = new File(dir, foldername.getText().toString());
						// The new folder is made inside the folder now shown, and the list is
						// refreshed so it appears.
						newDir.mkdir();
						listSortedFiles(dirview, dir);
					}
				};
				final AlertDialog dialog = new AlertDialog.Builder(DetailPage.this)
				.setTitle(R.string.new_folder)
				.setView(view)
				.setPositiveButton(R.string.ok, saveClickListener)
				.setNegativeButton(R.string.cancel, null)
				.create();
				foldername.setFilters(new InputFilter[] {
						new InputFilter() {
							public CharSequence filter(CharSequence source,
									int start, int end, Spanned dest,
									int dstart, int dend) {
								CharSequence result = "";
								String forbiddens = "\\/:*?<>\"|";
								// A single typed character from the forbidden set is dropped, e.g.
								// typing "/" returns "" and the field is unchanged.
								if (forbiddens.contains(source.subSequence(start, end))) {
									return result;
								} 
								result = source.subSequence(start, end);
								// Otherwise the text is kept, and any spans are copied so styled
								// input keeps its styling.
								if (source instanceof Spanned) {
									SpannableString sp = SpannableString.valueOf(result);
									TextUtils.copySpansFrom((Spanned)source, start, end, Object.class, sp, 0);
									result = sp;
								} else if (source instanceof Spannable) {
									SpannableString sp = SpannableString.valueOf(result);
									TextUtils.copySpansFrom((Spannable)source, start, end, Object.class, sp, 0);
									result = sp;
								}
								return result;
							}
						}
				});
				foldername.setOnKeyListener(new OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_ENTER) {
							// Enter saves and closes just like OK; returning false still lets the
							// key reach the field.
							saveClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
							dialog.dismiss();
						}
						return false;
					}
				});
				foldername.addTextChangedListener(new TextWatcher() {

					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					public void afterTextChanged(Editable s) {
						// OK is enabled only while the name is non-empty.
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(s.length() > 0);
					}
				});
				dialog.show();
			}
		};

		final View.OnClickListener folderUpClickListener = new View.OnClickListener() {

			public void onClick(View v) {
				// At the root getParentFile returns null, so the list stays put.
				File file = new File(dirview.getText().toString()).getParentFile();
				if (file != null) {
					listSortedFiles(dirview, file);
				}
			}

		};

		final AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				File file = dirs[position];
				listSortedFiles(dirview, file);
			}

		};

		folderAdd.setOnClickListener(folderAddClickListener);
		folderUp.setOnClickListener(folderUpClickListener);
		dirlist.setOnItemClickListener(listItemClickListener);

		new AlertDialog.Builder(this)
		.setIcon(R.drawable.folder)
		.setTitle(R.string.download_to)
		.setView(folderDialogView)
		.setPositiveButton(R.string.ok, new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				path = dirview.getText().toString();
				// A trailing slash is added so path + filename forms a full path, e.g.
				// "/sdcard/roms" becomes "/sdcard/roms/".
				if (!path.endsWith("/")) {
					path += "/";
				}
				path_view.setText(getString(R.string.download_to) + " " + path);
				File file = new File(path + filename);
				// If the ROM already exists in the chosen folder, the screen switches to the
				// existing-file state.
				if (file.exists()) {
					path_bar.setVisibility(View.GONE);
					download_btn.setVisibility(View.GONE);
					existed_file.setVisibility(View.VISIBLE);
					action_bar.setVisibility(View.VISIBLE);
				}
			}
		})
		.setNegativeButton(R.string.cancel, new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	private void freshProgress() {
		// Percent and total are shown only when the length is known; otherwise only the bytes read
		// so far.
		if (totalBytes > 0) {
			progress_bar.setIndeterminate(false);
			progress_bar.setProgress(percent);
			percent_view.setText(percent + "%");
			bytes_view.setText(sizeToString(readAllBytes) + "/" + sizeToString(totalBytes));
		} else {
			bytes_view.setText(sizeToString(readAllBytes));
		}
		// estimatedTime stays -1 until a positive speed is measured, and until then the time view
		// keeps its previous text.
		if (estimatedTime >= 0) {
			time_view.setText(timeToString(estimatedTime));
		}
		speed_view.setText(sizeToString(speed) + "/s");
	}
}
