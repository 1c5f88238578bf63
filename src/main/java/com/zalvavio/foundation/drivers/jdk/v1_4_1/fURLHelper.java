package com.zalvavio.foundation.drivers.jdk.v1_4_1;

import com.zalvavio.foundation.drivers.jdk.EnvironmentInitializer;

import java.security.AccessController;

public class fURLHelper implements EnvironmentInitializer
{
    /**
     * Static, so setup runs at most once per class loading.
     */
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

    	// Runs privileged because setting a system property may need a permission the caller
    	// lacks.
    	AccessController.doPrivileged(new fURLHelper$fFixIt(this));
        
    }

   
}
