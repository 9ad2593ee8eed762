// Stand-in for the UPD driver library's server endpoint, read from a jdbc:upd://host[:port] URL.
package com.renritor.jdbc.upd.protocol;

public class UPDEndpointCloud {

    private final String serverAddress;
    private final int serverPort;

    public UPDEndpointCloud(String serverAddress, int serverPort) {
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public int getServerPort() {
        return serverPort;
    }
}
