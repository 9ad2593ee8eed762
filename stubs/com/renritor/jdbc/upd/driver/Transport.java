// Stand-in for the UPD driver library's message transport.
package com.renritor.jdbc.upd.driver;

import java.io.IOException;
import java.util.function.Consumer;

public interface Transport {

    String send(String message) throws IOException;

    void setMessageConsumer(Consumer<String> listener);

    void close() throws IOException;
}
