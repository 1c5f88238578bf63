package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.Logger;

/**
 * This class represents some tunable server constants for use within the client
 * environment
 */
public class nConstants
{
    /**
     * Server channel property, reliable channel
     */
    public final static int CHAN_RELIABLE = 1;

    /**
     * Server channel property, persistent channel
     */
    public final static int CHAN_PERSISTENT = 2;

    /**
     * Server channel property, reliable/persistent channel
     */
    public final static int CHAN_MIXED = 3;

    /**
     * Server channel property, simple channel
     */
    public final static int CHAN_SIMPLE = 4;

    /**
     * Server channel mode, normal channel event aging mode
     */
    public final static int CHAN_MODE_NORMAL = 100;

    /**
     * Server channel mode, queue channel event aging mode
     */
    public final static int CHAN_MODE_QUEUE = 101;

    /**
     * Timeout period in milliseconds to wait before terminating
     * 
     * @return the time out period in ms
     */
    public static long getEVENTWAIT()
    {
        return com.zalvavio.nirvana.base.nConstants.getEVENTWAIT();
    }

    /**
     * Timeout period in milliseconds to wait before terminating
     * 
     * @param l
     *            the the time out period in ms
     */
    public static void setEVENTWAIT(long l)
    {
        com.zalvavio.nirvana.base.nConstants.setEVENTWAIT(l);
        
    }

    /**
     * Timeout period for keepalive; always returns -1
     * 
     * @return the time out period in ms
     */
    public static long getKAWAIT()
    {
        return -1L;
    }

    /**
     * Timeout period for keepalive; the value is ignored
     * 
     * @param l
     *            the the time out period in ms
     */
    public static void setKAWAIT(long l)
    {
    }

    /**
     * Event queue size AT WHICH delivery is resumed
     * 
     * @return the queue size
     */
    public static int getSubLowWater()
    {
        return com.zalvavio.nirvana.base.nConstants.getSubLowWater();
    }

    /**
     * Event queue size AT WHICH delivery is resumed
     * 
     * @param i
     *            the queue size
     */
    public static void setSubLowWater(int i)
    {
        com.zalvavio.nirvana.base.nConstants.setSubLowWater(i);
    }

    /**
     * Event queue size AT WHICH delivery is stopped
     * 
     * @return the queue size
     */
    public static int getSubHighWater()
    {
        return com.zalvavio.nirvana.base.nConstants.getSubHighWater();
    }

    /**
     * Event queue size AT WHICH delivery is stopped
     * 
     * @param i
     *            the queue size
     */
    public static void setSubHighWater(int i)
    {
        com.zalvavio.nirvana.base.nConstants.setSubHighWater(i);
    }

    /**
     * Event queue size AT WHICH writes to the connection are prohibited
     * 
     * @return the size of the connection queue
     */
    public static int getConnectionQueueHighWater()
    {
        return com.zalvavio.nirvana.base.nConstants.getConnectionQueueHighWater();
    }

    /**
     * Event queue size AT WHICH writes to the connection are prohibited
     * 
     * @param i
     *            the size of the connection queue
     */
    public static void setConnectionQueueHighWater(int i)
    {
        com.zalvavio.nirvana.base.nConstants.setConnectionQueueHighWater(i);
    }

    /**
     * Event queue size AT WHICH writes to the connection are OK
     * 
     * @return the size of the connection queue
     */
    public static int getConnectionQueueLowWater()
    {
        return com.zalvavio.nirvana.base.nConstants.getConnectionQueueLowWater();
    }

    /**
     * Event queue size AT WHICH writes to the connection are OK
     * 
     * @param i
     *            the size of the connection queue
     */
    public static void setConnectionQueueLowWater(int i)
    {
        com.zalvavio.nirvana.base.nConstants.setConnectionQueueLowWater(i);
    }

    /**
     * Weighting to add to the connection queue depth for each blocked session request
     * relative to the unblocked operations
     * 
     * @return the weighting
     */
    public static int getConnectionBlockWeighting()
    {
        return com.zalvavio.nirvana.base.nConstants.getConnectionBlockWeighting();
    }

    /**
     * Weighting to add to the connection queue depth for each blocked session request
     * relative to the unblocked operations
     * 
     * @param i
     *            the weighting
     */
    public static void setConnectionBlockWeighting(int i)
    {
        com.zalvavio.nirvana.base.nConstants.setConnectionBlockWeighting(i);
    }

    /**
     * Number of write attempts that will be allowed to fail before disconnecting the client side
     * 
     * @param i
     *            the block limit
     */
    public static void setBlockLimit(int i)
    {
        com.zalvavio.nirvana.base.nConstants.setBlockLimit(i);
    }

    /**
     * Gives the maximum amount of time in ms all blocked operations will wait in total before
     * disconnecting the client side. If the client stops reading from the socket this is the period
     * of time this limit will take to trigger after the connection queue reaches its high water
     * 
     * @param i
     *            the total amount of time blocked processes will be allowed to wait
     */
    public static void setAccessWaitLimit(int i)
    {
        com.zalvavio.nirvana.base.nConstants.setAccessWaitLimit(i);
    }

    /**
     * A publish operation will wait the given amount of time in ms before declaring the channel to
     * be blocked. This is used to close off channels that have reached their size limits
     *
     * @param i The length of time in ms to wait
     */
    public static void setPushWaitLimit(int i)
    {
        com.zalvavio.nirvana.base.nConstants.setPushWaitLimit(i);
    }

    /**
     * A publish operation will wait the given amount of time in ms before declaring the channel to
     * be blocked. This is used to close off channels that have reached their size limits
     *
     * @return The length of time in ms a publish will wait on a blocked channel
     */
    public static int getPushWaitLimit()
    {
        return com.zalvavio.nirvana.base.nConstants.getPushWaitLimit();
    }

    /**
     * Gives the maximum amount of time in ms all blocked operations will wait in total before
     * disconnecting the client side. If the client stops reading from the socket this is the period
     * of time this limit will take to trigger after the connection queue reaches its high water
     *
     * @return The total amount of time blocked processes will be allowed to wait
     */
    public static int getAccessWaitLimit()
    {
        return com.zalvavio.nirvana.base.nConstants.getAccessWaitLimit();
    }
    /**
     * Get the number of write attempts that will be allowed to fail before disconnecting the client side
     * 
     * @return the block limit
     */
    public static int getBlockLimit()
    {
        return com.zalvavio.nirvana.base.nConstants.getBlockLimit();
    }
    
    /**
     * Set the client logging level.
     * 
     * @param l
     *            new level
     */
    public static void setClientLogLevel(int l)
    {
        Logger.setDefaultLevel(l);
    }

    /**
     * Enable or Disable forced logging, which logs irrespective of the log level
     * 
     * @param b
     *            true to enable, false to disable
     */
    public static void enableDebug(boolean b)
    {
        Logger.setForceLogging(b);
    }

    /**
     * Check to see if debug logging is enabled.
     * 
     * @return true if debug is enabled false otherwise
     */
    public static boolean isDebugEnabled()
    {
        return Logger.isForceLogging();
    }

}
