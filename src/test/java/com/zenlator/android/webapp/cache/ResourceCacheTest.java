/*
 * Proves that ResourceCache rejects URLs whose paths climb out of its root folder, both in
 * cacheUrl and in remove. The sibling folder webCache2 shares the root's name as a prefix, so a
 * check on the string prefix alone would let it through.
 */
package com.zenlator.android.webapp.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenlator.android.webapp.WebApp;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceCacheTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void refusesPathsOutsideItsRoot() throws Exception {
        File root = temp.newFolder("webCache");
        File sibling = temp.newFolder("webCache2");
        File outside = new File(sibling, "a.html");
        assertTrue(outside.createNewFile());
        ResourceCache cache = new ResourceCache(Robolectric.buildActivity(WebApp.class).get(), root);

        // One URL climbs with ".." in its path, and the other uses ".." as its host; both resolve
        // into webCache2.
        for (String url : new String[] {"https://host/../../webCache2/a.html", "https://../webCache2/a.html"}) {
            try {
                cache.cacheUrl(url, url, true);
                fail(url);
            } catch (IOException expected) {
                // The IOException message names the URL exactly as given.
                assertEquals("not a cache path: " + url, expected.getMessage());
            }
            // remove reports false and deletes nothing, as the final exists check confirms.
            assertFalse(cache.remove(url));
        }
        assertTrue(outside.exists());
    }
}
