/*
 * A checked exception for data feed failures, built from a message, a cause, or both.
 */
package org.evvetor.busview.datafeed.ex;

public class DataFeedException extends Exception
{
    public DataFeedException(String message)
    {
        super(message);
    }

    public DataFeedException(String message, Throwable throwable)
    {
        super(message, throwable);
    }

    public DataFeedException(Throwable throwable)
    {
        super(throwable);
    }
}
