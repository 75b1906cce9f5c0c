/*
 * Pins down how Utils.URIDecode turns percent escapes into UTF-8 text or into one char per byte,
 * and how isSameUrl lets a bare path match an absolute URL, ignoring a trailing slash but not a
 * different host or a deeper path.
 */
package com.ralnoro.services.webdav;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The URL rules that ResourceFinder matches server hrefs with.
 */
public class UtilsTest
{
    @Test
    public void URIDecodeDecodesEscapesOnly()
    {
        assertEquals("/a b/\u00e9+", Utils.URIDecode("/a%20b/%C3%A9+", true));
        assertEquals("/\u00c3\u00a9", Utils.URIDecode("/%C3%A9", false));
    }

    @Test
    public void isSameUrlComparesPathsWhenOneSideIsBare()
    {
        assertTrue(Utils.isSameUrl("http://host:8642/a/", "/a"));
        assertTrue(Utils.isSameUrl("http://host:8642/a", "http://host:8642/a/"));
        assertFalse(Utils.isSameUrl("http://host:8642/a/", "http://other/a/"));
        assertFalse(Utils.isSameUrl("/a/b", "/a"));
    }
}
