package com.renritor.dpi;

/**
 * What a DPI process says of itself.
 *
 * @param sessionCount number of UPD sessions the process has open
 */
public record DPIProcessInfo(int sessionCount) {
}
