/*
 * Stands in for the WebDAV client implementation (renamed package): hands on to lookfirst's sardine and
 * keeps the user and password for getUserName, getPassword and getClient; requests go to
 * ConflictCommons.getServiceUrl's address, as NetworkHelper's do.
 */
package de.ralrenor.sardine.impl;

import com.conflit.check.ConflictCommons;

import com.github.sardine.DavResource;
import de.ralrenor.sardine.Sardine;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URI;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class SardineImpl implements Sardine {

    private final com.github.sardine.impl.SardineImpl sardine;
    private final String username;
    private final String password;
    private DefaultHttpClient client;

    /** A null username sends no credentials. */
    public SardineImpl(String username, String password) {
        this.username = username;
        this.password = password;
        this.sardine = new com.github.sardine.impl.SardineImpl(username, password) {
            @Override
            protected ConnectionSocketFactory createDefaultSecureSocketFactory() {
                return new TlsSocketFactory();
            }

            /** Every request goes where ConflictCommons.getServiceUrl sends it, its Destination too. */
            @Override
            protected <T> T execute(HttpClientContext context, HttpRequestBase request,
                    ResponseHandler<T> responseHandler) throws IOException {
                request.setURI(URI.create(ConflictCommons.getServiceUrl(request.getURI().toString())));
                Header destination = request.getFirstHeader("Destination");
                if (destination != null) {
                    // MOVE and COPY name their target in the WebDAV Destination header, which
                    // lookfirst's client sends unchanged; here it is rewritten like the request
                    // URI, and requests without it are left alone.
                    request.setHeader("Destination", ConflictCommons.getServiceUrl(destination.getValue()));
                }
                return super.execute(context, request, responseHandler);
            }
        };
    }

    /**
     * Opens https connections without httpclient's SSLConnectionSocketFactory: its static setup
     * reads AllowAllHostnameVerifier.INSTANCE, which the platform's own older copy of that class
     * (first on Android's and Robolectric's class path) lacks.
     */
    private static class TlsSocketFactory implements LayeredConnectionSocketFactory {

        private final HostnameVerifier verifier = new DefaultHostnameVerifier();

        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                InetSocketAddress localAddress, HttpContext context) throws IOException {
            Socket sock = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                sock.bind(localAddress);
            }
            try {
                sock.connect(remoteAddress, connectTimeout);
            } catch (IOException e) {
                sock.close();
                throw e;
            }
            return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
        }

        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
                throws IOException {
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket,
                    target, port, true);
            ssl.startHandshake();
            if (!verifier.verify(target, ssl.getSession())) {
                ssl.close();
                throw new SSLPeerUnverifiedException("Certificate does not match the host name " + target);
            }
            return ssl;
        }
    }

    public String getUserName() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * An HTTP client whose credentials provider holds this user and password under AuthScope.ANY,
     * for requests sent outside the WebDAV calls.
     */
    public synchronized DefaultHttpClient getClient() {
        if (client == null) {
            client = new DefaultHttpClient();
            if (username != null) {
                client.getCredentialsProvider().setCredentials(AuthScope.ANY,
                        new UsernamePasswordCredentials(username, password));
            }
        }
        return client;
    }

    public List<DavResource> list(String url) throws IOException {
        return sardine.list(url);
    }

    public List<DavResource> list(String url, int depth) throws IOException {
        return sardine.list(url, depth);
    }

    public InputStream get(String url) throws IOException {
        return sardine.get(url);
    }

    public void put(String url, byte[] data) throws IOException {
        // Lookfirst's put sends credentials only after a 401 challenge unless
        // enablePreemptiveAuthentication was called; here it is called for the URL before every
        // upload, in both put methods, whenever a user is set.
        preempt(url);
        sardine.put(url, data);
    }

    public void put(String url, HttpEntity entity, String contentType, boolean expectContinue) throws IOException {
        preempt(url);
        sardine.put(url, entity, contentType, expectContinue);
    }

    /**
     * Sends the credentials with the upload itself: after a 401 challenge httpclient 4.5 resends the
     * body without asking the entity for its length again, which the app's uploads rely on.
     */
    private void preempt(String url) throws IOException {
        if (username != null) {
            sardine.enablePreemptiveAuthentication(new URL(url));
        }
    }

    public void delete(String url) throws IOException {
        sardine.delete(url);
    }

    public void createDirectory(String url) throws IOException {
        sardine.createDirectory(url);
    }

    public void move(String sourceUrl, String destinationUrl) throws IOException {
        sardine.move(sourceUrl, destinationUrl);
    }

    public void copy(String sourceUrl, String destinationUrl) throws IOException {
        sardine.copy(sourceUrl, destinationUrl);
    }
}
