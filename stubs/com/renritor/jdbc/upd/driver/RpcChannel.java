// Stand-in for the UPD driver library's RPC channel.
package com.renritor.jdbc.upd.driver;

import java.io.IOException;

public interface RpcChannel {

    String sendMessage(String payload) throws IOException;

    void close();
}
