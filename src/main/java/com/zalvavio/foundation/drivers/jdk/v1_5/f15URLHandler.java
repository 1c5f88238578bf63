package com.zalvavio.foundation.drivers.jdk.v1_5;

import com.zalvavio.foundation.drivers.jdk.HttpUrlHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * This is a JDK 1.5 specific implementation of the HttpUrlHandler. The connection is made
 * in a privileged block to allow it to run within a secure sandbox
 */

public class f15URLHandler extends HttpUrlHandler implements PrivilegedAction
{
    private boolean secure = false;

    /**
     * <p>
     *   Basic Constructor
     * </p>
     */
    public f15URLHandler(URL url) throws IOException
    {
        super(url);
        if(url.getProtocol().equalsIgnoreCase("https"))
            secure = true;
    }

    /**
     * <p>
     * Sends any headers and command etc to the server
     * </p>
     * 
     * @throws IOException In the event of an IO error
     */
    @Override
    public void flush() throws IOException
    {
        Object ret = AccessController.doPrivileged(this);
        if(ret != null)
        {
            if(ret instanceof java.io.IOException)
                throw (IOException)ret;
            else
                throw new IOException("Unknown response from provider : " + ret.getClass().toString());
        }
    }

    /**
     * <p>This is the Privileged private action which needs to be carried out
     * </p>
     */
    public Object run(){
        /* Now set the property so the JVM can authenticate the proxy */
        if (proxyAuthorization != null)
            setHeader("Proxy-Authorization", proxyAuthorization);

        try
        {
            connection.connect();
            getInputStream();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return e;
        }
        return null;
    }

    /**
     * <p>
     * Returns the output stream used to send the body to the server
     * </p>
     */
    @Override
    public OutputStream getOutputStream() throws IOException
    {
        Object ret = AccessController.doPrivileged(new OutputStreamAllocation(this));
        if(ret != null)
        {
            if(ret instanceof java.io.IOException)
                throw (IOException)ret;
            else
                throw new IOException("Unknown response from provider : " + ret.getClass().toString());
        }
        else
            return outputStream;
    }

    /**
     * When sending using https the Content-Length header is ignored
     */
    @Override
    public void setHeader(String key, String header)
    {
        if(secure){
            if(!key.equalsIgnoreCase("Content-Length")){
                super.setHeader(key, header);
            }
        }
        else
            super.setHeader(key, header);        
    }

    static OutputStream getOutputStream(f15URLHandler me){
        return me.outputStream;
    }

    static OutputStream setOutputStream(f15URLHandler me, OutputStream set){
        me.outputStream = set;
        return set;
    }

    static URLConnection getConnection(f15URLHandler me){
        return me.connection;
    }

    /**
     * Allocates the output stream of the handler's connection, if not already allocated, as security allows
     */
    public static class OutputStreamAllocation implements PrivilegedAction
    {
        final f15URLHandler handler;

        public OutputStreamAllocation(f15URLHandler h){ handler = h;}

        public Object run(){
            try
            {
                if (f15URLHandler.getOutputStream(handler) == null)
                    f15URLHandler.setOutputStream(handler, f15URLHandler.getConnection(handler).getOutputStream());
            }
            catch (IOException e)
            {
                return e;
            }
            return null;
        }
    }
}
