/*
 * Starts a DPI server on a free local port, registers a hand-built container for it and connects
 * through the jdbc:upd driver. Every input line then runs on one Statement. When input ends,
 * registry snapshots are printed, and only then is the container unregistered and the server
 * stopped.
 */
package com.renritor.dpi.example;

import com.renritor.dpi.DPIProvider;
import com.renritor.dpi.client.DPIProcessRegistry;
import com.renritor.dpi.client.DPIProviderAdapterFactory;
import com.renritor.dpi.server.DPIServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Scanner;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPDriver;

/**
 * Does the host's part for a DPI server on in-memory H2, then runs each SQL line from standard input.
 */
public class DPIExample {

    /**
     * The component names match the interface getters, so the record's accessors implement
     * DBPDataSourceContainer; getId() of the container below gives "example-h2".
     */
    record Container(String getId, String getName, DBPDriver getDriver) implements DBPDataSourceContainer {
    }

    public static void main(String[] args) throws Exception {
        // Port 0 leaves the choice of port to the system, so the URL below takes its port from
        // getPort.
        DPIServer server = new DPIServer("jdbc:h2:mem:example", 0);
        Container container = new Container("example-h2", "Example H2", () -> "H2 Embedded");
        DPIProcessRegistry registry = DPIProcessRegistry.getInstance();
        registry.register(container, server);
        System.out.println("Provider: " + new DPIProviderAdapterFactory().getAdapter(container, DPIProvider.class));
        Class.forName("com.renritor.dpi.client.DPIDriver");
        try (Connection connection = DriverManager.getConnection("jdbc:upd://127.0.0.1:" + server.getPort());
             Statement statement = connection.createStatement(); Scanner in = new Scanner(System.in)) {
            while (in.hasNextLine()) {
                try {
                    // True means a ResultSet came back; false means an update count, which is -1
                    // when there is none.
                    if (statement.execute(in.nextLine())) {
                        ResultSet rows = statement.getResultSet();
                        int columns = rows.getMetaData().getColumnCount();
                        while (rows.next()) {
                            // JDBC columns are numbered from 1, so "SELECT 1, 2" prints "1 2 ".
                            for (int i = 1; i <= columns; i++) {
                                System.out.print(rows.getString(i) + " ");
                            }
                            System.out.println();
                        }
                    } else {
                        System.out.println("Updated: " + statement.getUpdateCount());
                    }
                } catch (SQLException e) {
                    System.out.println("Error: " + e.getMessage());
                }
            }
        }
        registry.listSnapshots().forEach(System.out::println);
        registry.unregister(container.getId());
        server.stop();
    }
}
