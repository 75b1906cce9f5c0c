/*
 * Integration tests of ResourceFactory against a plain WebDAV server on port 8642 and a
 * search-capable server on 8643, both on loopback. makeFiles builds /search/ with a.txt, sub/b.txt
 * and c.dat once, before any test runs. The put and status helpers each open a fresh anonymous
 * DAVResource. The tests check what binding, creating and searching return for collections, files,
 * missing or secured paths, a closed port and malformed URLs.
 */
package com.ralnoro.services.webdav;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.webdav.lib.Property;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ResourceFactory against the servers that servers/run.sh starts.
 */
public class ResourceFactoryTest
{
    static final String DAV = "http://127.0.0.1:8642/";
    static final String DASL = "http://127.0.0.1:8643/";
    /**
     * Asks for displayname and getcontentlength of every member below /search/, at any depth,
     * whose displayname matches "%.txt", so c.dat and the collections are left out.
     */
    static final String QUERY = "<?xml version=\"1.0\"?><D:searchrequest xmlns:D=\"DAV:\"><D:basicsearch>"
        + "<D:select><D:prop><D:displayname/><D:getcontentlength/></D:prop></D:select>"
        + "<D:from><D:scope><D:href>/search/</D:href><D:depth>infinity</D:depth></D:scope></D:from>"
        + "<D:where><D:like><D:prop><D:displayname/></D:prop><D:literal>%.txt</D:literal></D:like></D:where>"
        + "</D:basicsearch></D:searchrequest>";

    @BeforeClass
    public static void makeFiles() throws Exception
    {
        // Parents come first, because MKCOL under a missing parent fails with 409.
        ResourceFactory.createCollection(DAV + "search/");
        ResourceFactory.createCollection(DAV + "search/sub/");
        put(DAV + "search/a.txt");
        put(DAV + "search/sub/b.txt");
        put(DAV + "search/c.dat");
    }

    /**
     * The DAVResource constructor already sends a PROPFIND to url; a 404 there is kept as the
     * status, not thrown, so PUT still runs.
     */
    static void put(final String url) throws Exception
    {
        new DAVResource(new ConnectionInfo(url)).put();
    }

    static int status(final String url) throws Exception
    {
        // This is the status of the constructor's depth-0 PROPFIND, such as 404 for a deleted
        // file.
        return new DAVResource(new ConnectionInfo(url)).getStatusCode();
    }

    /**
     * Keeps only the text of displayname properties, so getcontentlength entries don't count.
     */
    private static Set displayNames(final List properties)
    {
        final Set names = new HashSet();
        for (int i=0; i < properties.size(); i++) {
            final Property p = (Property)properties.get(i);
            if (p.getLocalName().equals("displayname")) {
                names.add(p.getPropertyAsString());
            }
        }
        return names;
    }

    @Test
    public void searchSendsTheQueryThroughHttpClient() throws Exception
    {
        final List found = ResourceFactory.search(DASL + "search/", QUERY, null, null);
        assertEquals(new HashSet(List.of("a.txt", "b.txt")), displayNames(found));
        // Two matches times two selected properties gives four Property objects.
        assertEquals(4, found.size());
    }

    @Test
    public void searchThroughDAVResource() throws Exception
    {
        final List found = ResourceFactory.search(new ConnectionInfo(DASL + "search/"), QUERY);
        assertEquals(new HashSet(List.of("a.txt", "b.txt")), displayNames(found));
    }

    @Test
    public void searchOnAServerWithoutSearchIsEmptyAndOnAMalformedUrlNull() throws Exception
    {
        // Both forms of search return an empty list from the plain server, and null for a string
        // that is not a URL, rather than throwing.
        assertTrue(ResourceFactory.search(DAV, QUERY, null, null).isEmpty());
        assertTrue(ResourceFactory.search(new ConnectionInfo(DAV), QUERY).isEmpty());
        assertNull(ResourceFactory.search("no url", QUERY, null, null));
        assertNull(ResourceFactory.search(new ConnectionInfo("no url"), QUERY));
    }

