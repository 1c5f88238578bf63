package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.ChannelIterate;
import com.zalvavio.nirvana.base.SecurityException;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.TextCountMessage;
import com.zalvavio.nirvana.base.Packet;
import com.zalvavio.nirvana.base.SequencedEvent;

/***************************************************************************************************
 * The iterator class can be used for random access to Channel storage. It is created by the
 * Channel object and iterates either across the whole of the Channel's storage or across the
 * storage which matches a supplied selector string.<br>
 * <br>
 * Once the object has been created it can then be used to select and return Events from the
 * Channel.<br>
 * <br>
 * This object does not need to be closed as it does not allocate any resources
 */
public class nChannelIterator
{
    
    private nChannel channel;
    private long position;
    private String selector;
    private long subscriptionId;
    private boolean first;
    /**
     * Return the first Event from the Channel
     * 
     * @return The first Event available
     * @exception nSecurityException The user does not have access rights to this method
     * @exception nChannelNotFoundException The channel is not currently advertised
     * @exception nSessionNotConnectedException The session has been disconnected and no
     *                recovery
     * @exception nSessionPausedException Thrown if the session has been paused
     * @exception nRequestTimedOutException The request took too long and has timed out
     * @exception nRealmNotFoundException Thrown if no connection to an Enterprise Server can be
     *                established
     * @exception nUnexpectedResponseException The server encountered an unexpected error processing
     *                the request
     * @exception nSelectorParserException If the filter string is invalid
     */
    public nConsumeEvent getFirst()
                                   throws nSecurityException,
                                   nChannelNotFoundException,
                                   nSessionNotConnectedException,
                                   nSessionPausedException,
                                   nRequestTimedOutException,
                                   nRealmNotFoundException,
                                   nUnexpectedResponseException,
                                   nSelectorParserException
    {
        if(first)
        {
            first=false;
        }

        // iteration mode 0: first event
        ChannelIterate c = new ChannelIterate(channel.getBaseChannelAttributes(), 0, 0, 0,selector, subscriptionId,channel.channel.session.baseId);

        Packet p = channel.channel.sendRequest(c);
        return toConsumeEvent(p);
    }

    
    /**
     * Return the last Event from the Channel
     * 
     * @return The last Event available
     * @exception nSecurityException The user does not have access rights to this method
     * @exception nChannelNotFoundException The channel is not currently advertised
     * @exception nSessionNotConnectedException The session has been disconnected and no
     *                recovery
     * @exception nSessionPausedException Thrown if the session has been paused
     * @exception nRequestTimedOutException The request took too long and has timed out
     * @exception nRealmNotFoundException Thrown if no connection to an Enterprise Server can be
     *                established
     * @exception nUnexpectedResponseException The server encountered an unexpected error processing
     *                the request
     * @exception nSelectorParserException If the filter string is invalid
     */
    public nConsumeEvent getLast()
                                  throws nSecurityException,
                                  nChannelNotFoundException,
                                  nSessionNotConnectedException,
                                  nSessionPausedException,
                                  nRequestTimedOutException,
                                  nRealmNotFoundException,
                                  nUnexpectedResponseException,
                                  nSelectorParserException
    {

        if(first)
        {
            first=false;
        }

        // iteration mode 1: last event
        ChannelIterate c = new ChannelIterate(channel.getBaseChannelAttributes(),position, 0, 1,selector, subscriptionId,channel.channel.session.baseId);

        Packet p = channel.channel.sendRequest(c);
        return toConsumeEvent(p);
    }

    /**
     * Gets the next Event from the Channel from the current position
     * 
     * @return The next Event available or null if the end of the storage has been reached
     * @exception nSecurityException The user does not have access rights to this method
     * @exception nChannelNotFoundException The channel is not currently advertised
     * @exception nSessionNotConnectedException The session has been disconnected and no
     *                recovery
     * @exception nSessionPausedException Thrown if the session has been paused
     * @exception nRealmNotFoundException Thrown if no connection to an Enterprise Server can be
     *                established
     * @exception nUnexpectedResponseException The server encountered an unexpected error processing
     *                the request
     * @exception nSelectorParserException If the filter string is invalid
     */
    public nConsumeEvent getNext()
                                  throws nSecurityException,
                                  nChannelNotFoundException,
                                  nSessionNotConnectedException,
                                  nSessionPausedException,
                                  nRealmNotFoundException,
                                  nUnexpectedResponseException,
                                  nSelectorParserException
    {
        try
        {
            return getNext(-1);
        }
        catch(nRequestTimedOutException e)
        {
            return null;
        }
    }

