package com.zalvavio.foundation.base;

/**
* Default Environment installation for class AppEnvironment,
* which simply closes the JVM on errors and warnings.
*/
public class DefaultAppEnvironment extends AppEnvironment
{
    public DefaultAppEnvironment()
    {
        super("Relay Application");
    }

    public void shutdown(String error)
    {
        // The error text is ignored here because shutdownWith has already printed it.
        System.exit(1);
    }
}