    @Test
    public void bindGivesACollectionAResourceOrNull() throws Exception
    {
        // There is no trailing slash here, yet a Collection comes back, because the type comes
        // from the server's resourcetype.
        assertTrue(ResourceFactory.bindResource(DAV + "search") instanceof Collection);
        final ResourceInterface file = ResourceFactory.bindResource(DAV + "search/a.txt");
        assertFalse(file instanceof Collection);
        assertTrue(file instanceof Resource);
        // A missing path still binds to a plain Resource; secure/ gives null without credentials
        // and a Collection with them.
        assertTrue(ResourceFactory.bindResource(DAV + "search/missing", null) instanceof Resource);
        assertNull(ResourceFactory.bindResource(DAV + "secure/"));
        assertTrue(ResourceFactory.bindResource(DAV + "secure/", "dav", "dav") instanceof Collection);
        assertTrue(ResourceFactory.bindResource(new ConnectionInfo(DAV + "secure/", "dav", "dav")) instanceof Collection);
    }

    @Test(expected = DAVException.class)
    public void bindOnAClosedPortThrows() throws Exception
    {
        // The refused connection is an I/O failure in the constructor's PROPFIND, so it is thrown
        // as DAVException rather than kept as a status.
        ResourceFactory.bindResource("http://127.0.0.1:1/");
    }

    @Test
    public void bindRelativeToAnUnsharedModel() throws Exception
    {
        final ResourceInterface model = ResourceFactory.bindResource(DAV + "search/");
        // A plain name resolves against the model's URL; a rooted path such as "/search/sub"
        // replaces the whole path even when the model is a file.
        final ResourceInterface file = ResourceFactory.bindResource(model, "a.txt");
        assertFalse(file instanceof Collection);
        assertEquals(DAV + "search/a.txt", file.getURL());
        assertTrue(ResourceFactory.bindResource(file, "/search/sub") instanceof Collection);

        final PropertyMap map = new PropertyMap();
        map.put("{DAV:}resourcetype", "COLLECTION");
        // the type comes from the map, not from the server
        assertTrue(ResourceFactory.bindResource(model, "/search/a.txt", map) instanceof Collection);
        // With no resourcetype entry in the map, the result is not a Collection, even though sub/
        // is one on the server.
        assertFalse(ResourceFactory.bindResource(model, "sub/", new PropertyMap()) instanceof Collection);
    }

    @Test
    public void createCollectionReplacesAnExistingResource() throws Exception
    {
        assertTrue(ResourceFactory.createCollection(DAV + "made/") instanceof Collection);
        put(DAV + "made/x.txt");
        // Creating made/ again over a collection that holds x.txt leaves a collection without
        // x.txt (404 below), so the old collection is replaced, not merged.
        ResourceFactory.createCollection(new ConnectionInfo(DAV + "made/"));
        assertTrue(ResourceFactory.bindResource(DAV + "made/") instanceof Collection);
        assertEquals(404, status(DAV + "made/x.txt"));
    }

    @Test
    public void createCollectionUnderAMissingParentThrows() throws Exception
    {
        try {
            ResourceFactory.createCollection(DAV + "no/such/");
            fail();
        }
        catch(DAVException e) {
            // The 409 comes from the missing "no/"; the text comes from the bundle, filled with
            // the status and the URL.
            assertEquals("MKCOL failed with status 409 for " + DAV + "no/such/", e.getMessage());
        }
    }

    @Test
    public void createCollectionRelativeToAnUnsharedModel() throws Exception
    {
        final ResourceInterface model = ResourceFactory.bindResource(DAV + "search/");
        // The second argument is a full URL, not a name relative to the model.
        final CollectionInterface made = ResourceFactory.createCollection(model, DAV + "search/new/");
        assertEquals(DAV + "search/new/", made.getURL());
        assertTrue(ResourceFactory.bindResource(DAV + "search/new") instanceof Collection);
    }
}
