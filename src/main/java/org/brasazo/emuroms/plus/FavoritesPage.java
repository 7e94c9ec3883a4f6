/*
 * Shows the saved favorites of one ROM type in a list and opens a detail screen when an entry is
 * tapped. The type comes from the launching intent and drives the header icon, the title and the
 * database query. Queries run on a background thread, and the resulting cursor is handed to the
 * list on the UI thread. A header row becomes visible only when the result is empty. Once the
 * adapter exists, every resume repeats the query.
 */
package org.brasazo.emuroms.plus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class FavoritesPage extends Activity {
	private DbAdapter db;
	private SimpleCursorAdapter adapter;
	private int typeid;
	private View no_more;
	private View no_more_msg;
	/**
	 * Latest cursor from db.list. The loader threads write it and onDestroy closes it.
	 */
	private Cursor cursor;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorites);
		db = DbAdapter.open(getApplicationContext());
		initTopViews();
		initList();
		initFooterView();
    }
	@Override
	protected void onDestroy() {
		if(cursor!=null) cursor.close();
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The loader started by initList creates the adapter, so it is still null on the first
		// resume and this reload only runs on later ones. no_more is assigned in the same
		// UI-thread task as the adapter, so it is set whenever the adapter is.
		if(adapter!=null) {
			final ProgressDialog pd = 
				ProgressDialog.show(this, 
						getText(R.string.favorites), getText(R.string.loading));
			new Thread() {
				public void run() {
					cursor = db.list(typeid);
					runOnUiThread(new Runnable() {
						public void run() {
							// changeCursor closes the previous cursor, so only the newest one
							// stays open.
							adapter.changeCursor(cursor);
							adapter.notifyDataSetChanged();
							if(adapter.getCount()==0){
								no_more.setVisibility(View.VISIBLE);
								no_more_msg.setVisibility(View.VISIBLE);
							}else{
								no_more.setVisibility(View.GONE);
								no_more_msg.setVisibility(View.GONE);
							}
							pd.cancel();
						}
					});
				}
			}.start();
		}
	}
	private void initTopViews() {
		// Defaults to 0 when the launching intent carries no type. It indexes both arrays below,
		// so it must be within their bounds.
		typeid = getIntent().getIntExtra("type", 0);
		ImageView top_icon = (ImageView) findViewById(R.id.favorites_top_icon);
		TextView top_title = (TextView) findViewById(R.id.favorites_top_title);
		TextView top_subtitle = (TextView) findViewById(R.id.favorites_top_subtitle);
		
		Typeface tf = 
			Typeface.createFromAsset(getAssets(), "fonts/Storopia.ttf");
		SharedPreferences sp = 
			PreferenceManager.getDefaultSharedPreferences(this);
		// A view with keepScreenOn keeps the screen awake while it is shown, so the keep_awake
		// preference (default on) applies to this whole page.
		top_title.setKeepScreenOn(sp.getBoolean("keep_awake", true));
		top_title.setTypeface(tf);
		top_subtitle.setTypeface(tf);
		
		top_icon.setImageResource(C.TYPE_ICON_IDS[typeid]);
		top_title.setText(C.TYPE_STRINGS[typeid]);
		top_subtitle.setText(R.string.favorites);
	}
	private final SimpleCursorAdapter.ViewBinder 
	viewBinder = new SimpleCursorAdapter.ViewBinder() {
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			// Only the picture column is bound to a WebView. Returning false for the other views
			// lets the adapter set their text as usual.
			if(view instanceof WebView) {
				((WebView)view).getSettings().setJavaScriptEnabled(true);
				((WebView)view).getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
				((WebView)view).getSettings().setAppCacheEnabled(true);
				((WebView)view).getSettings().setAppCacheMaxSize(100*1024*1024);
				// escape the picture url so it cannot break out of the script's string literal
				String pic = cursor.getString(columnIndex);
				// Backslashes are doubled before quotes are escaped, so the backslashes added for
				// quotes are not doubled again. For example, it's becomes it\'s, and a < becomes
				// \x3c, so no closing script tag can appear.
				if(pic != null)
					pic = pic.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c");
				((WebView)view).loadDataWithBaseURL("", 
						"<body style=\"margin:0;border:0;padding:0;\">" +
						"<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"72\" height=\"72\">" +
						"<tr><td valign=\"middle\">" +
						"<img id=\"p\" src=\"file:///android_asset/images/unknown.png\" width=\"72\" />" +
						"<script type='text/javascript'>" +
						"var pic = new Image();" +
						"pic.src = '"
						+ pic +
						"';" +
						"pic.onload = function() {" +
						"document.getElementById('p').src=pic.src;}" +
						"</script>" +
						"</td></tr></table>" +
						"</body>", "text/html", "utf-8", null);
				((WebView)view).setFocusable(false);
				((WebView)view).setFocusableInTouchMode(false);
				((WebView)view).setClickable(false);
				((WebView)view).setBackgroundColor(Color.TRANSPARENT);
				// The page shows a bundled placeholder and swaps in the remote picture only once
				// it has loaded. Returning true tells the adapter this view is fully bound.
				return true;
			}
			return false;
		}	
	};
	private void initList() {
		final ProgressDialog pd = 
			ProgressDialog.show(this, 
					getText(R.string.favorites), getText(R.string.loading));
		new Thread() {
			public void run() {
				cursor = db.list(typeid);
				runOnUiThread(new Runnable() {
					public void run() {
						// The four columns map in order onto the four row views: title, icon,
						// language and file size.
						adapter = new SimpleCursorAdapter(
							FavoritesPage.this, R.layout.list_item, cursor, 
							new String[]{
								"title", "title_pic", "lang", "filesize"},
							new int[]{
								R.id.title, R.id.icon, R.id.language, R.id.filesize});
						adapter.setViewBinder(viewBinder);
						ListView list = (ListView) findViewById(R.id.favorites_list);
						no_more = getLayoutInflater().inflate(R.layout.no_more, null);
						no_more_msg = no_more.findViewById(R.id.no_more_msg);
						// The no_more header shows only for an empty result. onResume repeats this
						// check after each reload.
						if(cursor.getCount()==0){
							no_more.setVisibility(View.VISIBLE);
							no_more_msg.setVisibility(View.VISIBLE);
						}else{
							no_more.setVisibility(View.GONE);
							no_more_msg.setVisibility(View.GONE);
						}
						// Added as a non-selectable header, so it occupies position 0 even when
						// hidden and shifts every data row down by one.
						list.addHeaderView(no_more, null, false);
						list.setHeaderDividersEnabled(true);
						list.setAdapter(adapter);
						list.setOnItemClickListener(itemClickListener);
						pd.cancel();
					}
				});
			}
		}.start();
	}
	private void initFooterView() {
		ViewGroup footer = (ViewGroup) findViewById(R.id.favorites_footer);
		AdManager.setAdViews(this, footer);
	}
	private final AdapterView.OnItemClickListener
	itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, 
				int position, long id) {
			// Subtract one for the header: tapping the first favorite gives position 1, which is
			// adapter item 0.
			Cursor item = (Cursor) adapter.getItem(position-1);
			String id_ = item.getString(item.getColumnIndex("id"));
			int type_ = item.getInt(item.getColumnIndex("type"));
			String title_ = item.getString(item
					.getColumnIndex("title"));
			String title_pic_ = item.getString(item
					.getColumnIndex("title_pic"));
			String lang_ = item.getString(item.getColumnIndex("lang"));
			String filesize_ = item.getString(item
					.getColumnIndex("filesize"));
			openDetailPage(id_, type_, title_, title_pic_, lang_, filesize_);
		}	
	};
	public void openDetailPage(String id, int type, 
			String title, String pic, String lang, String filesize) {
		Intent intent = new Intent(this, DetailPage.class);
		intent.putExtra("id", id);
		intent.putExtra("type", typeid);
		intent.putExtra("title", title);
		intent.putExtra("title_pic", pic);
		intent.putExtra("lang", lang);
		intent.putExtra("filesize", filesize);
		startActivity(intent);
	}
}
