/*
 * Declares which property names to fetch, and a test on a resource's property map deciding whether
 * it is kept.
 */
package com.ralnoro.services.webdav;

import com.ralnoro.codepolicy.SASScope;

import java.util.List;
import java.util.Map;

@SASScope
public interface ResourceFilter
{
    public List getPropertyList();

    public boolean accept(Map properties);
}
