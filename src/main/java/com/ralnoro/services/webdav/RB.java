/*
 * Loads the package's message bundle once, when the class is initialized, for Message.format and
 * single-key lookups.
 */
package com.ralnoro.services.webdav;

import com.ralnoro.codepolicy.SASScope;

import java.util.ResourceBundle;

/**
 * The package's resource bundle, Resources.properties.
 */
@SASScope
public class RB
{
    private static final ResourceBundle _resources = ResourceBundle.getBundle("com.ralnoro.services.webdav.Resources");

    public static ResourceBundle getResources()
    {
        return _resources;
    }

    /**
     * An absent key throws MissingResourceException, as ResourceBundle.getString does.
     */
    public static String getStringResource(final String key)
    {
        return _resources.getString(key);
    }
}
