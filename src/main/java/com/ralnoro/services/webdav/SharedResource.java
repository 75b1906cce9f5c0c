/*
 * Lets several resource objects take turns on one DAVResource connection. A caller takes the
 * connection with getConnection, which waits on a mutex, and must hand it back with
 * releaseConnection. The bindResource and create methods run the ResourceFactory or Collection
 * logic against this object and wrap the result in a remote wrapper. DAVException becomes
 * RemoteException with the original as its cause.
 */
package com.ralnoro.services.webdav;

import EDU.oswego.cs.dl.util.concurrent.Mutex;

import com.ralnoro.codepolicy.SASScope;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * A SharedResource is a connection to a resource that is shared by two or more Resource objects.  One example is a tree structure.  Another is a session connection set.
 */
@SASScope
public class SharedResource extends UnicastRemoteObject implements SharedResourceInterface
{
    /**
     * Guards the single resource, so only one caller at a time holds the connection. This Mutex is
     * not reentrant: a holder that calls getConnection again waits until the timeout and gets
     * null.
     */
    private Mutex _resourceMutex = new Mutex();

    private DAVResourceInterface resource;

    /**
     * SharedResource
     * @param c
     */
    public SharedResource(ConnectionInfo c) throws RemoteException
    {
        // Builds the connection immediately; a DAVException from it becomes a RemoteException with
        // the original as cause.
        try {
            resource = new DAVResource(c);
        } catch(DAVException e) {
            throw new RemoteException("DAVException: " + e.getMessage(), e);
        }    
    }		

    public SharedResource(DAVResourceInterface r) throws RemoteException
    {
        resource = r;
    }		

    /**
     * getConnection
     * @return DAVResourceInterface, or null if the connection could not be acquired in time
     */
    public DAVResourceInterface getConnection() throws RemoteException
    {
        boolean success = false;
        try {
            // Waits at most 90000 ms, 90 seconds, for the mutex, and returns false on timeout.
            success = _resourceMutex.attempt(90000);
        }
        catch(InterruptedException ie) {
            ie.printStackTrace();
            // Restores the interrupt flag after the wait is interrupted; success stays false, so
            // the caller gets null.
            Thread.currentThread().interrupt();
        }
        if (!success) {
            return null;
        }		
        return resource;
    }		
    /**
     * releaseConnection
     * @param r
     */
    public void releaseConnection(DAVResourceInterface r) throws RemoteException
    {
        // Every successful getConnection must be followed by exactly one release, or the next
        // caller waits out the full timeout.
        _resourceMutex.release();
    }

    public void releaseConnection() throws RemoteException
    {
        _resourceMutex.release();
    }	

    public void close() throws RemoteException
    {
        try {
            // A RemoteException on close is printed and not passed to the caller.
            resource.close();
        } catch(RemoteException e) {
            e.printStackTrace();
        }    
    }

    public CollectionInterface createCollection(final CollectionInterface model, final String name) throws RemoteException
    {
        try {
            return new RemoteCollection(Collection.createCollection(this, model, name));
        } catch (DAVException e) {
            throw new RemoteException("DAVException: " + e.getMessage(), e);
        }    
    }

    public ResourceInterface createResource(final CollectionInterface model, final String name) throws RemoteException
    {
        try {
            return new RemoteResource(Collection.createResource(this, model, name));
        } catch (DAVException e) {
            throw new RemoteException("DAVException: " + e.getMessage(), e);
        }    
    }    
    
    public CollectionInterface createCollectionRF(final ResourceInterface model, final String urlString) throws RemoteException
    {
        try {
            // Calls the ResourceFactory overload for a SharedResourceInterface, which itself
            // borrows and returns this connection.
            return new RemoteCollection((Collection)ResourceFactory.createCollection(this, urlString));
        } catch (DAVException e) {
            throw new RemoteException("DAVException: " + e.getMessage(), e);
        }    
    }    
    
    public ResourceInterface bindResource(final String path) throws RemoteException
    {
        try {
            // ResourceFactory borrows this object's connection through getConnection and releases
            // it before returning. The result's type then decides which remote wrapper is built.
            Object o = ResourceFactory.bindResource(this, path);
            if (o instanceof CollectionInterface) {
                return new RemoteCollection((Collection)o);
            } else {
                return new RemoteResource((Resource)o);
            }
        } catch (IllegalStateException e) {
            // IllegalStateException is rethrown as is, while every other exception is wrapped in
            // RemoteException.
            throw e;
        } catch (Exception e) {
            throw new RemoteException("DAVException: " + e.getMessage(), e);
        }    
    }    
    
    public ResourceInterface bindResource(final String path, final PropertyMap p) throws RemoteException
    {
        try {
            Object o = ResourceFactory.bindResource(this, path, p);
            if (o instanceof CollectionInterface) {
                return new RemoteCollection((Collection)o);
            } else {
                return new RemoteResource((Resource)o);
            }
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new RemoteException("DAVException: " + e.getMessage(), e);
        }
    }
        
}
