package com.zalvavio.foundation.base;

/**
* Class for managing unrecoverable errors and other
* basic aspects of an application's environment.
* By default warnings and errors shut the application down.
* However users can, at their own risk, alter the behaviour
* of their application.
* The latest instance created is also registered as the
* error logger of FileUtil.
*/
public abstract class AppEnvironment
{
    /**
     * The DefaultAppEnvironment constructor already sets instance and FileUtil.errorLogger, and
     * then this initializer assigns the same object again.
     */
    protected static AppEnvironment instance = new DefaultAppEnvironment();

	private boolean exitOnWarning = true;
	private boolean exitOnError = true;
    private String name = "Application";

    /**
     * Live application constructor
     * Unrecoverable errors and warnings
     * shut the application down.
     * @param name application name
     */
    public AppEnvironment(String name)
    {
        // With both flags true, warnings and errors shut the application down.
        this(name, true, true);
    }

    /**
     * Test application constructor
     * Unrecoverable errors and warnings
     * optionally shut the application down.
     * @param name application name
     * @param exitOnWarning
     * @param exitOnError
     */
    public AppEnvironment(String name, boolean exitOnWarning, boolean exitOnError)
    {
        this.name = name;
        this.exitOnWarning = exitOnWarning;
        this.exitOnError = exitOnError;
        // Each construction replaces both the static instance and FileUtil's error logger, so the
        // last one created wins.
        instance = this;
        FileUtil.errorLogger = this;
    }

    public static AppEnvironment getInstance() {
        return instance;
    }

    /**
     * This replaces only instance. FileUtil.errorLogger keeps the last constructed environment.
     */
    public static void setInstance(AppEnvironment instance) {
        AppEnvironment.instance = instance;
    }

    /**
     * Function to shutdown an application.
     * @param error the error triggering the shutdown
     */
    public abstract void shutdown(String error);

    /**
     * Called when an unrecoverable
     * warning has occurred.
     * If exitOnWarning has not been set we print the error
     * and carry on with the application.
     * @param error the application error
     */
    public void warning(String error)
    {
        if (exitOnWarning)
        {
            shutdownWith(error);
        }
        else
        {
            // The error is printed to stdout and the application continues.
            System.out.println(error);
        }
    }

    /**
     * Called when an unrecoverable
     * error has occurred.
     * If exitOnError has not been set we print the error
     * and carry on with the application.
     * @param error the application error
     */
    public void error(String error)
    {
        if (exitOnError)
        {
            shutdownWith(error);
        }
        else
        {
            System.out.println(error);
        }
    }
    /**
     * Called when a fatal environment error occurs
     * which should always shutdown the application.
     * @param error the fatal error that has happened
     */
    public void fatal(String error)
    {
        // A fatal error ignores both flags.
        shutdownWith(" fatal environment error : " +error);
    }

    private void shutdownWith(String error)
    {
        try
        {
            System.out.println(name+" shutting down due to "+error);
            // If shutdown throws anything, the JVM exits with status 1, so a failing handler
            // cannot keep the application running.
            shutdown(error);
        }
        catch (Throwable t)
        {
            System.exit(1);
        }
    }

    /**
     * Returns exitOnError flag for debugging.
     * @return exitOnError flag
     */
    public boolean getExitOnError()
    {
    	return exitOnError;
    }

    /**
     * Returns exitOnWarning flag for debugging.
     * @return exitOnWarning flag
     */
    public boolean getExitOnWarning()
    {
    	return exitOnWarning;
    }

    /**
     * Test entrypoint for forcing to exit on error.
     * May cause your test to fail or hang.
     * @param exitOnError
     */
    public void setExitOnError(boolean exitOnError)
    {
    	this.exitOnError = exitOnError;
    }

    /**
     * Test entrypoint for forcing to exit on warning.
     * May cause your test to fail or hang.
     * @param exitOnWarning
     */
    public void setExitOnWarning(boolean exitOnWarning)
    {
    	this.exitOnWarning = exitOnWarning;
    }
}
