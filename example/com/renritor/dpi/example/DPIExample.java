package com.renritor.dpi.example;

import com.renritor.dpi.DPIProvider;
import com.renritor.dpi.client.DPIProcessRegistry;
import com.renritor.dpi.client.DPIProviderAdapterFactory;
import com.renritor.dpi.server.DPIServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringJoiner;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPDriver;

/**
 * Does the host's part: starts a DPI server for an in-memory H2 database, registers and adapts its
 * data source container, then runs each SQL line from standard input through the DPI driver.
 */
public class DPIExample {

    record Container(String getId, String getName, DBPDriver getDriver) implements DBPDataSourceContainer {
    }

    public static void main(String[] args) throws Exception {
        DPIServer server = new DPIServer("jdbc:h2:mem:example", 0);
        Container container = new Container("example-h2", "Example H2", () -> "H2 Embedded");
        DPIProcessRegistry registry = DPIProcessRegistry.getInstance();
        registry.register(container, server);
        System.out.println("Provider: " + new DPIProviderAdapterFactory().getAdapter(container, DPIProvider.class));

        Class.forName("com.renritor.dpi.client.DPIDriver");
        try (Connection connection = DriverManager.getConnection("jdbc:upd://127.0.0.1:" + server.getPort());
             Statement statement = connection.createStatement()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank()) {
                    continue;
                }
                try {
                    if (statement.execute(line)) {
                        ResultSet rows = statement.getResultSet();
                        int columns = rows.getMetaData().getColumnCount();
                        while (rows.next()) {
                            StringJoiner row = new StringJoiner(" | ");
                            for (int i = 1; i <= columns; i++) {
                                row.add(rows.getString(i));
                            }
                            System.out.println(row);
                        }
                    } else {
                        System.out.println("Updated: " + statement.getUpdateCount());
                    }
                } catch (SQLException e) {
                    System.out.println("Error: " + e.getMessage());
                }
            }
            registry.listSnapshots().forEach(System.out::println);
        } finally {
            registry.unregister(container.getId());
            server.stop();
        }
    }
}
