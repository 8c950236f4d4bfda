// Stand-in for the maker's logging library: a logger tagged with the class name.
package com.fenvolin.lib.log;

public class LoggerFactory {

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz.getSimpleName());
    }
}
