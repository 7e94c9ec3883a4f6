/*
 * Hosts three tabs, each an embedded activity (online list, favorites, downloaded) given the same
 * ROM type index. The last chosen tab is kept in the curtab preference so it is reopened next
 * time.
 */
package org.brasazo.emuroms.plus;

import android.app.ActivityGroup;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

public class ListTabPage extends ActivityGroup {
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_page);
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        TabHost tabhost = (TabHost)findViewById(R.id.tab_host);
        // Passing the local activity manager is required for tabs whose content is an Intent.
        tabhost.setup(getLocalActivityManager());
        TabWidget tabs = (TabWidget)findViewById(android.R.id.tabs);
        final int typeid;
        Uri data = getIntent().getData();
        // Without a data URI the type comes from the int extra (default 0); otherwise it comes
        // from the URI's type query parameter through C.getTypeId.
        if (data == null) {
        	typeid = getIntent().getIntExtra("type", 0);
        }
        else {
        	typeid = C.getTypeId(data.getQueryParameter("type"));
        }
        if ((typeid < 0) || (typeid > C.ROM_TYPE.length)) {
			Toast.makeText(this, R.string.not_support_the_type_rom, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
        View tabIndicator;
        TabHost.TabSpec tab;
        // Only the first tab uses the tab_indicator_f layout; the others share tab_indicator.
        tabIndicator = getLayoutInflater().inflate(R.layout.tab_indicator_f, tabs, false);
        ((TextView)tabIndicator.findViewById(R.id.title)).setText(R.string.online);
        Intent intent = new Intent(this, ListPage.class);
        intent.putExtra("type", typeid);
        tab = tabhost.newTabSpec("ONLINE")
        		.setIndicator(tabIndicator)
        		.setContent(intent);
        tabhost.addTab(tab);
        tabIndicator = getLayoutInflater().inflate(R.layout.tab_indicator, tabs, false);
        ((TextView)tabIndicator.findViewById(R.id.title)).setText(R.string.favorites);
        Intent favoritesIntent = new Intent(this, FavoritesPage.class);
        favoritesIntent.putExtra("type", typeid);
        tab = tabhost.newTabSpec("FAVORITES")
        		.setIndicator(tabIndicator)
        		.setContent(favoritesIntent);
        tabhost.addTab(tab);
        tabIndicator = getLayoutInflater().inflate(R.layout.tab_indicator, tabs, false);
        ((TextView)tabIndicator.findViewById(R.id.title)).setText(R.string.downloaded);
        Intent downloadedIntent = new Intent(this, DownloadedPage.class);
        downloadedIntent.putExtra("type", typeid);
        tab = tabhost.newTabSpec("DOWNLOADED")
        		.setIndicator(tabIndicator)
        		.setContent(downloadedIntent);
        tabhost.addTab(tab);
        // Restoring before the listener is attached means this call does not write the preference
        // back.
        int curtab = sp.getInt("curtab", 0);
        tabhost.setCurrentTab(curtab);
        tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				// Indices follow the order the tabs were added, 0 to 2; an unknown tag stores 0.
				int curtab = 0;
				if (tabId.equals("ONLINE")) {
					curtab = 0;
				}
				else if (tabId.equals("FAVORITES")) {
					curtab = 1;
				}
				else if (tabId.equals("DOWNLOADED")) {
					curtab = 2;
				}
				// commit writes synchronously, so the saved tab is on disk before the handler
				// returns.
				sp.edit().putInt("curtab", curtab).commit();	
			}
		});
    }
}
