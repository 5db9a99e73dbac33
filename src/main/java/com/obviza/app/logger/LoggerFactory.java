/*
 * Returns a new SimpleLoggerImpl on each call, named after the given class or string.
 */
package com.obviza.app.logger;

public class LoggerFactory {
    public LoggerFactory() {
    }

    public static Logger getLogger(Class clazz) {
        return new SimpleLoggerImpl(clazz);
    }

    public static Logger getLogger(String name) {
        return new SimpleLoggerImpl(name);
    }
}
