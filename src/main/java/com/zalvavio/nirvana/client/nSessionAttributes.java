package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.Logger;
import com.zalvavio.foundation.RangeVector;
import com.zalvavio.foundation.drivers.Endpoint;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The nSessionAttributes object represents the attributes of a nirvana session.
 * When created it verifies that the values you have specified. It allows a
 * single point of error in relation to connection creation.
 * 
 * 
 */
public class nSessionAttributes
{
    /** Driver type values */
    static final int DRIVER_TYPE_0 = 0;

    static final int DRIVER_TYPE_1 = 1;

    static final int DRIVER_TYPE_2 = 2;

    static final int DRIVER_TYPE_3 = 3;
    
    /**
     * This is an ordered endpoint list. The driver, port, host and file getters read only element
     * 0.
     */
    private RangeVector connections = new RangeVector();
    /**
     * This stays 0 unless a retry-count constructor sets it.
     */
    private long initialConnectionRetryCount = 0L;

    /**
     * Creates a session attribute with only the session connection details
     * filled in. All other attributes use default settings.
     * 
     * @param host the TCP/IP host name or address of the Nirvana server on
     *            which we wish to open up a session
     * @param port the TCP/IP port number of the Nirvana server on which we wish
     *            to open up a session
     * @param protocolType the Driver type determines which driver to use to
     *            create the transport channel between the server and client.
     * @exception nIllegalArgumentException thrown if an error occurs in the
     *                creation of this object. See exception message for more
     *                details.
     */
    public nSessionAttributes(String host, int port, int protocolType) throws nIllegalArgumentException
    {
        this(host, port, null, protocolType);
    }

