package com.evtelix.mobile.stream.net;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * A server endpoint: host, port, whether https is used (the ssl flag) and an optional path that
 * may carry a query after '?'.
 */
public class Address implements Serializable {

    private String host;
    private int port;
    private boolean ssl;
    private String path;

    public Address(String host, int port, boolean ssl) {
        this(host, port, ssl, null);
    }

    public Address(String host, int port, boolean ssl, String path) {
        this.host = host;
        this.port = port;
        this.ssl = ssl;
        this.path = path;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setSSL(boolean ssl) {
        this.ssl = ssl;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public Address clone() {
        // The fields are primitives or immutable Strings, so this copy shares nothing that can
        // change.
        return new Address(host, port, ssl, path);
    }

    /**
     * Characters not allowed in a URI (a space in a configuration name, say) are quoted.
     */
    public URI toUri() {
        String rawPath = path;
        String query = null;
        if (path != null) {
            // Only the first '?' splits the path; any later ones stay in the query. For example,
            // "/live?a=1" gives path "/live" and query "a=1".
            int queryStart = path.indexOf('?');
            if (queryStart != -1) {
                rawPath = path.substring(0, queryStart);
                query = path.substring(queryStart + 1);
            }
        }
        try {
            // This constructor quotes characters that are illegal in a URI; a port of -1 leaves
            // the port out.
            return new URI(ssl ? "https" : "http", null, host, port, rawPath, query, null);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        // Unlike toUri(), the path here is not quoted.
        return (ssl ? "https" : "http") + "://" + host + ":" + port + (path != null ? path : "");
    }
}
