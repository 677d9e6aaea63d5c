/*
 * Intercepts every link a tab's WebView follows and decides what to load instead.
 * shouldOverrideUrlLoading runs the parenthesised commands in the link's query string, which may
 * cancel navigation, pick another URL, reload or switch tabs, or fill the cache through the
 * UrlHelper. The URL that survives then goes by scheme to the dialer, the mail sender, the media
 * opener, a cached local file, or a background fetch whose HTML is loaded into the view. Each page
 * shown is recorded in a per-tab history that drives the back button, and finished loads count
 * towards revealing the main view at startup.
 */
package com.zenlator.android.webapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zenlator.android.webapp.cache.ResourceCache;
import com.zenlator.android.webapp.url.UrlHelper;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

public final class WebAppViewClient extends WebViewClient {
   
  private WebApp app;
  private ResourceCache fileCache;
  private UrlHelper urlResolver;
  private String baseUrl;  
  /**
   * The start page as its cache file URL, so the start page is recognised whether it is opened
   * remotely or from the cache.
   */
  private String fileBaseUrl;
  private int tabIndex;

  /**
   * Pages opened in this tab, oldest first, with no consecutive duplicates; the last entry is the
   * current page.
   */
  Vector<String> history;  
  boolean onStartPage = false;

  public WebAppViewClient(int tabIndex, WebApp app, ResourceCache fileCache, UrlHelper urlResolver, String baseUrl) {
    this.tabIndex = tabIndex;
    this.app = app;
    this.fileCache = fileCache;
    this.urlResolver = urlResolver;
    this.baseUrl = baseUrl;
    this.fileBaseUrl = "file://" + this.fileCache.fileFor(baseUrl);

    history = new Vector<String>();
  }
  
/**
 * Going back needs a page before the current one, so a single entry is not enough.
 */
public final boolean canGoBack() {
    if (history.size() > 1) {
      return true;
    }
    return false;
  }

  /**
   * The check on url skips dialer and mail links, which show no page. Opening the start page in
   * either form empties the stack first, so back never leads past it; a page equal to the last
   * entry is not added again, e.g. history [start, a] opening a stays [start, a].
   */
  private void recordHistory(String url, String fileOpened) {
    if ((url.toLowerCase(Locale.ENGLISH).indexOf("tel:") != -1) || (url.toLowerCase().indexOf("mailto:") != -1)) {
      return;
    }

    if ((fileOpened.equals(baseUrl) || fileOpened.equals(fileBaseUrl))) {
      history.clear();
      onStartPage = true;
    } else {
      onStartPage = false;
    }

    if ((history.size() == 0) || (!history.elementAt(history.size() - 1).equals(fileOpened))) {
      history.addElement(fileOpened);
    }
    // Runs after every change, so the back button is hidden right after returning to the start
    // page.
    app.setBackButtonVisible(tabIndex, canGoBack());
  }

  private static boolean cacheErrorResult = false; // true to fail all, false to load uncached
  private static boolean urlHandled = true; // default result of shouldOverrideUrlLoading


  private void loadCachedFile(WebView view, String fileUrl) throws IOException {
    File f = new File(fileUrl.substring(7));      
    if(!f.exists()) {
      fileCache.cacheUrl(fileCache.urlByFile.get(f), fileCache.urlByFile.get(f), true );
    }      
    view.loadUrl(fileUrl);
  }

  @Override
  public final void onPageFinished(WebView view, String url) {
    
    // Once configLoaded is set, each finished load counts in loadState and the main view appears
    // after tabs.length + 1 loads, e.g. 4 loads for 3 tabs; configLoaded is then cleared so later
    // loads stop counting. After more than 15 seconds since startTime, any finished load shows the
    // main view regardless of the count.
    long timeSinceStart = System.currentTimeMillis() - app.startTime;
    if (timeSinceStart > 15000L && app.configLoaded) {
      app.showMainView();
    } else if (app.configLoaded) {
      app.loadState++;
      if ((app.tabs != null && app.loadState >= app.tabs.length + 1)) {
        app.configLoaded = false;
        app.showMainView();
      }
    }
    super.onPageFinished(view, url);
  }

