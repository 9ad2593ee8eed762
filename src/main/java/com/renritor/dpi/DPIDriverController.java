package com.renritor.dpi;

/**
 * UPD sessions of a DPI process, served under {@code <server>/upd}.
 */
public interface DPIDriverController {

    /**
     * The returned id is what doCommand takes as sessionId.
     */
    String openSession();

    String doCommand(String sessionId, String message);
}
