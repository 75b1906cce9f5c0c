/*
 * Exercises SharedResource against the WebDAV server at DAV, both directly and through its RMI
 * stub. The single sr made in share() over shared/ is used by the bind, create and remote tests,
 * so they share one server state. The closed-port and waiting tests each build their own
 * SharedResource.
 */
package com.ralnoro.services.webdav;

import static com.ralnoro.services.webdav.ResourceFactoryTest.DAV;
import static com.ralnoro.services.webdav.ResourceFactoryTest.status;
import static org.junit.Assert.*;

import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SharedResource, and binding and creating through it, locally and over RMI.
 */
public class SharedResourceTest
{
    static SharedResource sr;

    @BeforeClass
    public static void share() throws Exception
    {
        // Set before any SharedResource is made, so stubs exported in this JVM carry the loopback
        // address and not a looked-up host name.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        ResourceFactory.createCollection(DAV + "shared/");
        sr = new SharedResource(new ConnectionInfo(DAV + "shared/"));
    }

    @Test(expected = RemoteException.class)
    public void aSharedResourceOnAClosedPortThrows() throws Exception
    {
        // Port 1 has no listener, so the constructor must fail with a RemoteException rather than
        // return an object.
        new SharedResource(new ConnectionInfo("http://127.0.0.1:1/"));
    }

    @Test
    public void aSecondGetConnectionWaitsForTheRelease() throws Exception
    {
        final SharedResource one = new SharedResource(new ConnectionInfo(DAV));
        final DAVResourceInterface r = one.getConnection();
        final DAVResourceInterface[] second = new DAVResourceInterface[1];
        // Runnable can't throw checked exceptions, so a failure is rethrown unchecked, which
        // leaves second[0] null and makes the assertSame below fail.
        final Thread t = new Thread(() -> {
            try {
                second[0] = one.getConnection();
            }
            catch(Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        // After 300 ms the thread must still be blocked in getConnection, because r is held and
        // not yet released.
        t.join(300);
        assertTrue(t.isAlive());
        // Releasing r wakes the waiting thread, which must get that very object back, not a new
        // connection.
        one.releaseConnection(r);
        t.join(5000);
        assertSame(r, second[0]);
        one.releaseConnection();
        one.close();
    }

    @Test
    public void bindThroughTheSharedResource() throws Exception
    {
        final ResourceInterface c = ResourceFactory.bindResource(sr, "/shared/");
        assertTrue(c instanceof Collection);
        assertSame(sr, c.getSharedResource());
        assertEquals(DAV + "shared/", c.getURL());
        final ResourceInterface missing = ResourceFactory.bindResource(c, "/shared/missing.txt");
        assertFalse(missing instanceof Collection);
        assertSame(sr, missing.getSharedResource());

        // No test creates shared/other, so the map's resourcetype of COLLECTION is what makes this
        // bind a Collection.
        final PropertyMap map = new PropertyMap();
        map.put("{DAV:}resourcetype", "COLLECTION");
        assertTrue(ResourceFactory.bindResource(c, "/shared/other", map) instanceof Collection);
        assertTrue(ResourceFactory.bindResource(sr, "/shared", new PropertyMap()) instanceof Collection);
    }

    @Test
    public void createThroughTheSharedResource() throws Exception
    {
        final CollectionInterface made = ResourceFactory.createCollection(sr, DAV + "shared/made/");
        assertEquals(DAV + "shared/made/", made.getURL());
        final ResourceInterface model = ResourceFactory.bindResource(sr, "/shared/");
        assertEquals(DAV + "shared/again/", ResourceFactory.createCollection(model, DAV + "shared/again/").getURL());

        // These take a parent and a bare name and return the Remote types. Binding the new URL
        // afresh and asking its status show that the server really holds them.
        assertTrue(sr.createCollection(made, "inner") instanceof RemoteCollection);
        assertTrue(ResourceFactory.bindResource(DAV + "shared/made/inner") instanceof Collection);
        final ResourceInterface file = sr.createResource(made, "file.txt");
        assertTrue(file instanceof RemoteResource && !(file instanceof CollectionInterface));
        assertEquals(DAV + "shared/made/file.txt", file.getURL());
        assertTrue(DAVResource.SUCCEEDED(status(DAV + "shared/made/file.txt")));
        assertTrue(sr.createCollectionRF(model, DAV + "shared/rf/") instanceof RemoteCollection);
        assertTrue(sr.bindResource("/shared/rf/") instanceof RemoteCollection);
        assertTrue(sr.bindResource("/shared/made/file.txt", new PropertyMap()) instanceof RemoteResource);
    }

    @Test
    public void aRemoteSharedResourceDelegates() throws Exception
    {
        // Binding through the stub must give a CollectionInterface that is not a RemoteCollection,
        // unlike sr.bindResource, while URLs still come out absolute.
        final SharedResourceInterface stub = (SharedResourceInterface)RemoteObject.toStub(sr);
        final ResourceInterface c = ResourceFactory.bindResource(stub, "/shared/");
        assertTrue(c instanceof CollectionInterface);
        assertFalse(c instanceof RemoteCollection);
        assertEquals(DAV + "shared/", c.getURL());
        final ResourceInterface missing = ResourceFactory.bindResource(c, "/shared/none.txt");
        assertFalse(missing instanceof CollectionInterface);
        assertEquals(DAV + "shared/none.txt", missing.getURL());
    }
}
