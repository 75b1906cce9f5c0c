package com.ralnoro.services.webdav;

import com.ralnoro.codepolicy.SASScope;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A resource on a WebDAV server, reached through its own connection or a shared one.
 */
@SASScope
public interface ResourceInterface extends Remote
{
    /**
     * True when reached through a SharedResourceInterface rather than its own connection.
     */
    public boolean isSharedResource() throws RemoteException;

    /** @return the shared connection, or null when the resource has its own */
    public SharedResourceInterface getSharedResource() throws RemoteException;

    public String getURL() throws RemoteException;
}
