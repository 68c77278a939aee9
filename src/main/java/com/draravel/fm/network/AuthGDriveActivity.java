/*
 * Runs the Google Drive sign-in in a WebView. It loads the authorize url with GDriveInfo's client
 * id, its redirect uri and the drive scope, then reads the title of each page that finishes
 * loading. It closes the activity once a title reports success or denial. Pages with any other
 * title are left alone, so the user can move through the sign-in and consent forms.
 */
package com.draravel.fm.network;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.conflit.check.ConflictCommons;
import com.draravel.fm.pro.BaseActivity;
import com.draravel.fm.pro.R;

/**
 * Google Drive sign-in: shows the OAuth 2 authorize page with the out-of-band redirect, so the
 * result is shown in the title of the last page: "Success code=..." returns the code as the
 * "accessCode" extra with RESULT_OK, "Denied ..." returns RESULT_CANCELED.
 */
public class AuthGDriveActivity extends BaseActivity {

	private static final String URI_AUTHORIZE = "https://accounts.google.com/o/oauth2/auth";

	private static final String SCOPE = "https://www.googleapis.com/auth/drive";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.box_authentication);

		WebView webView = (WebView) findViewById(R.id.loginWebView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				// A page may have no title yet; that load is skipped and a later onPageFinished is
				// checked again.
				String title = view.getTitle();
				if (title == null) {
					return;
				}

				if (title.startsWith("Success code=")) {
					Intent data = new Intent();
					// Everything after the prefix, trimmed, is the code; the title "Success
					// code=4/abc " gives "4/abc".
					data.putExtra("accessCode", title.substring("Success code=".length()).trim());
					setResult(RESULT_OK, data);
					finish();
				} else if (title.startsWith("Denied")) {
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});

		// The scope is encoded as well, since its value holds ":" and "/".
		String url = URI_AUTHORIZE + "?response_type=code&client_id=" + Uri.encode(GDriveInfo.CLIENT_ID)
				+ "&redirect_uri=" + Uri.encode(GDriveInfo.REDIRECT_URI) + "&scope=" + Uri.encode(SCOPE);
		webView.loadUrl(ConflictCommons.getServiceUrl(url));
	}
}
