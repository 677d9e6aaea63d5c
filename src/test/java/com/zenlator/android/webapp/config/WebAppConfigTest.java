/*
 * Checks WebAppConfig.load, which fetches the config from a URL and falls back to a saved file,
 * and checks WebAppImages.cacheImages. StubServer is started only where a test needs it and is
 * stopped after each test, so a test that never starts it runs with the server down. The saved XML
 * in each test fixes what the parser must produce, including defaults for missing attributes.
 */
package com.zenlator.android.webapp.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenlator.android.webapp.FileUtils;
import com.zenlator.android.webapp.StubServer;
import com.zenlator.android.webapp.WebApp;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebAppConfigTest {

    private static final String BASE = "https://apps.vendor.example/webinapp-shopapp2013";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Built without create(), the activity only supplies a context.
     */
    private final WebApp app = Robolectric.buildActivity(WebApp.class).get();

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void answersOtherThanAGoodConfigFallBackToTheSavedOne() throws Exception {
        File site = new File(temp.newFolder("www"), "apps.vendor.example/webinapp-shopapp2013");
        site.mkdirs();
        new File(site, "empty.jsp").createNewFile();
        // Two levels above site is the www folder, onto which the server maps host and path.
        StubServer.root = site.getParentFile().getParentFile();
        StubServer.start();
        File saved = temp.newFile("config.xml");
        String savedXml = "<webapp date=\"0\" urlBase=\"" + BASE + "\"><tab index=\"0\" url=\"saved.html\"/></webapp>";
        // The saved config has date 0 and a single tab, and it must stay byte for byte the same
        // after each failed fetch.
        FileUtils.writeBytes(savedXml.getBytes(), saved);

        // A missing page and an empty answer both count as no config.
        for (String page : new String[] {"/missing.jsp", "/empty.jsp"}) {
            WebAppConfig config = WebAppConfig.load(app, BASE + page, saved);
            assertEquals(BASE + "/saved.html", config.getTabs()[0].getUrl());
            // A bad answer never overwrites the saved config.
            assertEquals(savedXml, FileUtils.readText(saved));
        }
    }

    @Test
    public void parserAppliesDefaultsSortsTabsAndRebasesUrls() throws Exception {
        File saved = temp.newFile("config.xml");
        // Tabs appear out of index order, the URL base ends in two slashes, and several attributes
        // are missing or odd, to cover sorting, trimming and defaults.
        Files.writeString(saved.toPath(), "<webapp date=\"0\" urlBase=\"" + BASE + "//\" infoUrl=\"/info.html\" infoAnimation=\"1\" backFromInfoAnimation=\"7\">"
                + "<tab index=\"2\" url=\"c.html\" homeWhenHidden=\"False\"/>"
                + "<tab index=\"0\" url=\"https://other.example/a.html\" homeWhenHidden=\"false\" on_button=\"on.png\" on_button_date=\"5\" on_button_size=\"9\"/>"
                + "<tab index=\"1\" url=\"b.html\"/>"
                + "<cache><url date=\"3\">x.css</url><url type=\"2\" date=\"4\">y.html</url></cache></webapp>");

        // The server is down, so the saved file is parsed.
        WebAppConfig config = WebAppConfig.load(app, BASE + "/config.jsp", saved);

        assertEquals(WebAppConfig.DEFAULT_BACKGROUND_COLOR, config.getBackgroundColor());
        // infoAnimation 1 reads as ANIMATION_SLIDE_DOWN, while 7 for backFromInfoAnimation and a
        // missing buttonAnimation both end up as ANIMATION_NONE.
        assertEquals(WebAppConfig.ANIMATION_SLIDE_DOWN, config.getInfoAnimation());
        assertEquals(WebAppConfig.ANIMATION_NONE, config.getBackFromInfoAnimation());
        assertEquals(WebAppConfig.ANIMATION_NONE, config.getButtonAnimation());
        // Trailing slashes are removed from urlBase, and infoUrl's leading slash joins it without
        // doubling.
        assertEquals(BASE, config.getUrlBase());
        assertEquals(BASE + "/info.html", config.getInfoUrl());
        assertNull(config.getTitle());

        Tab[] tabs = config.getTabs();
        // Tabs are sorted by index; an absolute URL is kept as it is, while relative ones get the
        // base.
        assertArrayEquals(new String[] {"https://other.example/a.html", BASE + "/b.html", BASE + "/c.html"},
                new String[] {tabs[0].getUrl(), tabs[1].getUrl(), tabs[2].getUrl()});
        // Only the exact lowercase "false" turns homeWhenHidden off; "False" and a missing
        // attribute both leave it on.
        assertEquals(false, tabs[0].isHomeWhenHidden());
        assertTrue(tabs[1].isHomeWhenHidden());
        assertTrue(tabs[2].isHomeWhenHidden());
        // Button URLs are rebased like tab URLs, and a missing button gives null with size -1.
        assertEquals(BASE + "/on.png", tabs[0].getOnButtonUrl());
        assertEquals(9, tabs[0].getOnButtonSize());
        assertNull(tabs[0].getOffButtonUrl());
        assertEquals(-1, tabs[0].getOffButtonSize());

        CacheEntry[] entries = config.getCacheEntries();
        // An entry without a type is TYPE_MANAGED, and an explicit type 2 is kept.
        assertEquals(CacheEntry.TYPE_MANAGED, entries[0].type);
        assertEquals(BASE + "/x.css", entries[0].getUrl());
        assertEquals(2, entries[1].type);
    }

    @Test
    public void imagesSkipATabWithoutButtonsAndCacheTheOthersButtons() throws Exception {
        // root is static, so it is reset here in case an earlier test pointed it at its own
        // folder.
        StubServer.root = StubServer.WWW;
        StubServer.start();
        File saved = temp.newFile("config.xml");
        Files.writeString(saved.toPath(), "<webapp date=\"0\" urlBase=\"" + BASE + "\"><tab index=\"0\" url=\"a.html\"/>"
                + "<tab index=\"1\" url=\"b.html\" on_button=\"resources/bouton1_on@2x.png\" on_button_date=\"0\" on_button_size=\"0\""
                + " off_button=\"resources/bouton1_off@2x.png\" off_button_date=\"0\" off_button_size=\"0\"/></webapp>");
        // missing.jsp forces the saved config to be used.
        WebAppConfig config = WebAppConfig.load(app, BASE + "/missing.jsp", saved);
        File images = temp.newFolder("resources");

        WebAppImages.cacheImages(app, config, images);

        // Tab 0 has no buttons, so nothing is written for it. Files are named after the index plus
        // one, so tab 1's off image lands in button2_off.png with the server's bytes.
        assertFalse(new File(images, "button1_on.png").exists());
        assertArrayEquals(Files.readAllBytes(new File(StubServer.WWW, "apps.vendor.example/webinapp-shopapp2013/resources/bouton1_off@2x.png").toPath()),
                Files.readAllBytes(new File(images, "button2_off.png").toPath()));
    }
}
