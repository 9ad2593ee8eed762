// Stand-in for the UPD driver library's RPC client: each call goes out as one payload on an RpcChannel.
package com.renritor.jdbc.upd.driver.rpc;

import com.google.gson.Gson;
import com.renritor.jdbc.upd.driver.ClientBuilder;
import com.renritor.jdbc.upd.driver.RpcChannel;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.function.Supplier;

import org.jkiss.utils.rest.RpcException;

public class RpcClientBuilder {

    private static final Gson GSON = new Gson();

    public static <T> T createClient(Class<T> type, Supplier<ClientBuilder> builder, String url, boolean useProxy) {
        RpcChannel channel = builder.get().url(url).connect(useProxy);
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("close")) {
                channel.close();
                return null;
            }
            Map<String, Object> payload = Map.of("method", method.getName(), "args", args == null ? new Object[0] : args);
            try {
                return GSON.fromJson(channel.sendMessage(GSON.toJson(payload)), method.getGenericReturnType());
            } catch (IOException e) {
                throw new RpcException(e.getMessage());
            }
        }));
    }
}
