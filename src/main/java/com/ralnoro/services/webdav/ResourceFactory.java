/*
 * Creates WebDAV resource objects and runs SEARCH queries against a server. The search overloads
 * first send OPTIONS and issue SEARCH only when the server lists it as allowed, then flatten every
 * returned property into one list. The bindResource overloads pick Collection or Resource for a
 * URL, or for a path relative to a model. The createCollection overloads send MKCOL, and on 405
 * they delete and retry once. Work under a model either reuses the model's own DAVResource, locked
 * while its path is moved and probed, or borrows a SharedResource's single connection through
 * getConnection and returns it with releaseConnection in a finally block.
 */
package com.ralnoro.services.webdav;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.text.Message;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.methods.OptionsMethod;
import org.apache.webdav.lib.methods.SearchMethod;

/**
 * Used to manage Resource connections and to create resource instances based on client requests.
 */
@SASScope
public class ResourceFactory
{
    /**
     * This method searches the given url and returns a list of the properties found.
     * @param serverUrl
     * @param searchString
     * @param userName if direct connection the default user name. Anonymous if null.
     * @param pwd password for direct connection
     * @return List
     * @throws DAVException 
     */
    public static List search(final String serverUrl, final String searchString, final String userName, final String pwd) throws DAVException,  RemoteException
    {
        // Stays empty when the server does not allow SEARCH, so an empty list and null (bad URL)
        // mean different things to the caller.
        ArrayList results = new ArrayList();
        URL serverURL = null;
        try {
            // A URL that cannot be parsed is reported on the console, and the method returns null
            // instead of throwing.
            serverURL = new URL(serverUrl);
        }
        catch(final MalformedURLException mue) {
            System.out.println(Message.format(RB.getResources(), "ResourceFactory.invalidurl.fmt.txt", serverUrl));
            return null;
        }
        
        final HttpClient client = new HttpClient();
        // Only scheme, host and port go into the host configuration. Each request below carries
        // the URL's path itself.
        client.getHostConfiguration().setHost(serverURL.getHost(), serverURL.getPort(), serverURL.getProtocol());
        // Credentials are set only for a non-empty user name; null or "" sends the requests
        // without any.
        if (userName != null && !userName.equals("")) {
            // A null realm in AuthScope matches any realm on that host and port.
            client.getState().setCredentials(new AuthScope(serverURL.getHost(), serverURL.getPort(), null), new UsernamePasswordCredentials(userName, pwd));
		}
        
        // OPTIONS is sent to the same path as the later SEARCH, so the allowed methods are the
        // ones for that resource.
        OptionsMethod optMethod =  new OptionsMethod(serverURL.getPath());
        try {
            client.executeMethod(optMethod);        
        }
        catch(Exception ex) {
            // A failed OPTIONS request is logged and thrown, so it is not taken for a server
            // without SEARCH.
            ex.printStackTrace();
            System.out.println(ex.getMessage());
            throw new DAVException(RB.getStringResource("ResourceFactory.optionserr.ex.txt"), ex);
        }
        finally {
            // Released in finally, so the connection goes back to the client whether OPTIONS
            // succeeded or threw.
            optMethod.releaseConnection();
        }

        // Make sure the server supports Search.
        if (!optMethod.isAllowed("SEARCH")) {
            System.out.println(RB.getStringResource("ResourceFactory.nosearch.txt"));
            // Returns the still-empty list rather than null or an exception when SEARCH is not
            // allowed.
            return results;
        }
        // The search string is sent as the request body against the URL's path.
        SearchMethod searchMethod = new SearchMethod(serverURL.getPath(), searchString);
        // HttpClient 3 sends the body only when its Content-Length is set
        searchMethod.setRequestHeader("Content-Length", String.valueOf(searchString.getBytes(StandardCharsets.UTF_8).length));
        try {
            // HttpException is a subclass of IOException, so it has to be caught first; the order
            // also gives protocol errors their own message.
            client.executeMethod(searchMethod);
        }
        catch(HttpException e) {
            throw new DAVException(RB.getStringResource("ResourceFactory.searchhttperr.ex.txt"), e);
        }
        catch(IOException e) {
            throw new DAVException(RB.getStringResource("ResourceFactory.searchioerr.ex.txt"), e);
        }
        finally {
            // Released in finally, so the connection is freed even when SEARCH throws.
            searchMethod.releaseConnection();
        }
        
        // Each response URL of the multistatus reply is visited in turn, and all its properties go
        // into one flat list. Afterwards only each Property object records which URL it came from.
        Enumeration e = searchMethod.getAllResponseURLs();
        while (e.hasMoreElements()) {
            String rurl = (String)e.nextElement();
			
            Enumeration e2 = searchMethod.getResponseProperties(rurl);
            while (e2.hasMoreElements()) {
                results.add(e2.nextElement());		
            }
        }
        
        return results;
    }

