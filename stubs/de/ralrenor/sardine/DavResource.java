/*
 * Stands in for the WebDAV client's resource (renamed package): hands on to lookfirst's DavResource.
 */
package de.ralrenor.sardine;

import java.util.Date;

public class DavResource {

    private final com.github.sardine.DavResource resource;

    public DavResource(com.github.sardine.DavResource resource) {
        this.resource = resource;
    }

    /** The last path segment, without a trailing slash. */
    public String getName() {
        return resource.getName();
    }

    public boolean isDirectory() {
        return resource.isDirectory();
    }

    /** null when the server gave no getlastmodified. */
    public Date getModified() {
        return resource.getModified();
    }

    /** -1 when the server gave no getcontentlength (folders). */
    public Long getContentLength() {
        return resource.getContentLength();
    }
}
