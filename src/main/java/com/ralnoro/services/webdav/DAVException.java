package com.ralnoro.services.webdav;

import com.ralnoro.codepolicy.SASScope;

/**
 * A WebDAV request that could not be made, or whose result can't be used.
 */
@SASScope
public class DAVException extends Exception
{
    public DAVException(final String message)
    {
        super(message);
    }

    /**
     * Keeps the I/O or URL parsing error as the cause.
     */
    public DAVException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
