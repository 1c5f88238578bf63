/*
 * Adds the secure variant of the socket driver, handing authentication and teardown to the
 * protocol handler instead of the base class. authenticate asks the handler to open this driver
 * and fails unless the result is active. release closes the handler's session, notifies listeners,
 * closes the socket itself and logs a slow close.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.Logger;
import com.zalvavio.foundation.ProtocolHandler;
import com.zalvavio.foundation.CompositeName;
import com.zalvavio.foundation.SslAuthenticator;
import com.zalvavio.foundation.base.Clock;
import com.zalvavio.foundation.base.FoundationException;

import java.io.IOException;
import java.net.Socket;

public class NspsDriver extends NspDriver
{
    public NspsDriver(Socket socket, ProtocolHandler manager) throws Exception
    {
        super(socket, manager);

        driverType = "nsps";        
    }

    public NspsDriver(String host, int port, ProtocolHandler manager) throws Exception
    {
        super(host, port, manager);
        driverType = "nsps";
    }

    /**
     * An explicitly set subject wins; otherwise the handler's info is used, and it is created from
     * the socket when the handler has none yet.
     */
    public CompositeName getSubject()
    {
        CompositeName rval = super.getSubject();
        
        if (rval == null)
        {
            if (manager.getInfo() == null)
            {
                rval = manager.createInfo(new Object[]{socket});
            }
            else
            {
                rval = manager.getInfo();
            }
        }
        
        return rval;
    }

    public void authenticate() throws IOException, FoundationException
    {        
        // Replaces the inherited authenticate entirely, and a failure throws with the host and
        // subject in the message.
        if (!manager.open(this).isActive())
        {
            throw new FoundationException("An error occured while authenticating driver " + getHost() + " with Subject " + getSubject());     
        }
          
        if (Logger.getLevel() <= 0)
            Logger.defaultLogger.writeEntry(Logger.SUCCESS, "Protocol: NSPS: " + getHost() + " connected.");   
    }

    public void onEvent(String realm, Object[] argv) throws FoundationException
    {
        if (manager instanceof SslAuthenticator)
        {
            SslAuthenticator sm = (SslAuthenticator)manager;
            sm.setServerIp(realm, argv);
            setSubject(sm.getInfo());
        }                        
    }

    public void release() throws IOException, FoundationException
    {
        manager.close(this);
        
        // Only the base listener notification runs here; the socket is closed below rather than
        // through NspDriver.release.
        super.notifyListener();
        
        long t = Clock.getElapsed();
        
        try
        {
            socket.setSoLinger(false, 10);
        }
        catch(Exception ex)
        {            
        }
        
        socket.close();
                
        // A close that takes longer than the 1000 threshold is logged with its duration.
        if ((Clock.getElapsed()-t) > 1000)
        	Logger.defaultLogger.writeEntry(Logger.INFORMATIVE, "Socket Close took " + (Clock.getElapsed()-t));
        
        if (Logger.getLevel() <= 0)
            Logger.defaultLogger.writeEntry(Logger.SUCCESS, "Protocol: NSPS: " + getHost() + " disconnected.");
    }
}
