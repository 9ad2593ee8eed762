/*
 * Keeps one process entry per data source id in a single shared instance and pings each registered
 * process every five seconds on a small pool of daemon threads. register schedules the heartbeat
 * and replaces any entry with the same id, cancelling the old task; unregister removes the entry
 * and cancels its task. Successful pings update the entry's last ping time, which listSnapshots
 * reports alongside registration time, driver and log details and whatever the server's info call
 * returns.
 */
package com.renritor.dpi.client;

import com.renritor.dpi.DPIController;
import com.renritor.dpi.DPIHandler;
import com.renritor.dpi.DPIProcessController;
import com.renritor.dpi.DPIProcessInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;

/**
 * Tracks DPI processes by data source id and periodically pings each one,
 * recording the time of the last successful ping.
 */
public final class DPIProcessRegistry {

    private static final Log log = Log.getLog(DPIProcessRegistry.class);

    /**
     * Used as both the first delay and the period, so a process registered at time t is first
     * pinged at t+5s and then every 5 seconds.
     */
    private static final long HEARTBEAT_INTERVAL_SECONDS = 5;
    private static final int HEARTBEAT_POOL_SIZE = 2;

    private static final DPIProcessRegistry INSTANCE = new DPIProcessRegistry();

    private final Map<String, Entry> processes = new ConcurrentHashMap<>();
    private final ScheduledExecutorService heartbeatExecutor;

    private DPIProcessRegistry() {
        AtomicInteger threadIdx = new AtomicInteger();
        // Daemon threads keep the pool from holding the JVM open; thread names are numbered from
        // 1, as in DPI-Heartbeat-Sender-1.
        heartbeatExecutor = Executors.newScheduledThreadPool(HEARTBEAT_POOL_SIZE, r -> {
            Thread t = new Thread(r, "DPI-Heartbeat-Sender-" + threadIdx.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public static DPIProcessRegistry getInstance() {
        return INSTANCE;
    }

    public void register(DBPDataSourceContainer dataSource, DPIProcessController controller) {
        Entry entry = new Entry(dataSource, controller);
        // The task is scheduled before the entry is published, so any entry in the map already
        // carries a non-null heartbeatTask for a later replacement to cancel.
        entry.heartbeatTask = heartbeatExecutor.scheduleAtFixedRate(
            () -> sendHeartbeat(entry),
            HEARTBEAT_INTERVAL_SECONDS,
            HEARTBEAT_INTERVAL_SECONDS,
            TimeUnit.SECONDS);
        Entry replaced = processes.put(dataSource.getId(), entry);
        if (replaced != null) {
            // cancel(false) lets a ping that is already running finish but stops further runs for
            // the replaced entry.
            replaced.heartbeatTask.cancel(false);
        }
    }

    public void unregister(String dataSourceId) {
        Entry entry = processes.remove(dataSourceId);
        if (entry != null && entry.heartbeatTask != null) {
            entry.heartbeatTask.cancel(false);
        }
    }

    public DPIProcessController getController(String dataSourceId) {
        Entry entry = processes.get(dataSourceId);
        return entry == null ? null : entry.controller;
    }

    public DBPDataSourceContainer getDataSource(String dataSourceId) {
        Entry entry = processes.get(dataSourceId);
        return entry == null ? null : entry.dataSource;
    }

    public List<DPIProcessSnapshot> listSnapshots() {
        // Iteration over the map is weakly consistent, so entries registered or removed during the
        // loop may or may not appear.
        List<DPIProcessSnapshot> result = new ArrayList<>(processes.size());
        for (Entry entry : processes.values()) {
            DPIProcessInfo serverInfo = null;
            DPIHandler handler = entry.controller.getHandler();
            if (handler != null) {
                // A failing info call only sets serverInfo to null for that entry; the snapshot is
                // still added and the loop continues.
                try {
                    serverInfo = handler.info();
                } catch (Exception e) {
                    log.debug("DPI info() failed for datasource " + entry.dataSource.getId() + ": " + e.getMessage());
                }
            }
            result.add(new DPIProcessSnapshot(
                entry.dataSource.getId(),
                entry.dataSource.getName(),
                entry.dataSource.getDriver().getName(),
                entry.controller.getLogFile(),
                entry.startedAtMillis,
                entry.lastPingMillis.get(),
                serverInfo));
        }
        return result;
    }

    private void sendHeartbeat(Entry entry) {
        // With no client yet there is no ping and no update, so lastPingMillis keeps its previous
        // value.
        DPIController client = entry.controller.getClient();
        if (client == null) {
            return;
        }
        try {
            client.ping();
            // Only a ping that returns without an exception advances the time; failures are logged
            // at debug level and leave it unchanged.
            entry.lastPingMillis.set(System.currentTimeMillis());
        } catch (Exception e) {
            log.debug("DPI heartbeat ping failed for " + entry.dataSource.getId() + ": " + e.getMessage());
        }
    }

    private static final class Entry {
        final DBPDataSourceContainer dataSource;
        final DPIProcessController controller;
        final long startedAtMillis;
        final AtomicLong lastPingMillis;
        ScheduledFuture<?> heartbeatTask;

        Entry(DBPDataSourceContainer dataSource, DPIProcessController controller) {
            this.dataSource = dataSource;
            this.controller = controller;
            this.startedAtMillis = System.currentTimeMillis();
            // Starts equal to the registration time, so a snapshot taken before any successful
            // ping shows both times the same.
            this.lastPingMillis = new AtomicLong(startedAtMillis);
        }
    }
}
