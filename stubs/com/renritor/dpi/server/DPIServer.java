// Stand-in for a started DPI process and the host's handle to it: an HTTP server on 127.0.0.1 whose
// UPD sessions run real JDBC against one database URL.
package com.renritor.dpi.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renritor.dpi.DPIController;
import com.renritor.dpi.DPIDriverController;
import com.renritor.dpi.DPIHandler;
import com.renritor.dpi.DPIProcessController;
import com.renritor.dpi.DPIProcessInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.DriverManager;
import java.sql.Wrapper;
import java.time.Instant;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.jkiss.dbeaver.utils.GeneralUtils;
import org.jkiss.utils.rest.RestClient;
import org.jkiss.utils.rest.RpcConstants;
import org.jkiss.utils.rpc.RpcRequest;
import org.jkiss.utils.rpc.RpcResponse;

public class DPIServer implements DPIProcessController, DPIController, DPIHandler, DPIDriverController {

    private static final Gson GSON = RpcConstants.COMPACT_GSON;

    private final String jdbcUrl;
    private final HttpServer http;
    private final Path logFile;
    private final DPIController client;
    private final DPIHandler handler;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    public DPIServer(String jdbcUrl, int port) throws IOException {
        this.jdbcUrl = jdbcUrl;
        logFile = Files.createTempFile("dpi-server-", ".log");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        URI uri = URI.create("http://127.0.0.1:" + getPort());
        client = RestClient.builder(uri, DPIController.class).setUserAgent(GeneralUtils.getProductTitle()).create();
        handler = RestClient.builder(uri, DPIHandler.class).setUserAgent(GeneralUtils.getProductTitle()).create();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    @Override
    public DPIController getClient() {
        return client;
    }

    @Override
    public DPIHandler getHandler() {
        return handler;
    }

    @Override
    public Path getLogFile() {
        return logFile;
    }

    @Override
    public void ping() {
    }

    @Override
    public DPIProcessInfo info() {
        return new DPIProcessInfo(sessions.size());
    }

    @Override
    public String openSession() {
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, new Session());
        return sessionId;
    }

    @Override
    public String doCommand(String sessionId, String message) {
        RpcRequest request = GSON.fromJson(message, RpcRequest.class);
        JsonObject payload = JsonParser.parseString(request.payload()).getAsJsonObject();
        try {
            Method method = find(Arrays.stream(Session.class.getDeclaredMethods()), payload.get("method").getAsString(), null);
            Object result = invoke(sessions.get(sessionId), method, payload.getAsJsonArray("args"));
            return GSON.toJson(new RpcResponse(request.messageId(), GSON.toJson(result), null));
        } catch (Exception e) {
            Map<String, Object> error = Map.of("error",
                Map.of("exceptionClass", e.getClass().getName(), "message", String.valueOf(e.getMessage())));
            return GSON.toJson(new RpcResponse(request.messageId(), null, GSON.toJson(error)));
        }
    }

    /** Serves the call that the last path segment names. */
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        int status = 200;
        String reply;
        try {
            Files.writeString(logFile, Instant.now() + " " + name + "\n", StandardOpenOption.APPEND);
            JsonArray args = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray();
            Stream<Method> served = Stream.of(DPIController.class, DPIHandler.class, DPIDriverController.class)
                .flatMap(type -> Arrays.stream(type.getMethods()));
            reply = GSON.toJson(invoke(this, find(served, name, null), args));
        } catch (Exception e) {
            status = 500;
            reply = String.valueOf(e.getMessage());
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Method find(Stream<Method> methods, String name, String[] parameterTypes) throws NoSuchMethodException {
        return methods.filter(method -> method.getName().equals(name) && (parameterTypes == null
                || Arrays.equals(parameterTypes, Arrays.stream(method.getParameterTypes()).map(Class::getName).toArray())))
            .findFirst().orElseThrow(() -> new NoSuchMethodException(name));
    }

    private static Object invoke(Object target, Method method, JsonArray args) throws Exception {
        Object[] values = new Object[method.getParameterCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = GSON.fromJson(args.get(i), method.getGenericParameterTypes()[i]);
        }
        try {
            return method.invoke(target, values);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }

    /** The JDBC objects of one UPD session, by id. */
    private final class Session {

        private final Map<String, Object> objects = new ConcurrentHashMap<>();

        public String open(Map<String, String> properties) throws Exception {
            Properties info = new Properties();
            info.putAll(properties);
            return hold(DriverManager.getConnection(jdbcUrl, info));
        }

        public String call(String objectId, String method, String[] parameterTypes, String arguments) throws Exception {
            Object target = objects.get(objectId);
            Method found = find(Arrays.stream(target.getClass().getMethods()), method, parameterTypes);
            Object result = invoke(target, found, JsonParser.parseString(arguments).getAsJsonArray());
            return result instanceof Wrapper ? hold(result) : result == null ? null : GSON.toJson(result);
        }

        private String hold(Object object) {
            String objectId = UUID.randomUUID().toString();
            objects.put(objectId, object);
            return objectId;
        }
    }
}
