/*
 * Replaces the WebView's JavaScript alert dialog with a long toast on the app context, and
 * confirms the alert at once so the page script continues without waiting.
 */
package com.zenlator.android.webapp;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

public final class AlertChromeClient extends WebChromeClient {
	private WebApp app;

	public AlertChromeClient(WebApp app) {
		this.app = app;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message,
			JsResult result) {
		Toast.makeText(app, message, Toast.LENGTH_LONG).show();
		result.confirm();
		return true;
	}
}
