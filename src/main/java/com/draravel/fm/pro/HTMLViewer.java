package com.draravel.fm.pro;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.draravel.fm.core.ThemeManager;
import com.draravel.fm.core.WebViewChecker;

/**
 * Shows a page in a WebView under a title bar with a close button. Subclasses name the title and
 * load the page.
 */
public abstract class HTMLViewer extends BaseActivity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeManager.applyActivityTheme(this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);

		initTitle((TextView) findViewById(R.id.title));

		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// A WebView whose databases cannot be opened crashes on some levels, so the viewer closes
		// with a message instead.
		if (!WebViewChecker.isWebViewReady(this)) {
			Toast.makeText(this, R.string.operation_failed, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		webView = (WebView) findViewById(R.id.webView);
		// With a client set, followed links open in this view instead of a browser.
		webView.setWebViewClient(new WebViewClient());
		onLoad(webView);
	}

	/**
	 * BACK goes back through the pages seen first, and closes the viewer on the first page.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected abstract void initTitle(TextView titleView);

	protected abstract void onLoad(WebView webView);
}
