/*
 * Represents a WebDAV collection, reached either through its own DAVResource or through a shared
 * connection and a URL string. The static create methods borrow the shared connection and move it
 * to the model's path and then to name. They then send MKCOL or PUT and hand the connection back
 * in a finally. What they return holds only the shared connection and the resulting URL.
 */
package com.ralnoro.services.webdav;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.text.Message;

import java.rmi.RemoteException;

/**
 * A WebDAV collection.
 */
@SASScope
public class Collection extends Resource implements CollectionInterface
{
    public Collection(final DAVResource r)
    {
        super(r);
    }

    public Collection(final SharedResourceInterface sr, final String urlString)
    {
        super(sr, urlString);
    }

    /**
     * The collection at the shared connection's current URL.
     */
    public Collection(final SharedResourceInterface sr) throws RemoteException
    {
        super(sr, currentUrl(sr));
    }

    /**
     * Borrows the shared connection only to read where it points; the finally gives it back even
     * if getURL throws.
     */
    private static String currentUrl(final SharedResourceInterface sr) throws RemoteException
    {
        final DAVResourceInterface r = sr.getConnection();
        try {
            return r.getURL().toString();
        } finally {
            sr.releaseConnection(r);
        }
    }

    /**
     * Creates the collection name inside model, through the shared connection.
     */
    public static Collection createCollection(final SharedResourceInterface sr, final CollectionInterface model, final String name) throws DAVException, RemoteException
    {
        return (Collection)create(sr, model, name, true);
    }

    /**
     * Creates the empty resource name inside model, through the shared connection.
     */
    public static Resource createResource(final SharedResourceInterface sr, final CollectionInterface model, final String name) throws DAVException, RemoteException
    {
        return create(sr, model, name, false);
    }

    private static Resource create(final SharedResourceInterface sr, final CollectionInterface model, final String name, final boolean collection) throws DAVException, RemoteException
    {
        final DAVResourceInterface r = sr.getConnection();
        final String urlStr;
        try {
            // Here name is resolved as a URL against the model's path, so the model's URL needs a
            // trailing "/" for name to land inside it: "/a/" with "b/" gives "/a/b/", but "/a"
            // with "b/" gives "/b/".
            r.setPath(ResourceFinder.extractPath(model.getURL()));
            r.setPath(name);
            if (collection) {
                r.makeCollection();
            } else {
                r.put();
            }
            // Read before the status check so that both the error message and the returned object
            // use the final URL, which a successful MKCOL on a DAVResource has already given a
            // trailing "/".
            urlStr = r.getURL().toString();
            if (!r.SUCCEEDED()) {
                throw new DAVException(Message.format(RB.getResources(), "Collection.createerr.ex.fmt.txt", String.valueOf(r.getStatusCode()), urlStr));
            }
        } finally {
            sr.releaseConnection(r);
        }
        // The new object gets no DAVResource of its own, so every later request must borrow sr
        // again.
        return collection ? new Collection(sr, urlStr) : new Resource(sr, urlStr);
    }
}
