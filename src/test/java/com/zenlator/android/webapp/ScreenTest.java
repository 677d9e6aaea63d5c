/*
 * Exercises the main screen after startup has finished, through its views and WebView clients:
 * taps on the tab bar and top bar, links passed to shouldOverrideUrlLoading, back presses, and the
 * commands written in parentheses in a link's query. StubServer answers fetches, and cached pages
 * live under the app's webCache folder, so a page served from cache shows as a file URL. Helpers
 * reach views by position: the first child of rootLayout holds the top bar, the tab container and
 * the button bar, in that order.
 */
package com.zenlator.android.webapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5-13: what the main screen does, driven as a user and the WebView engine would. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private static final String BASE = "https://apps.vendor.example/webinapp-shopapp2013/";

    private WebApp app;
    private File site;

    @Rule
    public TestRule server = StubServer.running();

    @Before
    public void startApp() throws Exception {
        app = Host.launch().get();
        Host.finishPages(app);
        // Cached pages for BASE are kept here, mirroring host and path.
        site = new File(app.getFilesDir(), "webCache/apps.vendor.example/webinapp-shopapp2013");
    }

    @Test
    public void tabButtonsSwapImagesReloadAndSendHomeWhenHiddenTabsHome() {
        // Tapping button 1 shows tab 1 and swaps both buttons between their on and off images.
        tap(button(1));
        assertSame(app.tabs[1], shownTab());
        assertEquals("bouton0_off@2x.png", image(button(0)));
        assertEquals("bouton1_on@2x.png", image(button(1)));

        // Tab 1 is homeWhenHidden: left away from its start page, it goes back to it.
        link(1, BASE + "offers.html");
        tap(button(2));
        assertEquals(fileUrl("news.html"), app.tabs[1].getUrl());
        // Leaving a tab switches its button back to the off image.
        assertEquals("bouton1_off@2x.png", image(button(1)));

        // Tab 2 is not: it keeps its page when left, and a tap on it while shown reloads it.
        link(2, BASE + "offers.html");
        tap(button(0));
        // Tab 2 is not reset when hidden, so it still shows offers.html after another tab was
        // shown.
        assertEquals(fileUrl("offers.html"), app.tabs[2].getUrl());
        tap(button(2));
        // The second tap hits the tab already shown, which reloads it to its start page,
        // shops.html.
        tap(button(2));
        assertEquals(fileUrl("shops.html"), app.tabs[2].getUrl());
    }

    @Test
    public void backButtonAndBackKeyFollowTheShownTabsHistory() {
        // The back button's image tracks whether the shown tab can go back: off on the start page,
        // on after one link.
        assertEquals("back_button_off@2x.png", image(topBar(0)));
        link(0, BASE + "offers.html");
        assertEquals("back_button_on@2x.png", image(topBar(0)));

        // The top bar back button goes back within the shown tab, leaving no history and the off
        // image.
        tap(topBar(0));
        assertEquals(fileUrl("home.html"), app.tabs[0].getUrl());
        assertFalse(app.tabs[0].canGoBack());
        assertEquals("back_button_off@2x.png", image(topBar(0)));

        tap(button(2));
        link(2, BASE + "offers.html");
        app.onBackPressed();
        assertEquals(fileUrl("shops.html"), app.tabs[2].getUrl());
        // With no history left in tab 2, back switches to tab 0 instead of finishing.
        app.onBackPressed();
        assertSame(app.tabs[0], shownTab());
        assertFalse(app.isFinishing());
        // Back finishes the activity only on tab 0 with nothing left to go back to.
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }

    @Test
    public void infoButtonShowsInfoPageFullScreenAndBackReturns() {
        tap(topBar(2));
        // The info page takes the first slot of rootLayout at full screen height, state becomes
        // tabsState, and a layout animation runs the change.
        assertEquals(app.tabsState, app.state);
        assertSame(app.currentTab, app.rootLayout.getChildAt(0));
        assertEquals(app.screenHeight, app.currentTab.getLayoutParams().height);
        assertNotNull(app.rootLayout.getLayoutAnimation());

        // Back from the info page restores contentState with tab 0 shown.
        app.onBackPressed();
        assertEquals(app.contentState, app.state);
        assertSame(app.tabs[0], shownTab());

        tap(topBar(2));
        // Clearing the animation first lets the check below prove that the return set one again.
        app.rootLayout.setLayoutAnimation(null);
        // A link carrying (backfrominfo) leaves the info page just as back does.
        shadowOf(app.currentTab).getWebViewClient().shouldOverrideUrlLoading(app.currentTab, BASE + "info.html?(backfrominfo)");
        assertEquals(app.contentState, app.state);
        assertNotNull(app.rootLayout.getLayoutAnimation());
    }

    @Test
    public void linksOpenCachedCopiesAndFetchOtherPages() throws Exception {
        // A page that fails before any fetch has shown the loading dialog.
        shadowOf(app.tabs[0]).getWebViewClient().onReceivedError(app.tabs[0], -2, "net::ERR_FAILED", BASE + "home.html");
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("net::ERR_FAILED"));

        new File(site, "offers.html").delete();
        // A cached page missing from disk is fetched again, stored, and then shown through its
        // file URL.
        link(0, BASE + "offers.html");
        assertEquals(fileUrl("offers.html"), app.tabs[0].getUrl());
        assertTrue(new File(site, "offers.html").exists());

        // contact.html is fetched behind the progress dialog and not shown from a file. Its text
        // is loaded with loadDataWithBaseURL under its own URL, so relative links resolve against
        // the site.
        shadowOf(app.tabs[0]).getWebViewClient().shouldOverrideUrlLoading(app.tabs[0], BASE + "contact.html");
        assertTrue(app.progressDialog.isShowing());
        Host.settle(() -> !app.progressDialog.isShowing());
        assertEquals(BASE + "contact.html", shadowOf(app.tabs[0]).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(app.tabs[0]).getLastLoadDataWithBaseURL().data.contains("Open Monday"));

        // Back returns from the fetched page to the cached offers page shown before it.
        app.onBackPressed();
        assertEquals(fileUrl("offers.html"), app.tabs[0].getUrl());
    }

    @Test
    public void cacheCommandsFetchAndRemoveCachedFiles() throws Exception {
        File offers = new File(site, "offers.html");
        // (uncache,name) deletes the cached copy.
        link(0, BASE + "home.html?(uncache,offers.html)");
        assertFalse(offers.exists());

        // (cache,...) fetches in the background, hence the wait until the file appears.
        link(0, BASE + "home.html?(cache,offers.html,offers.html)");
        Host.settle(offers::exists);
        assertTrue(offers.exists());

        // The _cmd_= prefix is accepted too; (uncacheandload) fetches the page again and shows it
        // from its fresh cached file.
        link(0, BASE + "home.html?_cmd_=(uncacheandload,offers.html,offers.html)");
        assertEquals(fileUrl("offers.html"), app.tabs[0].getUrl());
        assertTrue(offers.exists());

        offers.delete();
        // After (caches,...) the file is back by the time the link has settled.
        link(0, BASE + "home.html?(caches,offers.html,offers.html)");
        assertTrue(offers.exists());
    }

    @Test
    public void loadAndTabCommandsLoadPagesAndSwitchTabs() throws Exception {
        // (load,page) shows the page from cache in the current tab.
        link(0, BASE + "home.html?(load,offers.html)");
        assertEquals(fileUrl("offers.html"), app.tabs[0].getUrl());

        link(0, BASE + "home.html?(showtab,2)");
        assertSame(app.tabs[2], shownTab());
        // (showtab,1,page) switches tab and loads the page there by its server URL rather than a
        // cached file.
        link(2, BASE + "shops.html?(showtab,1,offers.html)");
        assertSame(app.tabs[1], shownTab());
        assertEquals(BASE + "offers.html", app.tabs[1].getUrl());

        // (reloadtab,1) takes tab 1 back to its start page.
        link(1, BASE + "news.html?(reloadtab,1)");
        assertEquals(fileUrl("news.html"), app.tabs[1].getUrl());
        link(1, BASE + "offers.html");
        // (reloadtabs,...) also brings tab 1 back from offers.html to news.html.
        link(1, BASE + "offers.html?(reloadtabs,1)");
        assertEquals(fileUrl("news.html"), app.tabs[1].getUrl());

        // (cancelurl) leaves the shown page unchanged.
        link(1, BASE + "news.html?(cancelurl)");
        assertEquals(fileUrl("news.html"), app.tabs[1].getUrl());

        StubServer.requests.clear();
        // The page argument is URL-decoded, and _uid_ is replaced by the device's uid before the
        // GET is sent.
        link(1, BASE + "news.html?(gets,ping.jsp%3Fuid%3D_uid_)");
        assertTrue(StubServer.requests.get(0), StubServer.requests.get(0).startsWith("GET apps.vendor.example/webinapp-shopapp2013/ping.jsp?uid=5f3c1a2b9d8e7f60 "));

        // An empty group is passed over, and an unclosed one is no command: the link is fetched as it is.
        link(1, BASE + "news.html?()(load,offers.html)");
        assertEquals(fileUrl("offers.html"), app.tabs[1].getUrl());
        // Without a closing parenthesis the query stays part of the URL, which is fetched and
        // shown under the full text.
        shadowOf(app.tabs[1]).getWebViewClient().shouldOverrideUrlLoading(app.tabs[1], BASE + "news.html?(load,shops.html");
        Host.settle(() -> !app.progressDialog.isShowing());
        assertEquals(BASE + "news.html?(load,shops.html", shadowOf(app.tabs[1]).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void outsideLinksOpenDialerEmailAndViewer() {
        // tel: links open the dialer with the number unchanged.
        link(0, "tel:+33123456789");
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+33123456789", dial.getDataString());

        link(0, "mailto:shop@apps.vendor.example?subject=Order%20question&body=Hello+shop%2C%20my+order");
        // The started intent wraps the email in EXTRA_INTENT. Subject and body are URL-decoded
        // with + read as a space, so "Hello+shop%2C%20my+order" becomes "Hello shop, my order".
        Intent email = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"shop@apps.vendor.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Order question", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello shop, my order", email.getStringExtra(Intent.EXTRA_TEXT));

        // Other schemes such as rtsp: go to a viewer with the URL as data.
        link(0, "rtsp://media.apps.vendor.example/live");
        assertEquals("rtsp://media.apps.vendor.example/live", shadowOf(app).getNextStartedActivity().getDataString());

        // (playmedia) strips the command and hands the bare URL to a viewer; the tab itself does
        // not navigate.
        link(0, BASE + "video.mp4?(playmedia)");
        assertEquals(BASE + "video.mp4", shadowOf(app).getNextStartedActivity().getDataString());
        assertFalse(app.tabs[0].canGoBack());
    }

    @Test
    public void resourceCacheSeedsFromAssetsRefreshesStaleFilesAndRewritesCss() throws Exception {
        File title = new File(site, "resources/title@2x.png");
        byte[] bundled;
        // The copy bundled in assets seeds the cache, so the first start's file matches it byte
        // for byte.
        try (InputStream in = app.getAssets().open("cache/apps.vendor.example/webinapp-shopapp2013/resources/title@2x.png")) {
            bundled = in.readAllBytes();
        }
        assertArrayEquals(bundled, Files.readAllBytes(title.toPath()));

        String css = new String(Files.readAllBytes(new File(site, "style.css").toPath()));
        assertTrue(css, css.contains("url(file://" + new File(site, "resources/background.png").getAbsolutePath() + ")"));
        assertTrue(css, css.contains("url(\"file://" + title.getAbsolutePath() + "\")"));
        assertTrue(css, css.contains("url(data:image/gif;base64,"));

        // Older than its entry's date: fetched again from the server on the next start.
        title.setLastModified(1000L);
        app.finish();
        // A fresh launch rechecks the cache, and the file must now match the server's copy instead
        // of the bundled one.
        app = Host.launch().get();
        assertArrayEquals(Files.readAllBytes(new File(StubServer.WWW, "apps.vendor.example/webinapp-shopapp2013/resources/title@2x.png").toPath()),
                Files.readAllBytes(title.toPath()));
    }

    @Test
    public void javaScriptAlertShowsAsToast() {
        // A JsResult whose callback ignores the reply is enough, as only the toast and the return
        // value are checked.
        JsResult result = new JsResult(r -> { });
        // Returning true means the app handled the alert itself, so no dialog appears.
        assertTrue(shadowOf(app.tabs[0]).getWebChromeClient().onJsAlert(app.tabs[0], BASE + "home.html", "Welcome to the shop", result));
        assertEquals("Welcome to the shop", ShadowToast.getTextOfLatestToast());
    }

    private String fileUrl(String page) {
        // Cached pages are expected to load through an absolute file URL inside site.
        return "file://" + new File(site, page).getAbsolutePath();
    }

    private void link(int tab, String url) {
        // Calls the tab's WebViewClient as the engine would for a clicked link, then lets queued
        // work run.
        shadowOf(app.tabs[tab]).getWebViewClient().shouldOverrideUrlLoading(app.tabs[tab], url);
        Host.settle(() -> true);
    }

    private View shownTab() {
        // Child 1 of the content layout holds the visible tab's WebView as its first child.
        return ((ViewGroup) content().getChildAt(1)).getChildAt(0);
    }

    private ViewGroup content() {
        return (ViewGroup) app.rootLayout.getChildAt(0);
    }

    private View topBar(int i) {
        // Among the top bar's children, 0 is the back button and 2 is the info button.
        return ((ViewGroup) content().getChildAt(0)).getChildAt(i);
    }

    private View button(int i) {
        // Child 2 of the content layout is the button bar, with one button per tab.
        return ((ViewGroup) content().getChildAt(2)).getChildAt(i);
    }

    private void tap(View view) {
        // Only ACTION_DOWN is sent, so buttons must react to the press itself, with no ACTION_UP.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Host.settle(() -> true);
    }

    private static String image(View view) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) view).getDrawable();
        return new File(shadowOf(drawable.getBitmap()).getCreatedFromPath()).getName();
    }
}
