package com.zalvavio.foundation;

import com.zalvavio.foundation.drivers.DriverFactory;

/**
 * NetConnection.createConnection passes its bufsize argument here as backLog.
 */
public interface ConnectionFactory
{
public NetConnection createConnection(DriverFactory df,ExternalFactory fac,
                             int port,
                             boolean rw,
                             int backLog)
      throws Exception;

}
