/*
 * Once per JVM, selects the name service provider list dns,sun by setting a system property, with
 * the write performed under AccessController.
 */
package com.zalvavio.foundation.drivers.jdk.v1_4_1;

import com.zalvavio.foundation.drivers.jdk.EnvironmentInitializer;

import java.security.AccessController;
import java.security.PrivilegedAction;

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

        // Set before the attempt, so a write that fails is not tried again.
        done = true;

    	AccessController.doPrivileged(new fFixIt(this));
        
    }

    public static class fFixIt implements PrivilegedAction
    {
		private final fURLHelper helper;

        public fFixIt(fURLHelper h)
        {
        	this.helper = h;
        }

		/**
		 * Selects the JDK DNS name service provider
		 */
		public Object run()
		{
			try
			{
				System.setProperty("sun.net.spi.nameservice.provider.1", "dns,sun");
			} catch (Throwable TT){};

			// setupEnvironment ignores the returned value. A write that throws is skipped without
			// any report.
			return this;
		}
    }
}
