package com.renritor.dpi.client;

import com.renritor.dpi.DPIProcessInfo;

import java.nio.file.Path;

/**
 * Snapshot of a registered DPI process.
 *
 * @param datasourceId    id of the source datasource
 * @param datasourceName  display name of the source datasource
 * @param sourceDriverName display name of the source driver
 * @param logFile         log file of the process
 * @param startedAtMillis time the process was registered
 * @param lastPingMillis  time of last successful heartbeat ping
 * @param serverInfo      metadata returned by the server's {@code info()} call,
 *                        or {@code null} if it is unavailable
 */
public record DPIProcessSnapshot(
    String datasourceId,
    String datasourceName,
    String sourceDriverName,
    Path logFile,
    long startedAtMillis,
    long lastPingMillis,
    DPIProcessInfo serverInfo
) {
}
