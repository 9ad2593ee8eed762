package com.renritor.dpi;

import java.nio.file.Path;

/**
 * Handle that the host keeps to a started DPI process.
 */
public interface DPIProcessController {

    DPIController getClient();

    DPIHandler getHandler();

    /**
     * The test reads this file to tell whether a process was pinged.
     */
    Path getLogFile();
}
