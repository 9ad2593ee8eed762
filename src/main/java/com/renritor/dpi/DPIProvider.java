package com.renritor.dpi;

/**
 * DPI provider of a data source container.
 */
public interface DPIProvider {
}
