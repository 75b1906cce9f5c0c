package com.ralnoro.services.webdav;

import com.ralnoro.codepolicy.SASScope;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * The exported form of a Resource: each call is handed to the resource it wraps.
 */
@SASScope
public class RemoteResource extends UnicastRemoteObject implements ResourceInterface
{
    private final Resource _target;

    /**
     * UnicastRemoteObject exports the object as it is constructed, hence the RemoteException.
     */
    public RemoteResource(final Resource r) throws RemoteException
    {
        _target = r;
    }

    public boolean isSharedResource() throws RemoteException
    {
        return _target.isSharedResource();
    }

    public SharedResourceInterface getSharedResource() throws RemoteException
    {
        // Null when the wrapped resource has its own connection.
        return _target.getSharedResource();
    }

    public String getURL() throws RemoteException
    {
        return _target.getURL();
    }
}