    /**
     * This method searches the given url and returns a list of the properties found.
     * @param cInfo
     * @param searchString
     * @return List
     * @throws DAVException 
     */
    public static List search(final ConnectionInfo cInfo, final String searchString) throws DAVException,  RemoteException {
        ArrayList results = new ArrayList();
        try {
            // The URL is built only to check its syntax; the object is discarded, and a bad URL
            // returns null as in the overload above.
            new URL(cInfo.getUrl());
        }
        catch(final MalformedURLException mue) {
            System.out.println(Message.format(RB.getResources(), "ResourceFactory.invalidurl.fmt.txt", cInfo.getUrl()));
            return null;
        }
        
        DAVResource r = new DAVResource(cInfo);
        // Sends OPTIONS first, so that getAllowedMethods has a server answer to report.
        r.doOptions();
        String[] methods = r.getAllowedMethods();
        boolean   searchOk = false;
        
        for (int i=0; i < methods.length; i++) {
            // Method names are compared ignoring case, so "search" also enables the query.
            if ("SEARCH".equalsIgnoreCase(methods[i])) {
                searchOk = true;
                break;
            }
        }
        
        if (!searchOk) {
            System.out.println(RB.getStringResource("ResourceFactory.nosearch.txt"));
            return results;
        }
        
        Property[] pp;
        try {
            // IOException from the query is wrapped in DAVException; a DAVException thrown here
            // passes through unchanged.
            pp = r.search(searchString);
        }
        catch(IOException e) {
            throw new DAVException(RB.getStringResource("ResourceFactory.searchioerr.ex.txt"), e);
        }
        
        for (int i=0; i < pp.length; i++) {
            results.add(pp[i]);
        }
        
        return results;
    }
	
    /**
     * Each overload below turns its arguments into a ConnectionInfo, or forwards one, and ends in
     * bindResource(ConnectionInfo).
     */
    public static ResourceInterface bindResource(final String url) throws DAVException, RemoteException {
        return bindResource(new ConnectionInfo(url));
    }

    public static ResourceInterface bindResource(final String url, Object logger) throws DAVException, RemoteException {
        return bindResource(new ConnectionInfo(url));
    }

    public static ResourceInterface bindResource(final String url, final String user, final String password) throws DAVException, RemoteException {
        return bindResource(new ConnectionInfo(url, user, password));
    }

    public static ResourceInterface bindResource(final String url, final String user, final String password, Object logger) throws DAVException, RemoteException {
        return bindResource(new ConnectionInfo(url, user, password));
    }

    public static ResourceInterface bindResource(final ConnectionInfo cInfo, Object logger) throws DAVException, RemoteException {
        return bindResource(cInfo);
    }

    public static ResourceInterface bindResource(final ConnectionInfo cInfo) throws DAVException, RemoteException {
	
        DAVResource r = new DAVResource(cInfo);
        // A 404 still yields an object, typed by isCollection, so a URL that does not exist yet
        // can be bound; any other failed status returns null.
        if (r.SUCCEEDED() || r.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            if (r.isCollection()) {
                return new Collection(r);
            } else {
                return new Resource(r);
            }
        }
        return null;            
    }
        
    /**
     * bindResource() accepts a ResourceInterface model and a relative path.
     * the model is the currently active resource that contains the connection to use.
     * the path is relative to the model's url.  It is either just a relative name
     * or a rooted path out of the model's url.
     * 
     * @param model ResourceInterface ...this is the resource to act as the model
     * @param path String ...this is the relative path of interest
     *
     * @return ResourceInterface ...may be a Resource or Collection
     * @throws DAVException 
     */
    public static ResourceInterface bindResource(final ResourceInterface model, final String path) throws DAVException, RemoteException {
        // A model that is not shared reuses its own DAVResource. A shared model borrows the
        // SharedResource's connection instead.
        if (!model.isSharedResource()) { // !isShareResource()
            DAVResource r = null;
            if (model instanceof Collection) {
                r = ((Collection)model)._resource;
            } else if (model instanceof Resource) {
                r = ((Resource)model)._resource;
            }
            // The model's DAVResource itself is moved to path. The lock keeps the setPath, the
            // status check and isCollection of one thread together against others using the same
            // model.
            synchronized(r) {
                r.setPath(path);
                if (r.SUCCEEDED() || r.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    if (r.isCollection()) {
                        return new Collection(r);
                    } else {
                        return new Resource(r);
                    }
                }
            }
            return null;            
        } else {
            final SharedResourceInterface sr = model.getSharedResource();        
            if (sr instanceof SharedResource) {
                DAVResourceInterface r = null;
                String urlStr = null;
                try {
                    // The shared connection is held only while its path is set and probed. The new
                    // object gets the SharedResource plus the URL string, not the connection.
                    r = sr.getConnection();
                    r.setPath(path);
                    urlStr = r.getURL().toString();

                    if (r.SUCCEEDED() || r.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                        if (r.isCollection()) {
                            return new Collection(sr, urlStr);
                        } else {
                            return new Resource(sr, urlStr);
                        }
                    }
                    return null;
                } finally {
                    // Runs on every return and exception, so the shared connection is always
                    // handed back.
                    sr.releaseConnection(r);
                    r = null;
                }
             } else {
                // Any other SharedResourceInterface implementation does the binding itself.
                return model.getSharedResource().bindResource(path);
            }
        }
        
    }
        
