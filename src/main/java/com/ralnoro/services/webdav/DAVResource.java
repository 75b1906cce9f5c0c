package com.ralnoro.services.webdav;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.text.Message;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.ResponseEntity;
import org.apache.webdav.lib.methods.DeleteMethod;
import org.apache.webdav.lib.methods.DepthSupport;
import org.apache.webdav.lib.methods.MkcolMethod;
import org.apache.webdav.lib.methods.OptionsMethod;
import org.apache.webdav.lib.methods.PropFindMethod;
import org.apache.webdav.lib.methods.SearchMethod;
import org.apache.webdav.lib.methods.XMLResponseMethodBase;

/**
 * One HTTP connection to a WebDAV server, pointed at one URL at a time.  Each move sends a depth-0
 * PROPFIND and keeps its status and whether the URL is a collection; an HTTP error is kept as the
 * status, an I/O failure is thrown as a DAVException.
 */
@SASScope
public class DAVResource implements DAVResourceInterface
{
    /**
     * Binds the D prefix to DAV:. Each PROPFIND body is this, then D:-prefixed elements, then
     * </D:propfind>.
     */
    private static final String PROPFIND_START = "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:propfind xmlns:D=\"DAV:\">";

    private final HttpClient _client = new HttpClient();

    // kept unescaped; a collection's URL ends in "/"
    private URL _url;

    private int _statusCode;

    private boolean _collection;

    /**
     * Until setDepth is called, getProperties and getProperty read the URL alone.
     */
    private int _depth = DepthSupport.DEPTH_0;

    /**
     * Null until doOptions runs; getAllowedMethods needs it set.
     */
    private OptionsMethod _options;

    public DAVResource(final ConnectionInfo c) throws DAVException
    {
        // With no context, the URL must be absolute.
        _url = toURL(null, c.getUrl());
        // the methods carry a path only, so the client holds the host
        _client.getHostConfiguration().setHost(_url.getHost(), _url.getPort(), _url.getProtocol());
        if (c.getUser() != null) {
            // A null realm makes the credentials answer any realm on this host and port.
            _client.getState().setCredentials(new AuthScope(_url.getHost(), _url.getPort(), null), new UsernamePasswordCredentials(c.getUser(), c.getPassword()));
        }
        // Construction already sends a PROPFIND. An unreachable server throws here, while a 404
        // only sets the status.
        locate();
    }

    public URL getURL()
    {
        return _url;
    }

    public int getStatusCode()
    {
        return _statusCode;
    }

    public boolean SUCCEEDED()
    {
        return SUCCEEDED(_statusCode);
    }

    /**
     * Any 2xx counts, including 207 Multi-Status.
     */
    public static boolean SUCCEEDED(final int statusCode)
    {
        return statusCode >= 200 && statusCode < 300;
    }

    public boolean isCollection()
    {
        return _collection;
    }

    public int getDepth()
    {
        return _depth;
    }

    /** The depth of the PROPFINDs that getProperties and getProperty send. */
    public void setDepth(final int depth)
    {
        _depth = depth;
    }

    public void setPath(final String path) throws DAVException, RemoteException
    {
        _url = toURL(_url, path);
        locate();
    }

    public void doOptions() throws DAVException
    {
        _options = new OptionsMethod();
        run(_options, null);
    }

    /** The methods that the last doOptions found allowed. */
    public String[] getAllowedMethods()
    {
        final List methods = Collections.list(_options.getAllowedMethods());
        return (String[])methods.toArray(new String[methods.size()]);
    }

    /** Sends query, a DASL searchrequest, and returns the properties of every response. */
    public Property[] search(final String query) throws IOException
    {
        final SearchMethod m = new SearchMethod();
        send(m, query);
        return properties(m);
    }

    /** All properties, of the URL and, at depth 1, of its members. */
    public Property[] getProperties() throws DAVException, RemoteException
    {
        return propfind(_depth, "<D:allprop/>");
    }

    public Property[] getProperties(final PropertyName[] names) throws DAVException, RemoteException
    {
        final StringBuffer xml = new StringBuffer();
        for (int i=0; i < names.length; i++) {
            xml.append('<').append(names[i].getLocalName()).append(" xmlns=\"").append(names[i].getNamespaceURI()).append("\"/>");
        }
        return getProperty(xml.toString());
    }

