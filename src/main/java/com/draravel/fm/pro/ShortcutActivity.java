/*
 * Opens the file named by a VIEW intent and then closes itself, using a transparent theme so
 * nothing of its own shows. The first intent and any later ones delivered to the running instance
 * both go through viewFileByIntent.
 */
package com.draravel.fm.pro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.draravel.fm.core.Constants;
import com.draravel.fm.core.FileParser;
import com.draravel.fm.core.NavigateHelper;

public class ShortcutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is chosen before super.onCreate, and any value other than "THEME_LIGHT" gives
		// the dark transparent style.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String theme = prefs.getString("theme", Constants.THEME_DEFAULT);
		if ("THEME_LIGHT".equals(theme)) {
			setTheme(R.style.AppTheme_Light_Transparent);
		} else {
			setTheme(R.style.AppTheme_Dark_Transparent);
		}
		
		super.onCreate(savedInstanceState);
		
		viewFileByIntent(getIntent());
	}	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		viewFileByIntent(intent);
	}

	private void viewFileByIntent(Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = intent.getData();

			if (uri != null) {
				String path = uri.toString();
				// For a URI containing the package name, only the text after the first '=' is
				// decoded, so "...?f=/sdcard/a.txt" yields "/sdcard/a.txt"; without a '=' the
				// activity finishes.
				if (path.contains("com.draravel.fm")) {
					int index = path.indexOf('=');
					if (index > 0) {
						openFile(FileParser.decodeURI(path.substring(index + 1)));
						return;
					}
				} else {
					openFile(FileParser.decodeURI(path));
					return;
				}
			}
		}
		// Nothing to open: the invisible activity closes instead of staying on top.
		finish();
	}

	private void openFile(String path) {
		Log.i("com.draravel.fm", "Open file by intent: " + path);

		// The activity finishes when NavigateHelper invokes the callback, unless it is already
		// finishing.
		NavigateHelper.openFile(this, path, new NavigateHelper.CallBack() {
			public void callBack() {
				if (!isFinishing()) {
					finish();
				}
			}
		});
	}
}
