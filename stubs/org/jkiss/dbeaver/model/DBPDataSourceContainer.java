// Stand-in for the host program's data source container.
package org.jkiss.dbeaver.model;

public interface DBPDataSourceContainer {

    String getId();

    String getName();

    DBPDriver getDriver();
}