    /** @param xmlInsideProp the property elements to ask for, such as "&lt;D:resourcetype/&gt;" */
    public Property[] getProperty(final String xmlInsideProp) throws DAVException, RemoteException
    {
        return propfind(_depth, "<D:prop>" + xmlInsideProp + "</D:prop>");
    }

    public void makeCollection() throws DAVException, RemoteException
    {
        run(new MkcolMethod(), null);
        // Only a 2xx status marks it a collection, and with that its URL gains the trailing slash.
        if (SUCCEEDED()) {
            setCollection(true);
        }
    }

    public void delete() throws DAVException, RemoteException
    {
        run(new DeleteMethod(), null);
    }

    public void put() throws DAVException, RemoteException
    {
        run(new PutMethod(), null);
    }

    public void close()
    {
        // The timeout is 0 ms, so every idle connection is closed; the client itself stays usable.
        _client.getHttpConnectionManager().closeIdleConnections(0);
    }

    // reads the status of the current URL and whether it is a collection
    private void locate() throws DAVException
    {
        // Always depth 0, whatever _depth is, so only the URL's own resourcetype comes back. An
        // error status gives no properties and so reads as not a collection.
        final Property[] pp = propfind(DepthSupport.DEPTH_0, "<D:prop><D:resourcetype/></D:prop>");
        setCollection(pp.length > 0 && "COLLECTION".equals(pp[0].getPropertyAsString()));
    }

    private void setCollection(final boolean collection) throws DAVException
    {
        _collection = collection;
        if (collection && !_url.getPath().endsWith("/")) {
            _url = toURL(_url, _url.getPath() + "/");
        }
    }

    private Property[] propfind(final int depth, final String request) throws DAVException
    {
        final PropFindMethod m = new PropFindMethod();
        m.setDepth(depth);
        run(m, PROPFIND_START + request + "</D:propfind>");
        return properties(m);
    }

    private static Property[] properties(final XMLResponseMethodBase m)
    {
        final List props = new ArrayList();
        // Properties of every response are flattened into one array; at depth 1 the members'
        // properties follow the URL's own.
        for (Enumeration e = m.getResponses(); e.hasMoreElements(); ) {
            props.addAll(Collections.list(((ResponseEntity)e.nextElement()).getProperties()));
        }
        return (Property[])props.toArray(new Property[props.size()]);
    }

    private void run(final HttpMethodBase m, final String body) throws DAVException
    {
        try {
            send(m, body);
        }
        catch(IOException e) {
            // HTTP errors never reach here; only I/O failures become a DAVException.
            throw new DAVException(Message.format(RB.getResources(), "DAVResource.ioerr.ex.fmt.txt", m.getName(), _url, e.getMessage()), e);
        }
    }

    // sends m to the current URL and keeps its status
    private void send(final HttpMethodBase m, final String body) throws IOException
    {
        // _url stays unescaped and is escaped on every send, so "/tree/dir one/" goes out as
        // "/tree/dir%20one/".
        m.setPath(URIUtil.encodePath(_url.getPath(), "UTF-8"));
        // A body may only be given with an XMLResponseMethodBase, since m is cast to one to set
        // it.
        if (body != null) {
            // UTF-8, matching the encoding that PROPFIND_START declares.
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ((XMLResponseMethodBase)m).setRequestBody(bytes);
            // under HttpClient 3 these methods send their body only when Content-Length is set
            m.setRequestHeader("Content-Length", String.valueOf(bytes.length));
        }
        try {
            // An HTTP error status is returned, not thrown, and is kept for SUCCEEDED.
            _statusCode = _client.executeMethod(m);
        }
        finally {
            // Released even when execution throws, so the client's connection is free for the next
            // request.
            m.releaseConnection();
        }
    }

    /**
     * A parse failure becomes a DAVException naming the spec.
     */
    private static URL toURL(final URL context, final String spec) throws DAVException
    {
        try {
            return new URL(context, spec);
        }
        catch(MalformedURLException e) {
            throw new DAVException(Message.format(RB.getResources(), "ResourceFactory.invalidurl.fmt.txt", spec), e);
        }
    }
}
