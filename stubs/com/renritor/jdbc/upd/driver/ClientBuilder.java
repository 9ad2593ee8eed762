// Stand-in for the UPD driver library's builder of RPC channels.
package com.renritor.jdbc.upd.driver;

import java.time.Duration;
import java.util.Map;

public interface ClientBuilder {

    ClientBuilder url(String url);

    ClientBuilder headers(Map<String, String> headers);

    ClientBuilder timeout(Duration timeout);

    RpcChannel connect(boolean useProxy);
}
