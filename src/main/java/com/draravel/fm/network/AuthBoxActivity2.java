/*
 * Runs the Box sign-in in a WebView. It loads the authorize url, built from BoxHelper2's client id
 * and redirect uri, then checks each navigation and closes the activity as soon as the page heads
 * for the redirect uri. Because the outcome is handed back through setResult, the activity has to
 * be started for a result.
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
 * Box sign-in: shows the OAuth 2 authorize page. When the page sends the browser on to the
 * redirect uri, the code it carries is returned as the "accessCode" extra with RESULT_OK; a
 * redirect without a code (the user denied access) returns RESULT_CANCELED.
 */
public class AuthBoxActivity2 extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.box_authentication);

		WebView webView = (WebView) findViewById(R.id.loginWebView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// the redirect uri is never loaded
				if (url.startsWith(BoxHelper2.REDIRECT_URI)) {
					// getQueryParameter decodes the value, so "code=ab%2Bc" yields "ab+c".
					String code = Uri.parse(url).getQueryParameter("code");
					if (code != null) {
						Intent data = new Intent();
						data.putExtra("accessCode", code);
						setResult(RESULT_OK, data);
					} else {
						setResult(RESULT_CANCELED);
					}
					finish();
					return true;
				}
				return false;
			}
		});

		// Both values are percent-encoded so the redirect uri's ":" and "/" stay inside one query
		// value. The finished url goes through ConflictCommons.getServiceUrl before it is loaded.
		String url = BoxHelper2.URI_AUTHORIZE + "?response_type=code&client_id=" + Uri.encode(BoxHelper2.CLIENT_ID)
				+ "&redirect_uri=" + Uri.encode(BoxHelper2.REDIRECT_URI);
		webView.loadUrl(ConflictCommons.getServiceUrl(url));
	}
}
