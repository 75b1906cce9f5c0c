/*
 * Exports a Collection, adding CollectionInterface so that remote callers can detect collections
 * with instanceof.
 */
package com.ralnoro.services.webdav;

import com.ralnoro.codepolicy.SASScope;

import java.rmi.RemoteException;

/**
 * The exported form of a Collection.
 */
@SASScope
public class RemoteCollection extends RemoteResource implements CollectionInterface
{
    public RemoteCollection(final Collection c) throws RemoteException
    {
        super(c);
    }
}
