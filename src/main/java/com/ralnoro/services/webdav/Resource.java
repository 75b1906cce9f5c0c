package com.ralnoro.services.webdav;

import com.ralnoro.codepolicy.SASScope;

/**
 * A resource that is not a collection.  An unshared one holds the DAVResource it was bound with;
 * a shared one holds the SharedResource and its URL.
 */
@SASScope
public class Resource implements ResourceInterface
{
    DAVResource _resource;

    SharedResourceInterface _sharedResource;

    String _url;

    public Resource(final DAVResource r)
    {
        _resource = r;
        // The URL is copied as a string when bound and does not follow later moves of r.
        _url = r.getURL().toString();
    }

    public Resource(final SharedResourceInterface sr, final String urlString)
    {
        _sharedResource = sr;
        _url = urlString;
    }

    public boolean isSharedResource()
    {
        // Each constructor sets only one of _resource and _sharedResource.
        return _sharedResource != null;
    }

    public SharedResourceInterface getSharedResource()
    {
        return _sharedResource;
    }

    public String getURL()
    {
        return _url;
    }
}
