/*
 * Declares one creation hook that builds a NetConnection from a driver factory, an event factory
 * and size settings, and may throw any exception.
 */
package com.zalvavio.foundation;

import com.zalvavio.foundation.drivers.DriverFactory;

/**
 * NetConnection.createConnection passes its arguments through unchanged.
 */
public interface ConnectionFactory
{
public NetConnection createConnection(DriverFactory df,ExternalFactory fac,
                             int maxSize,
                             boolean compact,
                             int sequenceIdSize)
      throws Exception;

}