    public static ResourceInterface bindResource(final ResourceInterface model, final String path, final PropertyMap p) throws DAVException, RemoteException 
    {
        // The type comes only from the supplied map, and no status is checked. Only the exact
        // value "COLLECTION" yields a Collection; a missing or other value yields a Resource.
        final String collection = (String) p.get("{DAV:}resourcetype");
        if (model.isSharedResource()) {
            final SharedResourceInterface sr = model.getSharedResource();
            if (sr instanceof SharedResource) {
                DAVResourceInterface r = null;
                String urlStr = null;
                try {
                    // The connection is borrowed only to turn path into a full URL string.
                    r = sr.getConnection();
                    r.setPath(path);
                    urlStr = r.getURL().toString();

                } finally {
                    sr.releaseConnection(r);
                    r = null;
                }
                if ("COLLECTION".equals(collection)) {
                    return new Collection(sr, urlStr);
                } else {
                    return new Resource(sr, urlStr);
                }
            } else {
                return model.getSharedResource().bindResource(path, p);
            }
        } else { // !isShareResource()
            DAVResource r = null;
            if (model instanceof Collection) {
                r = ((Collection)model)._resource;
                // The model's DAVResource is moved to path, and the new object is built from that
                // same DAVResource.
                r.setPath(path);
            } else if (model instanceof Resource) {
                r = ((Resource)model)._resource;
                r.setPath(path);
            }
            if ("COLLECTION".equals(collection)) {
                return new Collection(r);
            } else {
                return new Resource(r);
            }
        }
    }
        
    public static ResourceInterface bindResource(final SharedResourceInterface sr, final String path) throws DAVException, RemoteException 
    {
        if (sr instanceof SharedResource) {
            DAVResourceInterface r = null;
            try {
                // Same borrow, probe and release sequence as the shared branch of
                // bindResource(ResourceInterface, String).
                r = sr.getConnection();
                r.setPath(path);
                final String urlStr = r.getURL().toString();
                
                if (r.SUCCEEDED() || r.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    if (r.isCollection()) {
                        return new Collection(sr, urlStr);
                    } else {
                        return new Resource(sr, urlStr);
                    }
                }
                return null;
            } finally {
                sr.releaseConnection(r);
                r = null;
            }
        } else {
            return sr.bindResource(path);
        }
    }    
    
    public static ResourceInterface bindResource(final SharedResourceInterface sr, final String path, final PropertyMap p) throws DAVException, RemoteException 
    {
        // For a SharedResource the map is not consulted; the type is probed on the server as in
        // the overload above. Only other implementations receive the map.
        if (sr instanceof SharedResource) {
            DAVResourceInterface r = null;
            try {
                r = sr.getConnection();
                r.setPath(path);
                final String urlStr = r.getURL().toString();
                
                if (r.SUCCEEDED() || r.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    if (r.isCollection()) {
                        return new Collection(sr, urlStr);
                    } else {
                        return new Resource(sr, urlStr);
                    }
                }
                return null;
            } finally {
                sr.releaseConnection(r);
                r = null;
            }
        } else {
            return sr.bindResource(path, p);
        }
    }    
    
    public static CollectionInterface createCollection(final String url) throws DAVException, RemoteException {
        return createCollection(new ConnectionInfo(url));
    }

    public static CollectionInterface createCollection(final String url, Object logger) throws DAVException, RemoteException {
        return createCollection(new ConnectionInfo(url));
    }

    public static CollectionInterface createCollection(final String url, final String user, final String password) throws DAVException, RemoteException {
        return createCollection(new ConnectionInfo(url, user, password));
    }

    public static CollectionInterface createCollection(final String url, final String user, final String password, Object logger) throws DAVException, RemoteException {
        return createCollection(new ConnectionInfo(url, user, password));
    }

    public static CollectionInterface createCollection(final ConnectionInfo cInfo, Object logger) throws DAVException, RemoteException {
        return createCollection(cInfo);
    }

