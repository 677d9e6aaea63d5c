/*
 * Sets up a JavaScript-enabled WebView for one tab, with WebView's own cache turned off, and
 * leaves page loading and back history to its WebAppViewClient. The constructor and navigate start
 * a load by clearing the client's history and calling its shouldOverrideUrlLoading with the tab's
 * start URL. That happens only when the loading screen is requested, or the client's onStartPage
 * flag is false and the view is not already showing the ResourceCache file for that URL. goBack
 * drops the newest history entry and reloads the one beneath it.
 */
package com.zenlator.android.webapp;

import android.annotation.SuppressLint;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zenlator.android.webapp.cache.ResourceCache;
import com.zenlator.android.webapp.config.Tab;
import com.zenlator.android.webapp.url.UrlHelper;

import java.io.File;

@SuppressLint("SetJavaScriptEnabled")
public final class CachedWebView extends WebView {
	/**
	 * Taken from the tab's homeWhenHidden setting and left package-visible for other code in the
	 * package.
	 */
	boolean keepCache;
	private WebAppViewClient client;
	private ResourceCache files;
	private String url;

	public CachedWebView(int pageIndex, WebApp app, ResourceCache files,
			UrlHelper urlHandler, String url, boolean homeWhenHidden) {
		super(app);
		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		this.files = files;
		this.url = url;
		keepCache = homeWhenHidden;
		getSettings().setJavaScriptEnabled(true);
		getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		getSettings().setSupportMultipleWindows(true);
		getSettings().setSupportZoom(false);
		setVerticalScrollBarEnabled(true);
		setHorizontalScrollBarEnabled(false);
		setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		client = new WebAppViewClient(pageIndex, app, files, urlHandler, url);
		setWebViewClient(client);
		setWebChromeClient(new AlertChromeClient(app));
		// Passes false, so this first load happens only if the client's onStartPage flag is not
		// set.
		reload(false);
	}

	public CachedWebView(Tab page, WebApp app, ResourceCache files,
			UrlHelper urlHandler) {
		this(page.getIndex(), app, files, urlHandler, page.getUrl(),
				page.isHomeWhenHidden());
	}

	public void reload(boolean showLoadingScreen) {
		if (showLoadingScreen || !client.onStartPage) {
			navigate(showLoadingScreen);
		}
	}

	public void navigate(boolean showLoadingScreen) {
		if (showLoadingScreen || !client.onStartPage) {
			File f = files.fileFor(url);
			// The address compared with getUrl() is the local copy from ResourceCache, as a file:
			// URL, not the remote URL.
			String loc = "file://" + f.getAbsolutePath();
			if (!loc.equals(getUrl())) {
				client.history.clear();
				client.shouldOverrideUrlLoading(this, url);
			}
		}
	}

	@Override
	public boolean canGoBack() {
		return client.canGoBack();
	}

	@Override
	public void goBack() {
		if (client.canGoBack()) {
			// The last history entry is the page now shown, so it is removed first, and the entry
			// below it is loaded. The loaded address is not pushed again here.
			client.history.removeElementAt(client.history.size() - 1);
			client.shouldOverrideUrlLoading(this,
					client.history.elementAt(client.history.size() - 1));
		}
	}
}