  @Override
  public final void onPageStarted(WebView view, String url, Bitmap favicon) {
    super.onPageStarted(view, url, favicon);
  }

  @Override
  public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    // A failed load closes any loading dialog so it does not stay over the page, and a short toast
    // appends the WebView's error description.
    Log.e("WebView", "onReceiveError: " + description + ": " + failingUrl);
    if (app.progressDialog != null) {
      app.progressDialog.dismiss();
    }
    Toast.makeText(app, app.getString(R.string.pageLoadError) + description, Toast.LENGTH_SHORT).show();
  }

  @Override
  public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
    boolean handledUrlOperation = urlHandled;
    String buildUrl;
    // A link ending in "#" runs no commands and loads nothing.
    if (!url.endsWith("#")) {
      String qstr = "";      
      if (url.indexOf("?") != -1) {
        qstr = url.substring(url.indexOf("?") + 1);
      }
      // For example "page.html?(get,a.html)(load,b.html)" runs get, then load. buildUrl starts as
      // the clicked URL; each command may replace it, or set it to null to cancel navigation, so
      // the last such command wins.
      String commands = URLDecoder.decode(qstr);
      buildUrl = url;
      String finalUrl = url;
      // every "(command,arg,...)" group in the query string is run in order
      while (commands.indexOf("(") != -1) {
        int idx = commands.indexOf("(");
        int idxE = commands.indexOf(")", idx);
        // An unclosed group is no command.
        if (idxE == -1) {
          break;
        }
        String params = commands.substring(idx + 1, idxE).trim();
        commands = commands.substring(idxE + 1);
        StringTokenizer tokens = new StringTokenizer(params, ",", false);
        // An empty group, such as "()", holds no command.
        if (!tokens.hasMoreTokens()) {
          continue;
        }
        // The first token is the command name, so values holds the rest as arguments.
        // StringTokenizer skips empty tokens, so "(load,,x)" has the single argument x.
        String[] values = new String[tokens.countTokens() - 1];
        String command = tokens.nextToken().toLowerCase(Locale.ENGLISH);
        int i = 0;
        while (tokens.hasMoreTokens()) {
          values[i] = tokens.nextToken();
          i++;
        }

        if ("requestfocus".equals(command)) {
          view.requestFocus();
          buildUrl = null;
        }

        if ("backfrominfo".equals(command)) {
          urlResolver.app.showMainView();
          buildUrl = null;
        }
        else if ("browser".equals(command)) {
          finalUrl = UrlHelper.stripQueryParens(finalUrl);
          finalUrl = urlResolver.expandPlaceholders(finalUrl);
          urlResolver.app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl)));
          buildUrl = null;
        }
        else if ("playmedia".equals(command)) {
          finalUrl = UrlHelper.stripQueryParens(finalUrl);
          finalUrl = urlResolver.expandPlaceholders(finalUrl);
          urlResolver.app.openUrl(finalUrl);
          buildUrl = null;
        }
        else if ("get".equals(command) && values.length == 1) {
          urlResolver.loadInBackground(urlResolver.expandPlaceholders(urlResolver.resolveUrl(values[0])));
        }
        else if ("getp".equals(command) && values.length == 1) {
          urlResolver.loadInBackground(urlResolver.expandPlaceholders(UrlHelper.appendParams(urlResolver.resolveUrl(values[0]), qstr)));
        }
        else if ("gets".equals(command) && values.length == 1) {
          urlResolver.load(urlResolver.expandPlaceholders(urlResolver.resolveUrl(values[0])));
        }
        else if ("getsp".equals(command) && values.length == 1) {
          urlResolver.load(urlResolver.expandPlaceholders(UrlHelper.appendParams(urlResolver.resolveUrl(values[0]), qstr)));
        }
        else if ("cancelurl".equals(command)) {
          buildUrl = null;
        }
        else if ("cache".equals(command) && values.length == 2) {
          urlResolver.dispatchInBackground(urlResolver.resolveUrl(values[0]), urlResolver.expandPlaceholders(urlResolver.resolveUrl(values[1])), urlResolver.resourceCache);
          buildUrl = null;
        }
        else if ("cachep".equals(command) && values.length == 2) {
          urlResolver.dispatchInBackground(urlResolver.resolveUrl(values[0]), urlResolver.expandPlaceholders(UrlHelper.appendParams(urlResolver.resolveUrl(values[1]), qstr)), urlResolver.resourceCache);
          buildUrl = null;
        }
        else if ("caches".equals(command) && values.length == 2) {
          UrlHelper.dispatch(urlResolver.resolveUrl(values[0]), urlResolver.expandPlaceholders(urlResolver.resolveUrl(values[1])), urlResolver.resourceCache);
          buildUrl = null;
        }
        else if ("cachesp".equals(command) && values.length == 2) {
          UrlHelper.dispatch(urlResolver.resolveUrl(values[0]), urlResolver.expandPlaceholders(UrlHelper.appendParams(urlResolver.resolveUrl(values[1]), qstr)), urlResolver.resourceCache);
          buildUrl = null;
        }
        else if (("cacheandload".equals(command) || "loadandcache".equals(command)) && values.length == 2) {
          buildUrl = urlResolver.resolveUrl(values[0]);
          UrlHelper.dispatch(buildUrl, urlResolver.expandPlaceholders(UrlHelper.appendParams(urlResolver.resolveUrl(values[1]), qstr)), urlResolver.resourceCache);
        }
        else if ("uncache".equals(command) && values.length == 1) {
          buildUrl = urlResolver.resolveUrl(values[0]);
          urlResolver.resourceCache.remove(buildUrl);
          buildUrl = null;
        }
        else if ("uncacheandload".equals(command) && values.length == 2) {
          buildUrl = urlResolver.resolveUrl(values[0]);
          urlResolver.resourceCache.remove(buildUrl);
          buildUrl = urlResolver.expandPlaceholders(UrlHelper.appendParams(urlResolver.resolveUrl(values[1]), qstr));
        }
        else if ("load".equals(command) && values.length == 1) {
          buildUrl = urlResolver.resolveUrl(values[0]);
          buildUrl = urlResolver.expandPlaceholders(buildUrl);
        }
        else if ("loadp".equals(command) && values.length == 1) {
          buildUrl = urlResolver.resolveUrl(values[0]);
          buildUrl = UrlHelper.appendParams(buildUrl, qstr);
          buildUrl = urlResolver.expandPlaceholders(buildUrl);
        }
        else if ("reloadtab".equals(command) && values.length == 1) {
          int tabNumber = Integer.parseInt(values[0]);
          urlResolver.app.getTab(tabNumber).reload(true);
          buildUrl = null;
        }
        else if ("reloadtabs".equals(command) && values.length == 1) {
          int tabNumber = Integer.parseInt(values[0]);
          urlResolver.app.getTab(tabNumber).navigate(true);
          buildUrl = null;
        }
        else if ("showtab".equals(command) && values.length == 1) {
          int tabNumber = Integer.parseInt(values[0]);
          urlResolver.app.selectTab(tabNumber);
          buildUrl = null;
        }
        else if ("showtab".equals(command) && values.length == 2) {
          int tabNumber = Integer.parseInt(values[0]);
          buildUrl = urlResolver.resolveUrl(values[1]);
          buildUrl = urlResolver.expandPlaceholders(buildUrl);
          urlResolver.app.tabs[tabNumber].loadUrl(buildUrl);
          urlResolver.app.selectTab(tabNumber);
          buildUrl = null;
          break;
        }
        else if ("showtabp".equals(command) && values.length == 2) {
          int tabNumber = Integer.parseInt(values[0]);
          buildUrl = urlResolver.resolveUrl(values[1]);
          buildUrl = UrlHelper.appendParams(buildUrl, qstr);
          buildUrl = urlResolver.expandPlaceholders(buildUrl);
          urlResolver.app.tabs[tabNumber].loadUrl(buildUrl);
          urlResolver.app.selectTab(tabNumber);
          buildUrl = null;
          break;
        }
      }
      if (buildUrl != null) {
        buildUrl = urlResolver.expandPlaceholders(buildUrl);
      }
    } else {
      buildUrl = null;
    }

    String fileUrl = buildUrl;
    if (fileUrl != null) {
      // The trailing slash is removed before the scheme checks, the cache lookup and the history
      // entry.
      if (fileUrl.endsWith("/")) {
        fileUrl = fileUrl.substring(0, fileUrl.length() - 1);
      }
      if (fileUrl.toLowerCase(Locale.ENGLISH).startsWith("tel:")) {
        String num = fileUrl.substring(4);
        app.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + num)));
      }
      else if (fileUrl.toLowerCase(Locale.ENGLISH).startsWith("mailto:")) {
        app.sendEmail(fileUrl.substring(7));
      }
      else if (fileUrl.toLowerCase(Locale.ENGLISH).startsWith("rtsp://")) {
        app.openUrl(fileUrl);
      }
      else if (fileUrl.toLowerCase(Locale.ENGLISH).startsWith("file://")) {
        try {
          loadCachedFile(view, fileUrl);
          recordHistory(url, fileUrl);
        } catch (Exception e) {
          Log.e("WebApp", "WA cache error: " + e.toString());
          handledUrlOperation = cacheErrorResult;
        }
      }
      // not file://
      else if (fileCache.urls.contains(fileUrl)) {
        try {
          File fileName = fileCache.fileFor(fileUrl);

          if (!fileName.exists()) {            
            fileCache.cacheUrl(fileUrl,fileUrl,false);            
          }
          
          loadCachedFile(view, "file://" + fileName.getAbsolutePath());
          
          recordHistory(url, fileUrl);
        } catch (Exception e) {
          Log.e("WebApp", "WA cache error: " + e.toString());
          handledUrlOperation = cacheErrorResult;
        }
      }
      // not in cache
      else {
        // Any other URL is fetched off the UI thread while a progress dialog shows. The HTML is
        // loaded with the page URL as base so its relative links resolve against that page, and
        // only then is the page added to history; on failure the app shows a message instead.
        new AsyncTask<String, Void, Boolean>() {
          String html;
          String pageUrl;

          private Boolean loadPage(String... urls) {
            boolean successfulLoad = true;
            pageUrl = urls[0];
            try {              
              html = new String(fileCache.fetchBytes(pageUrl));
            } catch (Exception e) {
              Log.e("WebApp", "WA cache error22: ", e);
              successfulLoad = false;
            }
            return successfulLoad;
          }

          @Override
          protected final Boolean doInBackground(String... params) {
            return loadPage(params);
          }

          @Override
          protected final void onPreExecute() {
            if (app.progressDialog == null) {
              app.progressDialog = ProgressDialog.show(app, null, app.getText(R.string.loading));
            } else {
              app.progressDialog.show();
            }
          }
          @Override
          protected final void onPostExecute(Boolean success) {            
            app.progressDialog.dismiss();
            if (success) {
              view.loadDataWithBaseURL(pageUrl, html, "text/html", "utf-8", null);
              recordHistory(url, pageUrl);
            } else {
              app.showMessage("");
            }
          }
        }.execute(new String[]{fileUrl});        
      }
    } 
    // true keeps the WebView from loading the URL itself, since this method has already acted on
    // it.
    return handledUrlOperation;
  }
  
}
