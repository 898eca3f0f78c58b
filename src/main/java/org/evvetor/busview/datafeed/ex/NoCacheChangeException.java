/*
 * A checked exception that carries only a message about an unchanged cache.
 */
package org.evvetor.busview.datafeed.ex;

public class NoCacheChangeException extends Exception
{
    public NoCacheChangeException(String message)
    {
        super(message);
    }
}
