/*
 * Shows one ROM type's online list in a WebView whose HTML is built in code and loaded against the
 * app assets. The page script drives it through the emuroms JavaScript interface: getList,
 * getResult, getPage, setPage, openDetailPage and downloadPackage. Results are signalled back by
 * calling the script's listCallback or errorCallback. getList answers from the DbAdapter cache
 * when it can, and otherwise calls the remote list method. Replies are cached, then shown only if
 * page and language still match, and a first remote error switches the client to the backup server
 * and retries.
 */
package org.brasazo.emuroms.plus;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import hprose.client.HproseHttpClient;
import hprose.common.HproseCallback;
import hprose.common.HproseErrorEvent;
import hprose.common.HproseResultMode;

public class ListPage extends Activity {
	
	private String type;
	private DbAdapter db;
	private int language;
	private int typeid;
	private WebView list;
	private final HproseHttpClient client = new HproseHttpClient();
	/**
	 * Latest list reply for the page script, read through getResult; null until getList or
	 * hproseCallback fills it.
	 */
	private String result;
	/**
	 * Set on the first remote error and never cleared, so the switch to the backup server happens
	 * once and later errors go straight to errorCallback.
	 */
	private boolean backupServer = false;
	/**
	 * Page index sent with every request; the page script changes it through setPage and a
	 * language change resets it to 0.
	 */
	private int page = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		db = DbAdapter.open(getApplicationContext());
		client.useService(C.getHproseServerUrl(this));
		client.setTimeout(5000);
		initTopViews();
		// initTopViews calls finish for an unsupported type; returning here keeps the list and
		// footer from being built for a closing activity.
		if (isFinishing()) {
			return;
		}
		initList();
		initFooterView();
	}
	
	private void initTopViews() {
        Intent intent = getIntent();
        // A VIEW intent carries the type as a query parameter of its data URI; other launches pass
        // the index as the int extra type, defaulting to 0.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
        	typeid = C.getTypeId(intent.getData().getQueryParameter("type"));
        	// Valid indices run from 0 to length minus one; with four ROM types an index of 4
        	// shows the toast and closes the activity.
        	if ((typeid < 0) || (typeid >= C.ROM_TYPE.length)) {
    			Toast.makeText(this, R.string.not_support_the_type_rom, Toast.LENGTH_LONG).show();
    			finish();
    			return;
    		}
        }
        else {
        	typeid = intent.getIntExtra("type", 0);
        }
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		language = sp.getInt("language", 0);
		final ImageView top_icon = (ImageView)this.findViewById(R.id.top_icon);
		final TextView top_title = (TextView)this.findViewById(R.id.top_title);
		final TextView lang = (TextView)this.findViewById(R.id.language);
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Storopia.ttf");
		top_title.setKeepScreenOn(sp.getBoolean("keep_awake", true));
		top_title.setTypeface(tf);
		lang.setTypeface(tf);
		type = C.ROM_TYPE[typeid];
		top_icon.setImageResource(C.TYPE_ICON_IDS[typeid]);
		top_title.setText(C.TYPE_STRINGS[typeid]);
		lang.setText(C.LANGUAGES[language]);
		lang.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(ListPage.this).setItems(C.LANGUAGES, new AlertDialog.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						// Picking the current language again does nothing; otherwise the page
						// index is reset to 0, the choice saved and the WebView document rebuilt,
						// so a reply still in flight for the old page or language fails the match
						// in hproseCallback and is only cached.
						if (language != which) {
							language = which;
							lang.setText(C.LANGUAGES[language]);
							page = 0;
							sp.edit().putInt("language", language).commit();
							initList();
						}
					}
				}).show();
			}
		});
		ImageButton search_button = (ImageButton)this.findViewById(R.id.search_button);
		search_button.setOnClickListener(searchClickListener);
	}
	
	private void initList() {
		list = (WebView)findViewById(R.id.list);
		WebSettings settings = list.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		settings.setAppCacheEnabled(true);
		settings.setAppCacheMaxSize(1024 * 1024 * 100);
		settings.setSupportZoom(false);
		settings.setLightTouchEnabled(false);
		settings.setLoadsImagesAutomatically(true);
		settings.setBuiltInZoomControls(false);
		settings.setSupportMultipleWindows(false);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		list.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		StringBuilder sb = new StringBuilder(4096);
		sb.append("<!DOCTYPE html>\n");
		sb.append("<html>\n");
		sb.append("<head>\n");
		sb.append("<meta charset=\"UTF-8\" />\n");
		sb.append("<link rel=\"stylesheet\" href=\"list.css\" type=\"text/css\" />\n");
		sb.append("<style type=\"text/css\">\n");
		sb.append("#list li {}\n");
		sb.append("</style>\n");
		sb.append("</head>\n");
		sb.append("<body>\n");
		sb.append("<div id=\"emulators_download\"><div id=\"emulators_download_link\">");
		// Each promoted emulator for this type becomes an image link whose javascript: URL calls
		// downloadPackage on the bridge with the emulator's index.
		for (int emu_id : C.PROMOTE_EMULATORS[typeid]) {
			sb.append("<a href=\"javascript:window.emuroms.downloadPackage(");
			sb.append(emu_id);
			sb.append(");\">");
			sb.append("<img src=\"images/");
			sb.append(C.EMULATOR_NAMES[emu_id]);
			sb.append(".png\" />");
			sb.append("</a>");
		}
		sb.append("</div>\n");
		sb.append("<div id=\"emulators_download_title\">");
		sb.append(getString(R.string.emulators_download));
		sb.append("</div></div>\n");
		sb.append("<ul id=\"list\"></ul>");
		sb.append("<div id=\"loading\" class=\"show\"><img src=\"images/spinner.png\" class=\"spin\" /><div>");
		sb.append(getString(R.string.loading));
		sb.append("</div></div>");
		sb.append("<div id=\"load_more\" class=\"none\"><a href=\"javascript:loadmore()\">");
		sb.append(getString(R.string.load_more));
		sb.append("</a></div>");
		sb.append("<div id=\"no_connection\" class=\"none\"><img src=\"images/error.png\" /><div>");
		sb.append(getString(R.string.no_connection));
		sb.append("</div><a href=\"javascript:retry()\">");
		sb.append(getString(R.string.retry));
		sb.append("</a></div>");
		sb.append("<div id=\"no_more_result\" class=\"none\"><img src=\"images/error.png\" /><div>");
		sb.append(getString(R.string.no_more_result));
		sb.append("</div></div>");
		sb.append("</body>\n");
		sb.append("<script type=\"text/javascript\" src=\"js/hprose_io_lite.js\"></script>\n");
		sb.append("<script type=\"text/javascript\" src=\"js/list.js\"></script>\n");
		sb.append("</html>");
		// The name emuroms must match the window.emuroms calls in the links above and in the page
		// script.
		list.addJavascriptInterface(this, "emuroms");
		list.setWebChromeClient(new WebChromeClient() {
			// Replaces the WebView's alert handling with a native dialog; because it cannot be
			// cancelled, OK is the only exit and always confirms the JsResult so the script
			// resumes.
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
		    {
				new AlertDialog.Builder(ListPage.this)
			    .setTitle("javaScript dialog")
			    .setMessage(message)
			    .setPositiveButton(android.R.string.ok,
			            new AlertDialog.OnClickListener()
			            {
			                public void onClick(DialogInterface dialog, int which)
			                {
			                	result.confirm();
			                }
			            })
			    .setCancelable(false)
			    .create()
			    .show();
				return true;
		    }
		});
		// The asset base URL lets relative paths such as list.css, images/ and js/ resolve to
		// files in the app's assets.
		list.loadDataWithBaseURL("file:///android_asset/", sb.toString(), "text/html", "utf-8", null);
	}
	
	private void initFooterView() {
		ViewGroup footer = (ViewGroup)findViewById(R.id.footer);
		AdManager.setAdViews(this, footer);
	}
	
	public void openDetailPage(String id, String title, String pic, String lang, String filesize) {
		Intent intent = new Intent(this, DetailPage.class);
		intent.putExtra("id", id);
		intent.putExtra("type", typeid);
		intent.putExtra("title", title);
		intent.putExtra("title_pic", pic);
		intent.putExtra("lang", lang);
		intent.putExtra("filesize", filesize);
		startActivity(intent);
	}
	
	/**
	 * Opens the emulator's APK URL, built from its package name, with ACTION_VIEW; if no installed
	 * app handles the URL, the exception is only logged.
	 */
	public void downloadPackage(int id) {
		String packageName = C.EMULATOR_PACKAGE_NAMES[id];
		try {
			Uri uri = Uri.parse("https://downloads.example/android/emulators/" + packageName + ".apk");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}	
		catch (ActivityNotFoundException e) {
				e.printStackTrace();
		}
    }
	
	private final View.OnClickListener searchClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			ListPage.this.onSearchRequested();
		}
	}; 
	
	public String getResult() {
		return result;
	}
	
	public int getPage() {
		return page;
	}
	
	public void setPage(int value) {
		page = value;
	}
	
	/**
	 * Usually called from the page script off the UI thread: a cached reply for type, page and
	 * language is stored in result and announced at once, while a cache miss starts an
	 * asynchronous remote call whose outcome arrives in hproseCallback or errorEvent.
	 */
	public void getList() {
		result = db.list(type, page, language);
		if (result == null) {
			// The reply is requested as raw serialized bytes rather than decoded objects; the
			// argument order type, page, language fixes the indices hproseCallback reads.
			client.invoke("list", new Object[]{type, page, language}, hproseCallback, errorEvent, byte[].class, HproseResultMode.Serialized);
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						list.loadUrl("javascript:listCallback()");
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	HproseCallback<byte[]> hproseCallback = new HproseCallback<byte[]>() {
		public void handler(final byte[] data, final Object[] args) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						String reply = new String(data, "utf-8");
						// Every reply is cached under the page and language it was requested for,
						// even if the user has moved on.
						db.insert(type, (Integer) args[1], (Integer) args[2], reply);
						// Example: page 2 is requested, then a language change resets page to 0;
						// the late reply has args[1] of 2, fails this check and is not shown.
						if (args[1].equals(page) && args[2].equals(language)) {
							result = reply;
							list.loadUrl("javascript:listCallback()");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	};

	HproseErrorEvent errorEvent = new HproseErrorEvent() {
		public void handler(final String name, final Throwable ex) {
			runOnUiThread(new Runnable() {
				public void run() {
					ex.printStackTrace();
					if (backupServer) {
						list.loadUrl("javascript:errorCallback()");
					}
					else {
						backupServer = true;
						// Retrying through getList checks the cache again before calling the
						// backup server with the same type, page and language.
						client.useService(C.getHproseServerBackupUrl());
						getList();
					}
				}
			});
		}
	};
	
	/**
	 * Passes the current type index as app data under the key type; no initial query is given and
	 * global search is off.
	 */
	@Override
    public boolean onSearchRequested() {
        Bundle appData = new Bundle();
        appData.putInt("type", typeid);
        startSearch(null, false, appData, false);
        return true;
    }
}
