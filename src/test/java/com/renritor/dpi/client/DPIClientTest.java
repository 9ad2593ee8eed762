/*
 * Tests client code against running DPIServer instances over in-memory H2. They cover SQL through
 * DriverManager and the jdbc:upd driver, and how DPIChannel turns replies from a fake Transport
 * into exceptions. They also cover the registry's tracking and background pings, and the provider
 * adapter factory. DPIProcessRegistry is a process-wide singleton, so its test unregisters each id
 * it added and then checks that the list is empty.
 */
package com.renritor.dpi.client;

import static org.junit.jupiter.api.Assertions.*;

import com.renritor.dpi.DPIProcessInfo;
import com.renritor.dpi.DPIProvider;
import com.renritor.dpi.server.DPIServer;
import com.renritor.jdbc.upd.driver.Transport;

import java.io.IOException;
import java.nio.file.Files;
import java.sql.*;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPDriver;
import org.jkiss.utils.rest.RpcConstants;
import org.jkiss.utils.rest.RpcException;
import org.jkiss.utils.rpc.RpcResponse;
import org.junit.jupiter.api.Test;

class DPIClientTest {

    record Container(String getId, String getName, DBPDriver getDriver) implements DBPDataSourceContainer {
    }

    @Test
    void runsSqlThroughDriver() throws Exception {
        DPIServer server = new DPIServer("jdbc:h2:mem:driver", 0);
        String url = "jdbc:upd://127.0.0.1:" + server.getPort();
        Class.forName(DPIDriver.class.getName());
        try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE t(id INT, name VARCHAR(20))");
            PreparedStatement insert = connection.prepareStatement("INSERT INTO t VALUES (?, ?)");
            // Inserting id 2 before id 1 means ascending rows below can only come from ORDER BY,
            // not from insertion order.
            for (int id = 2; id > 0; id--) {
                insert.setInt(1, id);
                insert.setString(2, "n" + id);
                insert.executeUpdate();
            }
            ResultSet rows = statement.executeQuery("SELECT * FROM t ORDER BY id");
            for (int id = 1; id <= 2; id++) {
                assertTrue(rows.next());
                assertEquals("n" + id, rows.getString(2));
            }
            // H2 upper-cases unquoted names, so the server's message says MISSING; finding it
            // shows that the message reached the client's SQLException.
            assertTrue(assertThrows(SQLException.class, () -> statement.executeQuery("SELECT * FROM missing")).getMessage().contains("MISSING"));
        } finally {
            server.stop();
        }
        // Once the server is stopped, connecting to the same URL must fail with SQLException.
        assertThrows(SQLException.class, () -> DriverManager.getConnection(url));
    }

    @Test
    void channelTurnsRepliesIntoErrors() {
        // One-element arrays let the anonymous Transport read and update values owned by the test,
        // since captured locals must be effectively final.
        String[] reply = new String[1];
        int[] sends = new int[1];
        DPIChannel channel = new DPIChannel(new Transport() {
            public String send(String message) {
                sends[0]++;
                return reply[0];
            }

            public void setMessageConsumer(Consumer<String> listener) {
            }

            public void close() {
            }
        });
        // The error field is itself a JSON string; its exceptionClass and message must become the
        // RpcException's error class and message.
        reply[0] = error("{\"error\":{\"exceptionClass\":\"X\",\"message\":\"m\"}}");
        RpcException e = assertThrows(RpcException.class, () -> channel.sendMessage("p"));
        assertEquals("m X", e.getMessage() + " " + e.getErrorClass());
        // Error text that is not JSON is expected whole as the message.
        reply[0] = error("not json");
        assertEquals("not json", assertThrows(RpcException.class, () -> channel.sendMessage("p")).getMessage());
        reply[0] = " ";
        assertEquals("No response from DPI server", assertThrows(IOException.class, () -> channel.sendMessage("p")).getMessage());
        channel.close();
        assertEquals("Connection closed", assertThrows(IOException.class, () -> channel.sendMessage("p")).getMessage());
        // Three sends, not four: sendMessage after close must throw without reaching the
        // transport.
        assertEquals(3, sends[0]);
    }

    private static String error(String error) {
        // Builds the reply JSON with messageId and result null and only the error set.
        return RpcConstants.COMPACT_GSON.toJson(new RpcResponse(null, null, error));
    }

    @Test
    void registryTracksAndPingsProcesses() throws Exception {
        DPIProcessRegistry registry = DPIProcessRegistry.getInstance();
        DPIServer live = new DPIServer("jdbc:h2:mem:", 0);
        DPIServer replaced = new DPIServer("jdbc:h2:mem:", 0);
        DPIServer stopped = new DPIServer("jdbc:h2:mem:", 0);
        Container container = new Container("live", "Live", () -> "H2");
        // Registering the same container twice keeps the later server; the replaced server's log
        // must show no ping, so the registry never pinged it.
        registry.register(container, replaced);
        registry.register(container, live);
        registry.register(new Container("stopped", "Stopped", () -> "H2"), stopped);
        stopped.stop();
        assertSame(live, registry.getController("live"));
        assertSame(container, registry.getDataSource("live"));
        // The test relies on at least one round of registry pings happening within these six
        // seconds.
        Thread.sleep(6000);
        Map<String, DPIProcessSnapshot> snapshots = registry.listSnapshots().stream()
            .collect(Collectors.toMap(DPIProcessSnapshot::datasourceId, snapshot -> snapshot));
        DPIProcessSnapshot up = snapshots.get("live");
        DPIProcessSnapshot down = snapshots.get("stopped");
        // The timestamps are copied from the snapshot itself, so only id, name, driver name, log
        // file and info are compared; no UPD session was opened, hence a count of 0.
        assertEquals(new DPIProcessSnapshot("live", "Live", "H2", live.getLogFile(), up.startedAtMillis(), up.lastPingMillis(),
            new DPIProcessInfo(0)), up);
        assertTrue(up.lastPingMillis() > up.startedAtMillis());
        // A failed ping is expected to leave serverInfo null and the ping time equal to the start
        // time.
        assertNull(down.serverInfo());
        assertEquals(down.startedAtMillis(), down.lastPingMillis());
        assertFalse(Files.readString(replaced.getLogFile()).contains("ping"));
        registry.unregister("live");
        registry.unregister("stopped");
        assertTrue(registry.listSnapshots().isEmpty());
        live.stop();
        replaced.stop();
    }

    @Test
    void factoryAdaptsOnlyContainersToProvider() {
        DPIProviderAdapterFactory factory = new DPIProviderAdapterFactory();
        Container container = new Container("id", "Name", () -> "H2");
        assertInstanceOf(DPIProviderImpl.class, factory.getAdapter(container, DPIProvider.class));
        // Objects other than containers, and target types other than DPIProvider, must give null.
        assertNull(factory.getAdapter("other", DPIProvider.class));
        assertNull(factory.getAdapter(container, String.class));
    }
}
