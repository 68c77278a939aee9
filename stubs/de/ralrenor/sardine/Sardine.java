/*
 * Stands in for the WebDAV client interface (renamed package); impl.SardineImpl hands on to lookfirst's sardine.
 */
package de.ralrenor.sardine;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;

import com.github.sardine.DavResource;

public interface Sardine {

    /** Lists the resource and, below a folder, its children (depth 1). The first is the resource itself. */
    List<DavResource> list(String url) throws IOException;

    List<DavResource> list(String url, int depth) throws IOException;

    InputStream get(String url) throws IOException;

    void put(String url, byte[] data) throws IOException;

    /** contentType may be null; expectContinue sends "Expect: 100-continue". */
    void put(String url, HttpEntity entity, String contentType, boolean expectContinue) throws IOException;

    void delete(String url) throws IOException;

    void createDirectory(String url) throws IOException;

    void move(String sourceUrl, String destinationUrl) throws IOException;

    void copy(String sourceUrl, String destinationUrl) throws IOException;

    /**
     * Not in lookfirst's Sardine interface: getUserName and getPassword give back the credentials
     * the implementation was built with.
     */
    String getUserName();

    String getPassword();
}
