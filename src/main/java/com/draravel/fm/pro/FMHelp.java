/*
 * Help screen built on HTMLViewer that sets a fixed title and loads the file manager help page
 * into its WebView.
 */
package com.draravel.fm.pro;

import android.webkit.WebView;
import android.widget.TextView;

public class FMHelp extends HTMLViewer {

	@Override
	protected void initTitle(TextView titleView) {
		titleView.setText("File Manager Help");
	}
	
	@Override
	protected void onLoad(WebView webView) {
		webView.loadUrl("http://www.help.example/filemanager/fm/overview.html");
	}

}
