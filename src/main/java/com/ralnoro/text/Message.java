package com.ralnoro.text;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Formats the messages kept in resource bundles.
 */
public class Message
{
    /**
     * @return the bundle's text for key, with {0}, {1}, ... replaced by args as MessageFormat does
     */
    public static String format(final ResourceBundle bundle, final String key, final Object... args)
    {
        // Single quotes in the bundle text must be doubled, because MessageFormat treats them as
        // quoting.
        return MessageFormat.format(bundle.getString(key), args);
    }
}
