package com.ralnoro.services.webdav;

import com.ralnoro.codepolicy.SASScope;

import java.net.URL;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * One connection to a WebDAV server, pointed at one URL at a time.
 */
@SASScope
public interface DAVResourceInterface extends Remote
{
    public URL getURL() throws RemoteException;

    public int getStatusCode() throws RemoteException;

    /**
     * True for a status from 200 through 299.
     */
    public boolean SUCCEEDED() throws RemoteException;

    public boolean isCollection() throws RemoteException;

    /**
     * Moves to path, a name or a rooted path resolved against the current URL, and reads its
     * status and type.
     */
    public void setPath(String path) throws DAVException, RemoteException;

    /**
     * In DAVResource an HTTP refusal only sets the status, so callers check SUCCEEDED afterward,
     * as Collection.create does.
     */
    public void makeCollection() throws DAVException, RemoteException;

    public void delete() throws DAVException, RemoteException;

    /** Writes an empty resource at the current URL. */
    public void put() throws DAVException, RemoteException;

    public void close() throws RemoteException;
}
