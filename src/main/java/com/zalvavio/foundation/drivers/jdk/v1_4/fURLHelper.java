package com.zalvavio.foundation.drivers.jdk.v1_4;

import com.zalvavio.foundation.drivers.jdk.EnvironmentInitializer;

public class fURLHelper implements EnvironmentInitializer
{
    /**
     * Static, so setup runs at most once per class loading, even when it fails.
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

        try
        {

            // Timeout in milliseconds: 2*60*1000 = 120000, two minutes.
            new fURLHelper$fFixIt(this, 2*60*1000);
        
        } catch (Throwable T)
        {
            T.printStackTrace();
        }

    }

   
}
