package com.zalvavio.foundation.utils;

import com.zalvavio.Base64;
import com.zalvavio.foundation.Logger;
import com.zalvavio.foundation.OrderedProperties;

import java.io.File;
import java.util.StringTokenizer;

/**
 * <p>
 * Wrapper around System.getProperty and other environment settings such as
 * directories, proxy and SSL properties.
 * </p>
 * @see System#getProperty(java.lang.String)
 *
 */
public class fEnvironment
{
    private static boolean applet;
    private static SecurityManager securityManager = null;
    private static Object lock = new Object();
    private static String dataDir = null;
    private static String serverDir = null;
    private static String baseDir = null;
    private static OrderedProperties configProps = null;
    private static int msjvmFlag = -1;
    private static String proxyHost=null;
    private static int proxyPort=-1;

    /**
     * <p>
     * Returns true if this is running inside an applet, else returns false.
     * </p>
     * <p>
     * The check is done by asking the installed SecurityManager for property access, if a security exception is thrown
     * then we are inside an applet.
     * </p>
     *
     * @return true if this is an applet
     */
    public static boolean isAnApplet()
    {
        synchronized (lock)
        {
            if (securityManager == null)
            {
                securityManager = System.getSecurityManager();
                if (securityManager != null)
                {
                    try
                    {
                        securityManager.checkPropertiesAccess();
                    } catch (SecurityException se)
                    {
                        applet = true;
                    }
                }
            }
        }
        return applet;
    }

    /**
     * <p> Convenience function to test if this is the MSJVM.
     * </p>
     * @return true if running on this VM
     */
    public static boolean isMSJVM()
    {
        if (msjvmFlag == -1)
        {
            String version = System.getProperty("java.version");
            String vendor = System.getProperty("java.vendor");
            if (version.equals("1.1.4") && vendor.equals("Microsoft Corp."))
                msjvmFlag = 1;
            else
                msjvmFlag = 0;
        }
        return msjvmFlag == 1;
    }

    /**
     * <p>
     * Replacement for System.getProperty(String propName)
     * </p>
     * <p>
     * Does exactly what System.getProperty does but returns null when running as an applet.
     * </p>
     *
     * @param propName The property to read
     *
     * @return the value of the property or null
     */
    public static String getProperty(String propName)
    {
        if (!applet)
            return System.getProperty(propName);
        return null;
    }

    /**
     * <p> Retrieves the properties informatio from config.props
     * </p>
     * @return config.props properties
     */
    public static OrderedProperties getConfigProps()
    {
        if (configProps == null)
        {
            configProps = new OrderedProperties();
            try
            {
                configProps.load(ClassLoader.getSystemResourceAsStream("config.props"));
            }
            catch (Exception e)
            {
                Logger.defaultLogger.writeEntry(Logger.INFORMATIVE, "Can not locate config.props, this will result in default values being used");
            }
        }
        return configProps;
    }

    /**
     * <p>
     * Sets the data diretory used by getDataDir instead of getting the directory from the Property DATADIR
     * </p>
     *
     * @param data The data directory
     */
    public static void setDataDir(String data)
    {
        dataDir = data;
    }

