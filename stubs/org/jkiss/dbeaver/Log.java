// Stand-in for the host program's logger, over java.util.logging.
package org.jkiss.dbeaver;

import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    private Log(Logger logger) {
        this.logger = logger;
    }

    public static Log getLog(Class<?> type) {
        return new Log(Logger.getLogger(type.getName()));
    }

    public void debug(String message) {
        logger.fine(message);
    }
}
