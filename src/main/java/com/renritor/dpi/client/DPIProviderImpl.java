/*
 * An empty DPIProvider; the adapter factory returns one for data source containers.
 */
package com.renritor.dpi.client;

import com.renritor.dpi.DPIProvider;

public class DPIProviderImpl implements DPIProvider {
}
