package com.ralnoro.services.webdav;

import com.ralnoro.codepolicy.SASScope;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.methods.DepthSupport;

/**
 * Utility class to help locate resources given a filter.
 */
@SASScope
public class ResourceFinder
{
    /**
     * Locates resources under the given resource and filters them down using the filter.
     * 
     * @param r
     * @param filter selects the properties to fetch and the resources to keep
     * @param results receives a Map [key-string  value-PropertyMap] for each accepted resource
     * @param stopWhenFound if true, accepted collections are not descended into
     */		
    public static void getResources(final DAVResource r, final ResourceFilter filter, final List results, final boolean stopWhenFound)
    {
        // The property selection is read from the filter on every call, so each search, on any
        // thread, fetches what its own filter asks for.
        final List propNamesList = filter.getPropertyList();
        if (propNamesList == null) {
            return;
        }
        boolean allProperties;
        PropertyName[] propNames = null;
        if (propNamesList.isEmpty()) {
            allProperties = true;
        }
        else {
            allProperties = false;
            // always fetch the resource type; we need to know if something is a collection
            if (!propNamesList.contains("{DAV:}resourcetype"))
                propNamesList.add("{DAV:}resourcetype");
            propNames = new PropertyName[propNamesList.size()];
            for (int i=0; i < propNames.length; i++) {
                propNames[i] = new PropertyName((String)propNamesList.get(i));
            }
        }

        try {
            final String currUrl = r.getURL().toString();
            final int savedDepth = r.getDepth();
            // Depth 1 returns the resource and its direct members; the old depth is restored after
            // the fetch.
            r.setDepth(DepthSupport.DEPTH_1);
            Property[] pp;
            try {
                if (allProperties) {
                    pp = r.getProperties();
                }
                else {
                    pp = r.getProperties(propNames);
                }
            }
            finally {
                r.setDepth(savedDepth);
            }
            final Map rMap = new HashMap();
            transformProperties(pp, rMap, currUrl);

            final Iterator rIter = rMap.entrySet().iterator();
            while (rIter.hasNext()) {
                final Map.Entry me = (Map.Entry)rIter.next();
                final String newurl = (String)me.getKey();
                // At depth 1 the response includes the resource itself, which is skipped here to
                // avoid recursing into it forever.
                if (Utils.isSameUrl(newurl, currUrl)) {
                    // skip the resource itself
                }
                else {
                    final Map pMap = (Map)me.getValue();

                    if (filter.accept(pMap)) {
                        final Map m = new HashMap();
                        // for use by the RemoteResource, we only set the path
                        m.put(extractPath((String)me.getKey()), pMap);
                        results.add(m);
                        // A rejected collection is always searched; an accepted one is searched
                        // only when stopWhenFound is false.
                        if (!stopWhenFound && "COLLECTION".equals(pMap.get("{DAV:}resourcetype"))) {
                            // The recursion reuses r and moves its path, so r does not end at its
                            // starting path.
                            r.setPath(extractPath(newurl));
                            getResources(r, filter, results, stopWhenFound);
                        }
                    }
                    else {
                        if ("COLLECTION".equals(pMap.get("{DAV:}resourcetype"))) {
                            r.setPath(extractPath(newurl));
                            getResources(r, filter, results, stopWhenFound);
                        }
                    }
                }
            }
        }
        catch (DAVException e) {
            e.printStackTrace();
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static String extractPath(final String url)
    {
        int p1 = url.indexOf("://"); // the ending of the server name/port
        String path;
        if (p1 != -1) {
            int p2 = url.indexOf("/", p1+3);
            // A URL with a host but no path gives "/"; a string without "://" is returned as it
            // is.
            path = p2 != -1 ? url.substring(p2) : "/";
        }
        else {
            path = url;
        }
        return path;
    }
	
    private static String transformProperties(final Property[] props, final Map rMap, String entityUrl)
    {
        for (int i=0; i < props.length; i++) {
            String url = Utils.URIDecode(props[i].getOwningURL(), true);
            if (url.indexOf("://") == -1) {
                try {
                    URL u = new URL(entityUrl);
                    String tempurl = u.getProtocol() + "://" + u.getHost();
                    if (u.getPort() != -1)
                        tempurl += ":" + u.getPort();
                    url = tempurl + url;
                }
                catch(MalformedURLException e) {
                    e.printStackTrace();
                }
            }			

            // One slash is dropped from a trailing "//", so "x//" becomes "x/".
            if (url.endsWith("//")) {
                url = url.substring(0, url.length()-1);
            }

            // The returned entityUrl takes the server's spelling of the same URL.
            if (Utils.isSameUrl(entityUrl, url))
                entityUrl = url;

            Map pmap = (Map)rMap.get(url);
            if (pmap == null) {
                pmap = new PropertyMap();
                rMap.put(url, pmap);
            }
            if (props[i].getNamespaceURI() != null) {
                // Keys use the "{namespace}localName" form, with "{}" for no namespace, which
                // matches "{DAV:}resourcetype" above.
                pmap.put('{'+ props[i].getNamespaceURI() +'}'+ props[i].getLocalName(), props[i].getPropertyAsString());
            }
            else {
                pmap.put("{}" + props[i].getLocalName(), props[i].getPropertyAsString());
            }
        }
		
        return entityUrl;
    }
	
    /**
     * Returns the members below the given path.  Each element is a member's URL string; a collection's
     * URL is followed by a nested list of its own members, if it has any.
     * 
     * @param r reference to DAVResource
     * @param path path of the collection to list
     * @return List
     */
    public static List getChildrenList(final DAVResource r, final String path)
    {
        final List members = new ArrayList();

        try {
            r.setPath(path);
            final String currUrl = r.getURL().toString();
		
            Property[] pp = null;
            final int savedDepth = r.getDepth();
            r.setDepth(DepthSupport.DEPTH_1);
            
            try {
                // request only the resource type
                pp = r.getProperty("<D:resourcetype/>");
            }
            finally {
                r.setDepth(savedDepth);
            }
	
            for (int i=0; i < pp.length; i++) {
                final String newurl = Utils.URIDecode(pp[i].getOwningURL(), true);
				
                // skip target
                if (Utils.isSameUrl(newurl, currUrl)) {
                    continue;
                }
                members.add(newurl);
                if ("COLLECTION".equals(pp[i].getPropertyAsString())) {
                    final List mems = getChildrenList(r, extractPath(newurl));
                    // Empty collections add no nested list, so a URL followed by a non-list
                    // element is a member with no children.
                    if (mems.size() > 0) {
                        members.add(mems);
                    }
                }
            }
        }
        catch(DAVException e) {
            // Errors are printed and the members found so far are returned.
            e.printStackTrace();
        }
        catch(RemoteException e) {
            e.printStackTrace();
        }
		
        return members;
    }
}
