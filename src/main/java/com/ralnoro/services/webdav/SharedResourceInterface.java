/*
 * Remote contract for one connection lent out to many resources. A caller takes it with
 * getConnection, uses it, and returns it with releaseConnection in a finally, as Collection does.
 */
package com.ralnoro.services.webdav;

import com.ralnoro.codepolicy.SASScope;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * One connection shared by many resources; see SharedResource.
 */
@SASScope
public interface SharedResourceInterface extends Remote
{
    /**
     * Collection moves the lent connection with setPath before each use instead of relying on
     * where it currently points.
     */
    public DAVResourceInterface getConnection() throws RemoteException;

    public void releaseConnection(DAVResourceInterface r) throws RemoteException;

    public void releaseConnection() throws RemoteException;

    public void close() throws RemoteException;

    public CollectionInterface createCollection(CollectionInterface model, String name) throws RemoteException;

    public ResourceInterface createResource(CollectionInterface model, String name) throws RemoteException;

    public CollectionInterface createCollectionRF(ResourceInterface model, String urlString) throws RemoteException;

    public ResourceInterface bindResource(String path) throws RemoteException;

    public ResourceInterface bindResource(String path, PropertyMap p) throws RemoteException;
}