    /**
     * Creates the collection at the connection's url.
     * 
     * @param cInfo
     * @return the new collection
     * @throws DAVException if the collection could not be created
     */
    public static CollectionInterface createCollection(final ConnectionInfo cInfo) throws DAVException, RemoteException {
        DAVResource r = new DAVResource(cInfo);
        // Sends MKCOL to the connection's URL.
        r.makeCollection();
        if (r.getStatusCode() == HttpURLConnection.HTTP_BAD_METHOD) {
            // a resource already exists with that name; delete it and try again
            r.delete();
            r.makeCollection();
        }
        // Success is judged on the last MKCOL. For example, 405, then delete, then 201 returns a
        // Collection; 405, then delete, then 405 again throws a DAVException naming 405 and the
        // URL.
        if (r.SUCCEEDED()) {
            return new Collection(r);
        } else {
            throw new DAVException(Message.format(RB.getResources(), "ResourceFactory.mkcolerr.ex.fmt.txt", String.valueOf(r.getStatusCode()), cInfo.getUrl()));
        }
    }

    public static CollectionInterface createCollection(final ResourceInterface model, final String urlString) throws DAVException, RemoteException {
        final String path = getPath(urlString);
        
        int sc;
        if (model.isSharedResource()) {
            final SharedResourceInterface sr = model.getSharedResource();
            if (sr instanceof SharedResource) {
                DAVResourceInterface r = null;
                try {
                    r = sr.getConnection();
                    r.setPath(path);

                    r.makeCollection();
                    if (r.getStatusCode() == HttpURLConnection.HTTP_BAD_METHOD) {
                        r.delete();
                        r.makeCollection();
                    }
                    // The status is read while the connection is still held, then tested after
                    // release through the static SUCCEEDED(int).
                    sc = r.getStatusCode();
                } finally {
                    sr.releaseConnection(r);
                    r = null;
                }
                if (DAVResource.SUCCEEDED(sc)) {
                    // The Collection is built from the SharedResource alone; no URL string is
                    // passed to it.
                    return new Collection(sr);
                } else {
                    throw new DAVException(Message.format(RB.getResources(), "ResourceFactory.mkcolerr.ex.fmt.txt", String.valueOf(sc), urlString));
                }
            } else {
                // Other SharedResourceInterface implementations create the collection through
                // createCollectionRF.
                return sr.createCollectionRF(model, urlString);
            }
        } else { // !isShareResource()
            DAVResource r = null;
            if (model instanceof Collection) {
                r = ((Collection)model)._resource;
            } else if (model instanceof Resource) {
                r = ((Resource)model)._resource;
            }
            // Locks the model's DAVResource so that the path change, MKCOL, the retry and the
            // status read are not interleaved with other users of the same model.
            synchronized(r) {
                r.setPath(path);

                r.makeCollection();
                if (r.getStatusCode() == HttpURLConnection.HTTP_BAD_METHOD) {
                    r.delete();
                    r.makeCollection();
                }
                sc = r.getStatusCode();
            }
            if (DAVResource.SUCCEEDED(sc)) {
                return new Collection(r);
            } else {
                throw new DAVException(Message.format(RB.getResources(), "ResourceFactory.mkcolerr.ex.fmt.txt", String.valueOf(sc), urlString));
            }
        }
    }    
        
    public static CollectionInterface createCollection(final SharedResourceInterface sr, final String urlString) throws DAVException, RemoteException {
        // Used by SharedResource.createCollectionRF. It runs the same MKCOL, delete-and-retry and
        // status check as above on the shared connection.
        final String path = getPath(urlString);
        
        DAVResourceInterface r = null;
        int sc;
        try {
            r = sr.getConnection();
            r.setPath(path);

            r.makeCollection(); 
            if (r.getStatusCode() == HttpURLConnection.HTTP_BAD_METHOD) {
                r.delete();
                r.makeCollection();
            }
            sc = r.getStatusCode();
        } finally {
            sr.releaseConnection(r);
            r = null;
        }
        if (DAVResource.SUCCEEDED(sc)) {
            return new Collection(sr);
        } else {
            throw new DAVException(Message.format(RB.getResources(), "ResourceFactory.mkcolerr.ex.fmt.txt", String.valueOf(sc), urlString));
        }
    }
        
    //
    // path part of the url; "" when the url has no path, null when it has no "://"
    //
    private static String getPath(final String urlStr) {
        String path = null;
        // The scheme must be non-empty (p > 0). For example, "://x" has p == 0 and so returns
        // null.
        int p = urlStr.indexOf("://");
        if (p > 0) {
            p = urlStr.indexOf("/", p+3);
            path = (p > 0) ? urlStr.substring(p) : "";
        }

        return path;
    }
    
}
