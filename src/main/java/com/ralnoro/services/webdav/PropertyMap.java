package com.ralnoro.services.webdav;

import com.ralnoro.codepolicy.SASScope;

import java.util.HashMap;

/**
 * A resource's properties: "{namespace}localName" to the property's text.  It is serializable, so
 * it can be handed to and from remote resources.
 */
@SASScope
public class PropertyMap extends HashMap
{
}
