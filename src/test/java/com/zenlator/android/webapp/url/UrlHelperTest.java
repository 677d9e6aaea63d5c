/*
 * Pins, by literal input and expected output, how UrlHelper joins extra query text onto a page URL
 * and how it removes parenthesized groups from the query part only.
 */
package com.zenlator.android.webapp.url;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UrlHelperTest {

    @Test
    public void appendParamsJoinsCleanlyAndDropsCommands() {
        // Stray ? and & in the added text, and the empty pairs between them, leave no trace in the
        // joined URL.
        assertEquals("a.html?x=1&y=2", UrlHelper.appendParams("a.html", "?&x=1&&y=2&"));
        assertEquals("a.html?z=0&x=1", UrlHelper.appendParams("a.html?z=0", "_cmd_=(loadp,a.html)&x=1"));
        assertEquals("a.html", UrlHelper.appendParams("a.html", "_cmd_=(loadp,a.html)"));
        assertEquals("a.html", UrlHelper.appendParams("a.html", "  "));
        assertEquals("a.html", UrlHelper.appendParams("a.html", null));
    }

    @Test
    public void stripQueryParensOnlyTouchesTheQuery() {
        assertEquals("a?x=1&z=3", UrlHelper.stripQueryParens("a?x=1(y=2)&z=3"));
        // Parentheses in the path before the ? stay; only those after it are removed.
        assertEquals("a(b)/c?x=1", UrlHelper.stripQueryParens("a(b)/c?x=1(playmedia)(browser)"));
        assertEquals("a", UrlHelper.stripQueryParens("a?(playmedia)"));
        assertEquals("a?x", UrlHelper.stripQueryParens("a?x(unclosed"));
        assertEquals("a(b)", UrlHelper.stripQueryParens("a(b)"));
    }
}
