// Stand-in for the host program's driver descriptor.
package org.jkiss.dbeaver.model;

public interface DBPDriver {

    String getName();
}
