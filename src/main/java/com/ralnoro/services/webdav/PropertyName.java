package com.ralnoro.services.webdav;

import com.ralnoro.codepolicy.SASScope;

/**
 * A property's name, read from the "{namespace}localName" form.
 */
@SASScope
public class PropertyName extends org.apache.webdav.lib.PropertyName
{
    public PropertyName(final String name)
    {
        // "{DAV:}displayname" gives namespace "DAV:" and local name "displayname"; the "}" is
        // required.
        super(name.substring(1, name.indexOf('}')), name.substring(name.indexOf('}') + 1));
    }
}
