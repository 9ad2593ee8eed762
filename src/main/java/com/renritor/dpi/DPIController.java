package com.renritor.dpi;

/**
 * REST face of a running DPI process.
 */
public interface DPIController {

    /**
     * Returns nothing, so a call that completes is the whole answer.
     */
    void ping();
}
