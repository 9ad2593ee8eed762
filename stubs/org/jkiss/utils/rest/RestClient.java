// Stand-in for the REST and RPC utility library's REST client: each call is a POST to <uri>/<method>.
package org.jkiss.utils.rest;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class RestClient<T> {

    private final URI uri;
    private final Class<T> type;
    private String userAgent;

    private RestClient(URI uri, Class<T> type) {
        this.uri = uri;
        this.type = type;
    }

    public static <T> RestClient<T> builder(URI uri, Class<T> type) {
        return new RestClient<>(uri, type);
    }

    public RestClient<T> setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public T create() {
        HttpClient http = HttpClient.newHttpClient();
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            HttpRequest request = HttpRequest.newBuilder(URI.create(uri + "/" + method.getName()))
                .header("User-Agent", userAgent)
                .POST(HttpRequest.BodyPublishers.ofString(RpcConstants.COMPACT_GSON.toJson(args == null ? new Object[0] : args)))
                .build();
            HttpResponse<String> response;
            try {
                response = http.send(request, HttpResponse.BodyHandlers.ofString());
            } catch (IOException e) {
                throw new RpcException(e.toString());
            }
            if (response.statusCode() != 200) {
                throw new RpcException(response.body());
            }
            return method.getReturnType() == void.class ? null
                : RpcConstants.COMPACT_GSON.fromJson(response.body(), method.getGenericReturnType());
        }));
    }
}
