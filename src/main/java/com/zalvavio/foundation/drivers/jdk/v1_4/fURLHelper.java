/*
 * Tunes the JVM's networking once: the first setupEnvironment call sets the default socket timeout
 * for sun.net network clients, and later calls return at once.
 */
package com.zalvavio.foundation.drivers.jdk.v1_4;

import com.zalvavio.foundation.drivers.jdk.EnvironmentInitializer;

import sun.net.NetworkClient;

public class fURLHelper implements EnvironmentInitializer
{
    private static boolean done = false;

    /**
     * Sets up the environment
     * 
     */
    public void setupEnvironment()
    {

        if (done)
        {
            return;
        }

        done = true;

        try
        {

            // 2*60*1000 is 120000 milliseconds, or two minutes. The object exists only to write
            // the inherited static field, and any failure is printed.
            new fFixIt(this, 2*60*1000);
        
        } catch (Throwable T)
        {
            T.printStackTrace();
        }

    }

    static class fFixIt extends NetworkClient
    {
		private final fURLHelper helper;

        /**
         * Sets the default socket timeout used by sun.net network clients
         * 
         */
        public fFixIt(fURLHelper h, int timeout)
        {
        	this.helper = h;
            defaultSoTimeout = timeout;
        }
    }
}
