/*
 * Declares logging calls by level (info, debug, error, warning and verbose), each with or without
 * a tag, plus error variants that take a Throwable.
 */
package com.obviza.app.logger;

public interface Logger {
    public void i(String message);

    public void i(String tag, String message);

    public void d(String message);

    public void d(String tag, String message);

    public void e(String message);

    public void e(String tag, String message);

    public void e(String message, Throwable throwable);

    public void e(Throwable throwable);

    public void e(String tag, String message, Throwable throwable);

    public void w(String message);

    public void w(String tag, String message);

    public void v(String message);

    public void v(String tag, String message);
}
