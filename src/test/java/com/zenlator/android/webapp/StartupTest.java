/*
 * Covers startup from the first launch to the main screen. Host.launch starts WebApp against
 * StubServer, which serves the config and site files and records requests. Some tests stop the
 * server or point it at a temporary folder so the config is missing or has no tabs. They then
 * check which dialog appears and that its try-again button finishes loading once the server is put
 * right. Helpers find the first Button or TextView in a dialog's content by depth-first search.
 */
package com.zenlator.android.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1-4: start, offline start, the no-connection dialog and the post-startup error dialog. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Rule
    public TestRule server = StubServer.running();

    @Test
    public void startShowsSplashThenMainScreenWithTabZero() throws Exception {
        WebApp app = Host.launch().get();

        String configRequest = StubServer.requests.stream().filter(r -> r.contains("/config.jsp")).findFirst().get();
        // The config request carries the app id, the screen size and the uid, and the same uid is
        // written to uid.txt.
        assertTrue(configRequest, configRequest.contains("ops.app.id=android.shopapp ops.screen.width=320 ops.screen.height=470 ops-uid=5f3c1a2b9d8e7f60"));
        assertEquals("5f3c1a2b9d8e7f60", FileUtils.readText(new File(app.getFilesDir(), "uid.txt")));
        // The config is saved under resources so that a later offline start can use it.
        assertTrue(new File(app.getFilesDir(), "resources/config.xml").exists());
        File site = new File(app.getFilesDir(), "webCache/apps.vendor.example/webinapp-shopapp2013");
        // Cached site files and title.png are written during launch, before any page reports
        // finished.
        assertTrue(new File(site, "resources/title@2x.png").exists());
        assertTrue(new File(site, "home.html").exists());
        assertTrue(new File(app.getFilesDir(), "resources/title.png").exists());

        // The splash stays until every page has reported finished.
        assertEquals(0, app.state);
        Host.finishPages(app);
        assertEquals(app.contentState, app.state);
        assertEquals(3, app.tabs.length);
        // The tab's WebView sits three levels below rootLayout: in the tab container, then the
        // content layout, then rootLayout.
        assertSame(app.rootLayout, app.tabs[0].getParent().getParent().getParent());
        assertEquals("file://" + new File(site, "home.html").getAbsolutePath(), app.tabs[0].getUrl());
    }

    @Test
    public void offlineStartBuildsTheScreenFromTheSavedConfigAndCache() throws Exception {
        // A full first run fills the saved config and cache; the activity is torn down before the
        // server is stopped.
        Host.launch().pause().stop().destroy();
        StubServer.stop();

        // With no server, the second launch must build three tabs from the saved files alone.
        WebApp app = Host.launch().get();
        Host.finishPages(app);

        assertEquals(app.contentState, app.state);
        assertEquals(3, app.tabs.length);
        assertTrue(app.tabs[0].getUrl().endsWith("/webCache/apps.vendor.example/webinapp-shopapp2013/home.html"));
    }

    @Test
    public void firstStartWithServerDownShowsNoConnectionDialogAndTryAgainLoads() throws Exception {
        StubServer.stop();
        WebApp app = Host.launch().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof NoConnectionDialog);
        // The message is the noConnectionDialog string, two line breaks, then the failure detail,
        // which names config.xml.
        assertTrue(text(dialog.findViewById(android.R.id.content)).startsWith(app.getString(R.string.noConnectionDialog) + "\n\n(not found: config.xml"));

        StubServer.start();
        // The server is restarted before the tap, so the retry finds the config.
        tryAgain(dialog);
        // tabs stays null until the retried load has built the screen.
        Host.settle(() -> app.tabs != null);
        assertEquals(3, app.tabs.length);
    }

    @Test
    public void configWithoutTabsShowsPostStartupErrorDialogAndTryAgainLoads() throws Exception {
        File site = new File(temp.getRoot(), "apps.vendor.example/webinapp-shopapp2013");
        site.mkdirs();
        // The config names a URL base but holds no tab elements, which must lead to the
        // post-startup error dialog.
        Files.writeString(new File(site, "config.jsp").toPath(),
                "<webapp date=\"<%= System.currentTimeMillis() %>\" urlBase=\"https://apps.vendor.example/webinapp-shopapp2013\"></webapp>");
        StubServer.root = temp.getRoot();
        WebApp app = Host.launch().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PostStartupErrorDialog);
        assertTrue(dialog.isShowing());

        // Serving the real site again lets the retry get a config with three tabs.
        StubServer.root = StubServer.WWW;
        tryAgain(dialog);
        Host.settle(() -> app.tabs != null && app.tabs.length == 3);
        assertEquals(3, app.tabs.length);
    }

    private static void tryAgain(Dialog dialog) {
        // The first Button found in the dialog content is taken as the try-again button.
        Button button = find(dialog.findViewById(android.R.id.content), Button.class);
        assertNotNull(button);
        button.performClick();
    }

    private static String text(View view) {
        TextView textView = find(view, TextView.class);
        return textView.getText().toString();
    }

    /**
     * Pre-order depth-first search: the view itself is checked before its children, and null comes
     * back when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
