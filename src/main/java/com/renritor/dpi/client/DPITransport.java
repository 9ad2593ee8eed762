/*
 * Forwards each message synchronously to the driver controller's doCommand under the session id
 * from openSession. openSession must be called first, or sends carry a null id. close only sets
 * the flag that rejects later sends.
 */
package com.renritor.dpi.client;

import com.renritor.dpi.DPIDriverController;
import com.renritor.jdbc.upd.driver.Transport;

import java.io.IOException;
import java.util.function.Consumer;

public class DPITransport implements Transport {

    private volatile boolean closed = false;
    private String sessionId;
    private final DPIDriverController driverController;

    public DPITransport(DPIDriverController driverController) {
        this.driverController = driverController;
    }

    public void openSession() {
        sessionId = driverController.openSession();
    }

    @Override
    public String send(String message) throws IOException {
        if (closed) {
            throw new IOException("Connection closed");
        }
        return driverController.doCommand(sessionId, message);
    }

    /**
     * Left empty because replies come back as the return value of send, so nothing is pushed to a
     * listener.
     */
    @Override
    public void setMessageConsumer(Consumer<String> listener) {
    }

    @Override
    public void close() throws IOException {
        closed = true;
    }
}
