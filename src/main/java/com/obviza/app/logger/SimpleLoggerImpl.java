/*
 * Implements Logger with empty method bodies, so every message, tag and Throwable passed in is
 * discarded; only the name is kept.
 */
package com.obviza.app.logger;

public class SimpleLoggerImpl implements Logger
{

    /**
     * Holds the class name or given string; no method reads it.
     */
    String name;
    SimpleLoggerImpl(Class clazz)
    {
        name = clazz.getName();
    }

    SimpleLoggerImpl(String name)
    {
        this.name = name;
    }

    public void i(String message)
    {
    }


    public void i(String tag, String message)
    {
    }


    public void d(String message)
    {
    }


    public void d(String tag, String message)
    {
    }


    public void e(String message)
    {
    }


    public void e(String tag, String message)
    {
    }


    public void e(String message, Throwable throwable)
    {
    }


    public void e(Throwable throwable)
    {
    }


    public void e(String tag, String message, Throwable throwable)
    {
    }


    public void w(String message)
    {
    }


    public void w(String tag, String message)
    {
    }


    public void v(String message)
    {
    }


    public void v(String tag, String message)
    {
    }
}
