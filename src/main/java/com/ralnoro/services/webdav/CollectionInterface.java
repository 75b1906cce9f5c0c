package com.ralnoro.services.webdav;

import com.ralnoro.codepolicy.SASScope;

/**
 * A resource that is a WebDAV collection.
 */
@SASScope
public interface CollectionInterface extends ResourceInterface
{
}
