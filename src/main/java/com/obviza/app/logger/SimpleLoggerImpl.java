package com.obviza.app.logger;

/**
 * Every method has an empty body, so anything logged through this class produces no output.
 */
public class SimpleLoggerImpl implements Logger
{

    String name;
    SimpleLoggerImpl(Class clazz)
    {
        // Stores the fully qualified class name.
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


    public void d(String str, String str2)
    {
    }


    public void e(String message)
    {
    }


    public void e(String string, String str2)
    {
    }


    public void e(String str, Throwable th)
    {
    }


    public void e(Throwable th)
    {
    }


    public void e(String str, String error, Throwable th)
    {
    }


    public void w(String message)
    {
    }


    public void w(String str, String str2)
    {
    }


    public void v(String message)
    {
    }


    public void v(String tag, String message)
    {
    }
}
