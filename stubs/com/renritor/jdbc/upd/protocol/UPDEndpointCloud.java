// Stand-in for the UPD driver library's server endpoint, read from a jdbc:upd://host[:port] URL.
package com.renritor.jdbc.upd.protocol;

import java.net.URI;

public class UPDEndpointCloud {

    private final URI uri;

    public UPDEndpointCloud(String url) {
        uri = URI.create(url.substring("jdbc:".length()));
    }

    public String getServerAddress() {
        return uri.getHost();
    }

    public int getServerPort() {
        return uri.getPort();
    }
}
