package com.renritor.dpi;

/**
 * Answers what a running DPI process says of itself.
 */
public interface DPIHandler {

    DPIProcessInfo info();
}
