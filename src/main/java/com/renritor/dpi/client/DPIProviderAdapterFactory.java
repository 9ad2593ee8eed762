/*
 * Adapts data source containers to DPIProvider, returning a new DPIProviderImpl on each request
 * and null for any other object or adapter type.
 */
package com.renritor.dpi.client;

import com.renritor.dpi.DPIProvider;

import org.eclipse.core.runtime.IAdapterFactory;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;

public class DPIProviderAdapterFactory implements IAdapterFactory {

    /**
     * The only adapter type this factory declares it can produce.
     */
    private static final Class<?>[] CLASSES = new Class<?>[]{
        DPIProvider.class
    };

    @Override
    public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
        if (adaptableObject instanceof DBPDataSourceContainer && adapterType == DPIProvider.class) {
            return adapterType.cast(new DPIProviderImpl());
        }
        return null;
    }

    @Override
    public Class<?>[] getAdapterList() {
        return CLASSES;
    }

}
