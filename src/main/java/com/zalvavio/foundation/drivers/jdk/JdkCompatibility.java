/*
 * Selects version-specific helper classes by the running Java version and routes handler creation
 * and connection tuning through them. initialize maps java.version to a package name, then loads
 * from that package an EnvironmentInitializer to run and a HandlerFactory that replaces the
 * default one. createHandler asks the current factory for a handler and falls back to
 * DefaultHandlerFactory when a loaded factory fails. configureConnection loads an
 * HttpParameterizer on first use and applies timeouts through it. All state is static and shared
 * by the whole JVM.
 */
package com.zalvavio.foundation.drivers.jdk;

import com.zalvavio.foundation.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

public class JdkCompatibility {
    /**
     * Prefixes of java.version that get helper classes; any other version uses the generic
     * defaults.
     */
    private static String[] SUPPORTED_VERSIONS = new String[]{"1.4.1", "1.4.2", "1.5"};
    /**
     * Replaced by initialize when a version-specific fURLHandlerFactory loads, and reset to a new
     * default when such a factory fails in createHandler.
     */
    private static HandlerFactory handlerFactory = new DefaultHandlerFactory();
    private static HttpParameterizer networkHelper = null;
    /**
     * Marks that the helper lookup was tried, so later calls skip it even after a failure.
     */
    private static boolean helperLoaded = false;

    public static ConnectionHandler createHandler(URL url) throws IOException {
        try {
            return handlerFactory.getHandler(new UrlProtocolInfo(url));
        }
        catch (Throwable e) {
            // I/O errors pass through unchanged; only other failures lead to the fallback.
            if (e instanceof IOException) {
                throw (IOException)e;
            }
            // A loaded factory that fails is dropped for good, and the request is retried once on
            // the default. A failure of the default itself is logged and turned into an
            // IOException.
            if (!(handlerFactory instanceof DefaultHandlerFactory)) {
                handlerFactory = new DefaultHandlerFactory();
                return handlerFactory.getHandler(new UrlProtocolInfo(url));
            }
            Logger.log(Logger.FATAL, e);
            throw new IOException("Unable to create URL handler classes");
        }
    }

    public static void enableKeepAlive(Socket socket) throws Exception {
        socket.setKeepAlive(true);
    }

    /**
     * Always returns true; each loading step logs its own failure and leaves the generic default
     * in place.
     */
    public static boolean initialize() {
        String jdkVersion = JdkCompatibility.detectJdkVersion();
        try {
            JdkCompatibility.loadEnvironmentHelper(jdkVersion);
        }
        catch (Throwable e) {
            Logger.log(Logger.INFORMATIVE, "Unable to locate Environment Helper for JDK version " + jdkVersion + " exception follows");
            Logger.log(Logger.INFORMATIVE, e);
        }
        try {
            JdkCompatibility.loadUrlHandlerFactory(jdkVersion);
        }
        catch (Throwable e) {
            Logger.log(Logger.INFORMATIVE, "Unable to locate URL Handler for JDK version " + jdkVersion + " exception follows");
            Logger.log(Logger.INFORMATIVE, e);
        }
        return true;
    }

    private static void loadEnvironmentHelper(String version) throws Exception {
        if (version == null) {
            return;
        }
        // For "v1_5" this loads com.zalvavio.foundation.drivers.jdk.v1_5.fURLHelper;
        // configureConnection looks up the same class as an HttpParameterizer.
        Class helper = Class.forName("com.zalvavio.foundation.drivers.jdk." + version + ".fURLHelper");
        if (helper != null) {
            Object obj = helper.newInstance();
            // A helper that is not an EnvironmentInitializer is created and then ignored.
            if (obj instanceof EnvironmentInitializer) {
                try {
                    Logger.log(Logger.INFORMATIVE, "Loading and executing JVM specific initialisation code for " + version);
                    ((EnvironmentInitializer)obj).setupEnvironment();
                    Logger.log(Logger.INFORMATIVE, "Completed JVM specific initialisation code for " + version);
                }
                catch (Throwable e) {
                    Logger.log(Logger.INFORMATIVE, "Unable to set JDK Environment parameters for JDK " + version + ", Exception follows ");
                    Logger.log(Logger.INFORMATIVE, e);
                }
            }
        } else {
            Logger.log(Logger.INFORMATIVE, "Unable to locate Environment Helper for JDK version " + version);
        }
    }

    private static void loadUrlHandlerFactory(String version) throws Exception {
        if (version == null) {
            return;
        }
        Class hf = Class.forName("com.zalvavio.foundation.drivers.jdk." + version + ".fURLHandlerFactory");
        if (hf != null) {
            Object obj = hf.newInstance();
            // A class that is not a HandlerFactory leaves the current factory unchanged.
            if (obj instanceof HandlerFactory) {
                handlerFactory = (HandlerFactory)obj;
            }
        } else {
            Logger.log(Logger.INFORMATIVE, "Unable to locate URL Handler code for JDK version " + version + " Using generic default");
        }
    }

    public static void configureConnection(HttpURLConnection connection, int timeout) {
        // The flag is set before the attempt, so later calls reuse whatever this first lookup
        // found.
        if (JdkCompatibility.networkHelper == null && !JdkCompatibility.helperLoaded) {
            JdkCompatibility.helperLoaded = true;
            String version = JdkCompatibility.detectJdkVersion();
            try {
                if (version != null) {
                    Class helper = Class.forName("com.zalvavio.foundation.drivers.jdk." + version + ".fURLHelper");
                    if (helper != null) {
                        Object obj = helper.newInstance();
                        if (obj instanceof HttpParameterizer) {
                            Logger.log(Logger.INFORMATIVE, "Loaded JVM specific network helper code for " + version);
                            networkHelper = (HttpParameterizer)obj;
                        }
                    } else {
                        Logger.log(Logger.INFORMATIVE, "Unable to locate URL Helper for JDK version " + version);
                    }
                }
            }
            catch (Throwable e) {
                Logger.log(Logger.INFORMATIVE, "Unable to locate URL Helper for JDK version " + version + " using generic default");
            }
        }
        // With no helper, the connection is left as it is and the timeout has no effect.
        if (networkHelper != null) {
            try {
                networkHelper.setParameters(connection, timeout);
            }
            catch (Throwable e) {
                Logger.log(Logger.INFORMATIVE, "Unable to set URL Parameters, Exception follows ");
                Logger.log(Logger.INFORMATIVE, e);
            }
        }
    }

    // Maps a supported java.version to its helper package name (e.g. "v1_4"), otherwise null
    private static String detectJdkVersion() {
        String version = System.getProperty("java.version");
        String versionString = null;
        boolean supported = false;
        for (int loop = 0; loop < SUPPORTED_VERSIONS.length; ++loop) {
            if (!version.startsWith(SUPPORTED_VERSIONS[loop])) continue;
            supported = true;
        }
        // "1.4.1_02" maps to "v1_4_1"; "1.4.2_10" maps to "v1_4" and "1.5.0" to "v1_5", built from
        // the first three characters; an unsupported "1.6.0" gives null.
        if (supported) {
            if (version.startsWith("1.4.1")) {
                versionString = "v1_4_1";
            } else if (version != null) {
                versionString = version.substring(0, 3);
                if (versionString.charAt(1) == '.') {
                    versionString = "v" + versionString.charAt(0) + "_" + versionString.charAt(2);
                }
            }
        } else {
            versionString = null;
        }
        return versionString;
    }
}