    /**
     * <p>
     * Returns the data directory from the DATADIR property, else from config.props, else the current directory.
     * </p>
     *
     * @return The data location
     */
    public static String getDataDir()
    {
        if(dataDir == null)
        {
            dataDir = System.getProperty("DATADIR");
            if (dataDir == null)
            {
                try
                {
                    dataDir = (String) fEnvironment.getConfigProps().get("data_dir");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                if (dataDir == null)
                    dataDir = ".";
            }
            dataDir = dataDir.replace('/', File.separatorChar);
            dataDir = dataDir.replace('\\', File.separatorChar);
        }
        return dataDir;
    }

    /**
     * <p>
     * Returns the server directory from the SERVERDIR property.
     * </p>
     *
     * @return The server location
     */
    public static String getServerDir()
    {
        if(serverDir == null)
        {
            serverDir = System.getProperty("SERVERDIR");
            if (serverDir != null)
            {
                serverDir = serverDir.replace('/', File.separatorChar);
                serverDir = serverDir.replace('\\', File.separatorChar);
            }
        }
        return serverDir;
    }

    /**
     * <p>
     * Sets the base directory used by getBaseDir instead of getting the directory from the Property BASEDIR
     * </p>
     *
     * @param bDir The base directory
     */
    public static void setBaseDir(String bDir)
    {
        baseDir = bDir;
    }

    /**
     * <p>
     * If BASEDIR is not set then this is retrieved from the config.props.
     * </p>
     *
     * @return basedir
     */
    public static String getBaseDir()
    {
        if (baseDir == null)
        {
            baseDir = System.getProperty("BASEDIR");
            if (baseDir == null)
            {
                try
                {
                    baseDir = (String) fEnvironment.getConfigProps().get("install_dir");
                }
                catch (Exception e)
                {
                    baseDir = ".";
                }
            }
            baseDir = baseDir.replace('/', File.separatorChar);
            baseDir = baseDir.replace('\\', File.separatorChar);
        }
        return baseDir;
    }

    /**
     * Check for existance of HPROXY environment variable, if exists, set proxy host and port
     */
    public static void setProxyEnvironments()
    {
        String ps = getProperty("HPROXY");

        if ((ps != null) && (ps.trim().length() > 1))
        {
            String hproxy = System.getProperty("HPROXY");
            StringTokenizer stringTokenizer = new StringTokenizer(hproxy, ":");
            proxyHost = stringTokenizer.nextToken();
            try{
                proxyPort = Integer.parseInt(stringTokenizer.nextToken());
            }
            catch(Exception e){
                proxyHost = null;
            }

            if(proxyHost!=null){
                System.getProperties().put("http.proxySet", "true");
                System.getProperties().put("http.proxyHost", proxyHost);
                System.getProperties().put("http.proxyPort", "" + proxyPort);
                System.getProperties().put("https.proxySet", "true");
                System.getProperties().put("https.proxyHost", proxyHost);
                System.getProperties().put("https.proxyPort", "" + proxyPort);
            }
        }
    }

    /**
     * Copies the CKEYSTORE, CKEYSTOREPASSWD, CAKEYSTORE and CAKEYSTOREPASSWD properties, if set, to the javax.net.ssl properties
     */
    public static void setSSLEnvironments()
    {
        String clientKeyStore = null;
        clientKeyStore = System.getProperties().getProperty("CKEYSTORE", clientKeyStore);
        String clientKeyStorePass = null;
        clientKeyStorePass = System.getProperties().getProperty("CKEYSTOREPASSWD", clientKeyStorePass);

        String certAuthStore = null;
        certAuthStore = System.getProperties().getProperty("CAKEYSTORE", certAuthStore);
        String certAuthPass = null;
        certAuthPass = System.getProperties().getProperty("CAKEYSTOREPASSWD", certAuthPass);

        if(clientKeyStore != null){
            System.getProperties().put("javax.net.ssl.keyStore", clientKeyStore);
            System.getProperties().put("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
        }

        if(clientKeyStorePass != null)
            System.getProperties().put("javax.net.ssl.keyStorePassword", clientKeyStorePass);

        if(certAuthStore != null)
            System.getProperties().put("javax.net.ssl.trustStore", certAuthStore);

        if(certAuthPass != null)
            System.getProperties().put("javax.net.ssl.trustStorePassword", certAuthPass);
    }

    /**
     * Return the authorization String to use to get through proxy filters. Null will indicate no proxies
     * @return String to use as basic authorization header value
     */
    public static String getProxyAuthString(){
        String psValue = System.getProperty("HAUTH");

        if ((psValue != null) && (psValue.trim().length() > 1))
            psValue = Base64.encode(psValue.getBytes());
        else
            psValue = null;
        
        return psValue;
    }

    /**
     * @return Returns the proxyHost.
     */
    public static String getProxyHost()
    {
        return proxyHost;
    }

    /**
     * @return Returns the proxyPort.
     */
    public static int getProxyPort()
    {
        return proxyPort;
    }
}
