/*
 * Tests ResourceFinder over a tree that makeTree builds once, with a space in one name. filter
 * supplies the properties to fetch and an accept test. find walks /tree/ with getResources and
 * merges the result maps into one sorted map of path to properties. tree turns the flat list from
 * getChildrenList into nested maps, so that a whole tree can be compared as a single string.
 */
package com.ralnoro.services.webdav;

import static com.ralnoro.services.webdav.ResourceFactoryTest.DAV;
import static com.ralnoro.services.webdav.ResourceFactoryTest.put;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ResourceFinder over a tree made on the server:
 * /tree/ { a.txt, dir one/ { b.txt, deep/ { c.txt } }, empty/ }
 */
public class ResourceFinderTest
{
    @BeforeClass
    public static void makeTree() throws Exception
    {
        ResourceFactory.createCollection(DAV + "tree/");
        ResourceFactory.createCollection(DAV + "tree/dir one/");
        ResourceFactory.createCollection(DAV + "tree/dir one/deep/");
        ResourceFactory.createCollection(DAV + "tree/empty/");
        put(DAV + "tree/a.txt");
        put(DAV + "tree/dir one/b.txt");
        put(DAV + "tree/dir one/deep/c.txt");
    }

    /** Asks for the given properties and accepts either collections or files. */
    static ResourceFilter filter(final List names, final boolean collections)
    {
        // A map with no resourcetype entry compares as "not a collection", so it is accepted only
        // when files are wanted.
        return new ResourceFilter() {
            public List getPropertyList() {
                return new ArrayList(names);
            }

            public boolean accept(final Map properties) {
                return collections == "COLLECTION".equals(properties.get("{DAV:}resourcetype"));
            }
        };
    }

    // path to PropertyMap, over all the result maps
    static Map find(final ResourceFilter filter, final boolean stopWhenFound) throws Exception
    {
        final List results = new ArrayList();
        ResourceFinder.getResources(new DAVResource(new ConnectionInfo(DAV + "tree/")), filter, results, stopWhenFound);
        // A TreeMap sorts the paths, so the assertions can compare keySet strings directly.
        final Map found = new TreeMap();
        for (int i=0; i < results.size(); i++) {
            found.putAll((Map)results.get(i));
        }
        return found;
    }

    @Test
    public void getResourcesKeepsEveryAcceptedFile() throws Exception
    {
        // an earlier search with another filter does not change what this one fetches
        find(filter(List.of("{DAV:}getetag"), false), true);
        final Map found = find(filter(List.of("{DAV:}getcontentlength"), false), true);
        // The collections themselves are rejected, but their files are still reached, down to
        // deep/c.txt.
        assertEquals("[/tree/a.txt, /tree/dir one/b.txt, /tree/dir one/deep/c.txt]", found.keySet().toString());
        final PropertyMap props = (PropertyMap)found.get("/tree/a.txt");
        assertEquals("0", props.get("{DAV:}getcontentlength"));
        // The getetag asked for by the earlier find does not carry over into this one.
        assertFalse(props.containsKey("{DAV:}getetag"));
    }

    @Test
    public void getResourcesDescendsIntoAcceptedCollectionsUnlessStopWhenFound() throws Exception
    {
        final ResourceFilter collections = filter(List.of("{DAV:}resourcetype"), true);
        // With stopWhenFound, the accepted "dir one/" is not entered, so deep/ is missing; without
        // it, deep/ appears. /tree/ itself is never a result.
        assertEquals("[/tree/dir one/, /tree/empty/]", find(collections, true).keySet().toString());
        assertEquals("[/tree/dir one/, /tree/dir one/deep/, /tree/empty/]", find(collections, false).keySet().toString());
    }

    @Test
    public void anEmptyPropertyListFetchesAllProperties() throws Exception
    {
        // An empty name list becomes allprop, so properties that were never named still come back.
        final Map props = (Map)find(filter(List.of(), false), true).get("/tree/dir one/deep/c.txt");
        assertTrue(props.containsKey("{DAV:}getetag"));
        assertTrue(props.containsKey("{DAV:}getlastmodified"));
    }

    // url to its members' map, or to "" for a member without a nested list
    static Map tree(final List members)
    {
        final Map tree = new TreeMap();
        for (int i=0; i < members.size(); i++) {
            // A member is followed by a List only when it has members; the ++i skips the consumed
            // list. For example, [a, d/, [b], e/] gives {a=, d/={b=}, e/=}, which is why the empty
            // /tree/empty/ maps to "".
            final boolean nested = i + 1 < members.size() && members.get(i + 1) instanceof List;
            tree.put(members.get(i), nested ? tree((List)members.get(++i)) : "");
        }
        return tree;
    }

    @Test
    public void getChildrenListNestsTheMembersBelowAPath() throws Exception
    {
        final DAVResource r = new DAVResource(new ConnectionInfo(DAV));
        // the members are the server's hrefs, decoded
        assertEquals("{/tree/a.txt=, /tree/dir one/={/tree/dir one/b.txt=, /tree/dir one/deep/={/tree/dir one/deep/c.txt=}}, /tree/empty/=}",
            tree(ResourceFinder.getChildrenList(r, "/tree/")).toString());
    }

    @Test
    public void extractPath()
    {
        // The space stays as it is, a host with no path gives "/", and a bare path comes back
        // unchanged.
        assertEquals("/a/b c", ResourceFinder.extractPath("http://host:8642/a/b c"));
        assertEquals("/", ResourceFinder.extractPath("http://host"));
        assertEquals("/a", ResourceFinder.extractPath("/a"));
    }
}