    /**
     * Creates a session attribute with only the session connection details
     * filled in. All other attributes use default settings.
     * 
     * @param host the TCP/IP host name or address of the Nirvana server on
     *            which we wish to open up a session
     * @param port the TCP/IP port number of the Nirvana server on which we wish
     *            to open up a session
     * @param name name to identify the logical node connecting to the
     *            server, or null
     * @param protocolType the Driver type determines which driver to use to
     *            create the transport channel between the server and client.
     * @exception nIllegalArgumentException thrown if an error occurs in the
     *                creation of this object. See exception message for more
     *                details.
     */
    public nSessionAttributes(String host, int port, String name, int protocolType) throws nIllegalArgumentException
    {
        // Null, empty and whitespace-only hosts are rejected before any Endpoint is built. For
        // example, "  " fails the trim check.
        if (host == null)
            throw new nIllegalArgumentException("Invalid host supplied : <null>");
        if (host.length() == 0)
            throw new nIllegalArgumentException("Invalid host supplied : empty string");
        if (host.trim().length() == 0)
            throw new nIllegalArgumentException("Invalid host supplied : empty string");

        try
        {
            // Any exception from Endpoint is logged and rethrown as nIllegalArgumentException
            // carrying only its message. This is the only constructor that logs.
            connections.add(new Endpoint(protocolType, host, port, name));
        }
        catch (Exception e)
        {
            Logger.defaultLogger.writeEntry(Logger.FAILURE, "SessionAttributes error :" + e.toString());
            throw new nIllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Creates a session attribute based on a realm. All other attributes use
     * default settings.
     * 
     * @param realm the realm
     * @exception nIllegalArgumentException thrown if an error occurs in the
     *                creation of this object. See exception message for more
     *                details.
     */
    public nSessionAttributes(nRealm realm) throws nIllegalArgumentException
    {
        if (realm == null)
            throw new nIllegalArgumentException("Invalid nRealm object supplied : <null>");

        // An empty realm is rejected before any Endpoint is parsed. getConnections builds a fresh
        // Vector on each call.
        if (realm.getConnections().size() == 0)
            throw new nIllegalArgumentException("Realm has no defined connections");

        try
        {
            Vector connects = realm.getConnections();
            for (int i = 0; i < connects.size(); i++)
            {
                // Each endpoint is rebuilt from its string form, so this list holds new Endpoint
                // objects, not the realm's own.
                Endpoint e = new Endpoint(connects.elementAt(i).toString());
                connections.add(e);
            }
        }
        catch (Exception e)
        {
            throw new nIllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Creates a session attribute based on a realm. All other attributes use
     * default settings.
     * 
     * @param realm the realm
     * @param initialConnectionRetryCount the number of times to retry the
     *            initial connection attempt
     * @exception nIllegalArgumentException thrown if an error occurs in the
     *                creation of this object. See exception message for more
     *                details.
     */
    public nSessionAttributes(nRealm realm, long initialConnectionRetryCount) throws nIllegalArgumentException
    {
        if (realm == null)
            throw new nIllegalArgumentException("Invalid nRealm object supplied : <null>");
        if (realm.getConnections().size() == 0)
            throw new nIllegalArgumentException("Realm has no defined connections");
        
        try
        {
            this.initialConnectionRetryCount = initialConnectionRetryCount;
            Vector connects = realm.getConnections();
            for (int i = 0; i < connects.size(); i++)
            {
                Endpoint e = new Endpoint(connects.elementAt(i).toString());
                connections.add(e);
            }
        }
        catch (Exception e)
        {
            throw new nIllegalArgumentException(e.getMessage());
        }
    }
    
    /**
     * Creates a session attribute based on the protocol specified.
     * Several connection strings may be given separated by commas.
     * All other attributes use default settings.
     * 
     * @param connectionString the connection string or comma separated connection strings
     * @exception nIllegalArgumentException thrown if an error occurs in the
     *                creation of this object. See exception message for more
     *                details.
     */
    public nSessionAttributes(String connectionString) throws nIllegalArgumentException
    {
        if (connectionString == null)
        {
            throw new nIllegalArgumentException("Invalid url supplied : <null>");
        }
        
    
        try 
        {
            // A comma switches to multi-URL parsing; a string without one is handed whole to
            // Endpoint. For example, "x,y" yields two endpoints.
            if (connectionString.indexOf(",") != -1)
            {
                // Empty tokens are dropped, so "," alone yields no entries and leaves the list
                // empty without an error.
                String[] v = splitUrls(connectionString);
                for (int i=0;i<v.length;i++)
                {
                    if (v[i] == null)
                    {
                        throw new nIllegalArgumentException("Invalid url supplied : <null>");
                        
                    }
                    String s = v[i];
                    try
                    {
                        Endpoint e = new Endpoint(s);
                        connections.add(e);
                    }
                    catch (Exception ex)
                    {
                        // This nIllegalArgumentException is then caught by the outer catch below
                        // and wrapped once more.
                        throw new nIllegalArgumentException(ex.getMessage());
                    }
                }
            }
            else
            {
                Endpoint e = new Endpoint(connectionString);
                connections.add(e);
            }
        }
        catch (Exception ex)
        {
            throw new nIllegalArgumentException(ex.getMessage());
        }
    }
    
    /**
     * This parses the same way as the single-string constructor. The retry count is stored before
     * any URL is parsed.
     */
    public nSessionAttributes(String connectionString, long initialConnectionRetryCount) throws nIllegalArgumentException
    {
        if (connectionString == null)
        {
            throw new nIllegalArgumentException("Invalid url supplied : <null>");
        }
    
        try
        {
            this.initialConnectionRetryCount = initialConnectionRetryCount;
            if (connectionString.indexOf(",") != -1)
            {
                String[] v = splitUrls(connectionString);
                for (int i=0;i<v.length;i++)
                {
                    if (v[i] == null)
                    {
                        throw new nIllegalArgumentException("Invalid url supplied : <null>");
                        
                    }
                    String s = v[i];
                    try
                    {
                        Endpoint e = new Endpoint(s);
                        connections.add(e);
                    }
                    catch (Exception ex)
                    {
                        throw new nIllegalArgumentException(ex.getMessage());
                    }
                }
            }
            else
            {
                Endpoint e = new Endpoint(connectionString);
                connections.add(e);
            }
        }
        catch (Exception ex)
        {
            throw new nIllegalArgumentException(ex.getMessage());
        }
    }
    
    /**
     * This splits on commas with StringTokenizer, which skips empty tokens and does not trim.
     * "x,,y" gives two entries, and "x, y" keeps the leading space on the second.
     */
    private String[] splitUrls(String urls)
    {
        RangeVector v = new RangeVector();
        StringTokenizer tokenizer = new StringTokenizer(urls,",");
        while (tokenizer.hasMoreTokens())
        {
            v.add(tokenizer.nextToken());
        }
        String[] output = new String[v.size()];
        for (int i=0;i<v.size();i++)
        {
            output[i] = v.elementAt(i).toString();
        }
        return output;
    }
    
    /**
     * Creates a session attribute based on the array of connection strings specified.
     * All other attributes use default settings.
     * 
     * @param urls the connection strings
     * @exception nIllegalArgumentException thrown if an error occurs in the
     *                creation of this object. See exception message for more
     *                details.
     */
    public nSessionAttributes(String[] urls) throws nIllegalArgumentException
    {
        // No splitting is done here. An empty array is accepted and leaves no connections.
        if (urls == null)
        {
            throw new nIllegalArgumentException("Invalid url supplied : <null>");
        }
        for (int i=0;i<urls.length;i++)
        {
            // A single null entry rejects the whole array, even after earlier entries have been
            // parsed.
            if (urls[i] == null)
            {
                throw new nIllegalArgumentException("Invalid url supplied : <null>");
                
            }
            String s = urls[i];
            try
            {
                Endpoint e = new Endpoint(s);
                connections.add(e);
            }
            catch (Exception ex)
            {
                throw new nIllegalArgumentException(ex.getMessage());
            }
        }
    }

    /**
     * This matches the array constructor, but the retry count is set only after every URL parses.
     */
    public nSessionAttributes(String[] urls, long initialConnectionRetryCount) throws nIllegalArgumentException
    {
        if (urls == null)
        {
            throw new nIllegalArgumentException("Invalid url supplied : <null>");
        }
        for (int i=0;i<urls.length;i++)
        {
            if (urls[i] == null)
            {
                throw new nIllegalArgumentException("Invalid url supplied : <null>");
                
            }
            String s = urls[i];
            try
            {
                Endpoint e = new Endpoint(s);
                connections.add(e);
            }
            catch (Exception ex)
            {
                throw new nIllegalArgumentException(ex.getMessage());
            }
        }
        this.initialConnectionRetryCount = initialConnectionRetryCount;
    }

    /**
     * Returns the transport protocol in use.
     * 
     * @return driver Value representing the driver type being used
     */
    public int getDriver()
    {
        // Only the first connection is read, so later entries never affect the reported driver,
        // port, host or file.
        Endpoint e = (Endpoint) connections.elementAt(0);
        return e.getProtocolType();
    }

    /**
     * The initial connection before any reconnects occur respect this retry count 
     * @return the initial connection retry count
     */
    public long getInitialConnectionRetryCount()
    {
        // This is 0 unless a retry-count constructor set it. Negative values are stored as given.
        return initialConnectionRetryCount;
    }
    /**
     * Returns the server port in use.
     * 
     * @return serverPort TCP/IP port number of the nirvana server being
     *         contacted
     */
    public int getPortVal()
    {
        Endpoint e = (Endpoint) connections.elementAt(0);
        return e.getPort();
    }

    /**
     * Returns the server host in use.
     * 
     * @return serverHost TCP/IP hostname of the nirvana server being contacted
     */
    public String getHostVal()
    {
        Endpoint e = (Endpoint) connections.elementAt(0);
        return e.getHost();
    }

    /**
     * Returns the server file in use.
     * 
     * @return serverFile path name of the nirvana server being contacted
     */
    public String getFileVal()
    {
        Endpoint e = (Endpoint) connections.elementAt(0);
        return e.getPath();
    }

    /**
     * Return the number of connections specified
     * 
     * @return the number of connects specified
     */
    public int getNumberOfConnections()
    {
        return connections.size();
    }

    /**
     * Return the information regarding the connection at the specified index
     * 
     * @return the string representing the connection
     */

    public String getConnectionDetail(int index) throws Exception
    {
        // The explicit check means an out-of-range index throws NoSuchElementException, whatever
        // RangeVector itself would do.
        if (index < 0 || index >= connections.size())
        {
            throw new NoSuchElementException("Array index out of bounds");
        }

        return connections.elementAt(index).toString();
    }

    /**
     * This replaces the list reference without copying, so the caller's vector is shared and the
     * getters read its element 0.
     */
    protected void setConnections(RangeVector v)
    {
        connections = v;
    }
}
