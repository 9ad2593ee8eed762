/*
 * Provides a JDBC driver that reaches a DPI server over HTTP and registers itself with
 * DriverManager when the class loads. For each server connection it builds a URL from the endpoint
 * and hands RpcClientBuilder a builder whose connect opens a REST client, a DPI session and a
 * DPIChannel, through which the returned UPDProtocol proxy sends its calls.
 */
package com.renritor.dpi.client;

import com.renritor.dpi.DPIDriverController;
import com.renritor.jdbc.upd.driver.ClientBuilder;
import com.renritor.jdbc.upd.driver.RpcChannel;
import com.renritor.jdbc.upd.driver.cloud.CloudProxyDriver;
import com.renritor.jdbc.upd.driver.rpc.RpcClientBuilder;
import com.renritor.jdbc.upd.protocol.UPDEndpointCloud;
import com.renritor.jdbc.upd.protocol.UPDProtocol;

import java.net.URI;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.utils.GeneralUtils;
import org.jkiss.utils.rest.RestClient;

public class DPIDriver extends CloudProxyDriver {

    private static final Log log = Log.getLog(DPIDriver.class);

    static {
        // Runs once when the class is loaded, so loading it is enough to make the driver visible
        // to DriverManager; a failure is logged and does not stop class loading.
        try {
            DriverManager.registerDriver(new DPIDriver());
        } catch (Exception e) {
            parentLogger.log(Level.SEVERE, "Could not register DPI driver", e);
        }
    }

    @Override
    protected UPDProtocol openServerConnection(
        UPDEndpointCloud endpoint,
        Map<String, String> serverProperties
    ) throws SQLException {
        StringBuilder httpUrl = new StringBuilder();

        httpUrl.append("http://")
            .append(endpoint.getServerAddress());
        if (endpoint.getServerPort() > 0) {
            httpUrl.append(":").append(endpoint.getServerPort());
        }
        httpUrl.append("/upd");

        Supplier<ClientBuilder> builder = () -> new ClientBuilder() {
            // The url, headers and timeout setters return the builder unchanged; the target is
            // fixed by the httpUrl captured from this call.
            @Override
            public ClientBuilder url(String url) {
                return this;
            }

            @Override
            public ClientBuilder headers(Map<String, String> headers) {
                return this;
            }

            @Override
            public ClientBuilder timeout(Duration timeout) {
                return this;
            }

            @Override
            public RpcChannel connect(boolean useProxy) {
                // Each connect builds a fresh REST client and opens a new session before returning
                // the channel, so the channel's first send already has a session id.
                DPIDriverController driverController = RestClient.builder(URI.create(httpUrl.toString()), DPIDriverController.class)
                    .setUserAgent(GeneralUtils.getProductTitle())
                    .create();
                DPITransport transport = new DPITransport(driverController);
                transport.openSession();
                return new DPIChannel(transport);
            }
        };

        return RpcClientBuilder.createClient(UPDProtocol.class, builder, httpUrl.toString(), true);
    }
}
