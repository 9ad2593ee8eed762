/*
 * Turns each outgoing payload into a JSON RPC request with a fresh random id, passes it through
 * the shared Transport, and unwraps the JSON reply into either a result string or an RpcException.
 * A volatile closed flag, set by close, makes later sends fail before they reach the transport.
 */
package com.renritor.dpi.client;

import com.renritor.jdbc.upd.driver.RpcChannel;
import com.renritor.jdbc.upd.driver.Transport;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import org.jkiss.utils.rest.RpcConstants;
import org.jkiss.utils.rest.RpcException;
import org.jkiss.utils.rpc.RpcRequest;
import org.jkiss.utils.rpc.RpcResponse;

public class DPIChannel implements RpcChannel {

    private static final Gson GSON = RpcConstants.COMPACT_GSON;

    private final Transport transport;
    private volatile boolean closed = false;

    public DPIChannel(Transport transport) {
        this.transport = transport;
    }

    @Override
    public String sendMessage(String payload) throws IOException {

        if (closed) {
            throw new IOException("Connection closed");
        }

        RpcRequest req = new RpcRequest(UUID.randomUUID(), payload);

        String rawResponse = transport.send(GSON.toJson(req));
        // Gson yields null for an empty reply, and that case is reported as no response rather
        // than as a missing result.
        RpcResponse response = GSON.fromJson(rawResponse, RpcResponse.class);
        if (response == null) {
            throw new IOException("No response from DPI server");
        }
        if (response.error() != null) {
            throw parseError(response.error());
        }
        return response.result();
    }

    @SuppressWarnings("unchecked")
    private static RpcException parseError(String contents) {
        try {
            Map<String, Object> map = GSON.fromJson(contents, Map.class);
            Map<String, Object> error = map == null ? null : (Map<String, Object>) map.get("error");
            if (error != null) {
                Object errorClass = error.get("exceptionClass");
                Object message = error.get("message");
                if (message != null) {
                    return new RpcException(message.toString(), errorClass != null ? errorClass.toString() : null);
                }
            }
        } catch (JsonSyntaxException e) {
            // not a valid error response, return raw string
        }
        return new RpcException(contents);
    }

    @Override
    public void close() {
        // The flag is set first so that sends are rejected even if the transport fails to close;
        // that failure is dropped.
        closed = true;
        try {
            transport.close();
        } catch (IOException e) {
            // ignore
        }
    }
}
