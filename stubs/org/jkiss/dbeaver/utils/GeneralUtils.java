// Stand-in for the host program's general utilities.
package org.jkiss.dbeaver.utils;

public class GeneralUtils {

    public static String getProductTitle() {
        return "DPI client";
    }
}
