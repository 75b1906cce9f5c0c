/*
 * Holds a target URL and optional credentials; DAVResource's constructor reads them and sets
 * credentials only when the user is non-null.
 */
package com.ralnoro.services.webdav;

import com.ralnoro.codepolicy.SASScope;

/**
 * Where to connect, and as whom: a null user connects anonymously.
 */
@SASScope
public class ConnectionInfo
{
    private final String _url;
    private final String _user;
    private final String _password;

    /**
     * An anonymous connection: user and password are both null.
     */
    public ConnectionInfo(final String url)
    {
        this(url, null, null);
    }

    public ConnectionInfo(final String url, final String user, final String password)
    {
        _url = url;
        _user = user;
        _password = password;
    }

    public String getUrl()
    {
        return _url;
    }

    public String getUser()
    {
        return _user;
    }

    public String getPassword()
    {
        return _password;
    }
}