    /**
     * Gets the previous Event from the Channel from the current position
     * 
     * @return The previous Event available or null if the end of the storage has been reached
     * @exception nSecurityException The user does not have access rights to this method
     * @exception nChannelNotFoundException The channel is not currently advertised
     * @exception nSessionNotConnectedException The session has been disconnected and no
     *                recovery
     * @exception nSessionPausedException Thrown if the session has been paused
     * @exception nRequestTimedOutException The request took too long and has timed out
     * @exception nRealmNotFoundException Thrown if no connection to an Enterprise Server can be
     *                established
     * @exception nUnexpectedResponseException The server encountered an unexpected error processing
     *                the request
     * @exception nSelectorParserException If the filter string is invalid
     */
    public nConsumeEvent getPrev()
                                  throws nSecurityException,
                                  nChannelNotFoundException,
                                  nSessionNotConnectedException,
                                  nSessionPausedException,
                                  nRequestTimedOutException,
                                  nRealmNotFoundException,
                                  nUnexpectedResponseException,
                                  nSelectorParserException
    {

        if(first)
        {
            first=false;
        }

        // iteration mode 3: previous event
        ChannelIterate c =new ChannelIterate(channel.getBaseChannelAttributes(),position,-1, 3,selector, subscriptionId,channel.channel.session.baseId);
        Packet p = channel.channel.sendRequest(c);
        return toConsumeEvent(p);
    }

    /**
     * Gets the next Event from the Channel from the current position If there is no Event available
     * on the store then the iterator will wait until the time-out expires and either a timeout
     * exception will be raised if a time out value was set or null will be returned if a 0 timeout
     * value is passed
     * 
     * @param timeout Timeout value in milliseconds to wait on the client for store availability
     * @return The next Event available or null if the end of the storage has been reached
     * @exception nSecurityException The user does not have access rights to this method
     * @exception nChannelNotFoundException The channel is not currently advertised
     * @exception nSessionNotConnectedException The session has been disconnected and no
     *                recovery
     * @exception nSessionPausedException Thrown if the session has been paused
     * @exception nRequestTimedOutException The request took too long and has timed out
     * @exception nRealmNotFoundException Thrown if no connection to an Enterprise Server can be
     *                established
     * @exception nUnexpectedResponseException The server encountered an unexpected error processing
     *                the request
     * @exception nSelectorParserException If the filter string is invalid
     */
    public nConsumeEvent getNext(long timeout)
                                       throws nSecurityException,
                                       nChannelNotFoundException,
                                       nSessionNotConnectedException,
                                       nSessionPausedException,
                                       nRequestTimedOutException,
                                       nRealmNotFoundException,
                                       nUnexpectedResponseException,
                                       nSelectorParserException
    {
    	
        if(first)
        {
            position = position  - 1;
            
            first=false;
        }

        // iteration mode 2: next event
        ChannelIterate c = new ChannelIterate(channel.getBaseChannelAttributes(), position, timeout, 2,selector,subscriptionId ,channel.channel.session.baseId);

        // A 0 timeout still waits the usual time for the server's reply
        Packet p = channel.channel.sendRequest(c, timeout == 0 ? nConstants.getEVENTWAIT() : timeout);

        nConsumeEvent e = toConsumeEvent(p);
        
        if(timeout<=0 && e==null)
        {
            return null;
        }
        else if(e==null)
        {
            throw new nRequestTimedOutException("Time out exceeded : "+timeout);
        }else{
        	return e;
        }
    }

    protected nChannelIterator(nChannel chan,long pos,String sel,nNamedObject subscription)
    {
        super();
        this.first=true;
        this.subscriptionId=-1;
        this.channel=chan;
        this.position=pos;
        this.selector=sel;
        if(subscription!=null)
        {
            this.subscriptionId=subscription.id;
        }
    }

    protected nConsumeEvent toConsumeEvent(Packet p) throws nSecurityException, 
                                       nChannelNotFoundException,  
                                       nUnexpectedResponseException, 
                                       nRealmNotFoundException, 
                                       nSelectorParserException, 
                                       nSelectorParserException
    {
        if(p==null)
        {
            return null;
        }

            if (p instanceof ChannelIterate)
            {
                SequencedEvent ce = ((ChannelIterate) p).getOwner();
                if(ce!=null)
                {
                    position=ce.getSequenceId();
                    nConsumeEvent event = channel.toConsumeEvent(ce);
                    event.setChannelImpl(channel.channel);
                    event.setEventIndex(subscriptionId);
                    return event;
                }
                else
                {
                    return null;
                }
            }
            else if (p instanceof SecurityException)
            {
                SecurityException se = (SecurityException) (p);
                throw new nSecurityException(se.getMessage());
            }
            else if (p instanceof TextCountMessage)
            {
                TextCountMessage msg = (TextCountMessage)p;
                
                nBaseClientException e = nExceptionFactory.createException(msg.getCount(),msg.getText());
                if(e instanceof nChannelNotFoundException)
                {
                    throw (nChannelNotFoundException)e;
                }
                else
                    if(e instanceof nRealmNotFoundException)
                    {
                        throw (nRealmNotFoundException)e;
                    }
                    else if(e instanceof nSelectorParserException)
                    {
                        throw (nSelectorParserException)e;
                    }
            }
        
        throw new nUnexpectedResponseException("channelIterator - "+p.getClass().toString());
    }
}
