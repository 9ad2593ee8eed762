// Stand-in for the UPD driver library's driver: its JDBC objects run each call through UPDProtocol.
package com.renritor.jdbc.upd.driver.cloud;

import com.google.gson.Gson;
import com.renritor.jdbc.upd.protocol.UPDEndpointCloud;
import com.renritor.jdbc.upd.protocol.UPDProtocol;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.Wrapper;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public abstract class CloudProxyDriver implements Driver {

    private static final Gson GSON = new Gson();

    protected static final Logger parentLogger = Logger.getLogger(CloudProxyDriver.class.getName());

    protected abstract UPDProtocol openServerConnection(
        UPDEndpointCloud endpoint, Map<String, String> serverProperties) throws SQLException;

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Map<String, String> properties = new HashMap<>();
        info.stringPropertyNames().forEach(name -> properties.put(name, info.getProperty(name)));
        try {
            UPDProtocol protocol = openServerConnection(new UPDEndpointCloud(url), properties);
            return wrap(Connection.class, protocol.open(properties), protocol);
        } catch (RuntimeException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    private static <T> T wrap(Class<T> type, String objectId, UPDProtocol protocol) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            String[] parameterTypes = Arrays.stream(method.getParameterTypes()).map(Class::getName).toArray(String[]::new);
            String result;
            try {
                result = protocol.call(objectId, method.getName(), parameterTypes, GSON.toJson(args == null ? new Object[0] : args));
            } catch (RuntimeException e) {
                throw new SQLException(e.getMessage(), e);
            } finally {
                if (type == Connection.class && method.getName().equals("close")) {
                    protocol.close();
                }
            }
            Class<?> returnType = method.getReturnType();
            return result == null ? null
                : Wrapper.class.isAssignableFrom(returnType) ? wrap(returnType, result, protocol) : GSON.fromJson(result, returnType);
        }));
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith("jdbc:upd://");
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return parentLogger;
    }
}
