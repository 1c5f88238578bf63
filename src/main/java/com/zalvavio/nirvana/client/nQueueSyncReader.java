package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.ChannelDescriptor;
import com.zalvavio.nirvana.base.Packet;
import com.zalvavio.nirvana.base.SecurityException;
import com.zalvavio.nirvana.base.SequencedEvent;

/**
 * An un-transactional synchronous queue reader
 * 
 * This queue reader provides access to a synchronous repeated blocking mode style
 * access to the server. Selectors and Windowing are supported by this type of reader.
 */
public class nQueueSyncReader extends nQueueReader
{
    /**
     * Perform a blocking read without a timeout and without a selector.
     * The window specified in the reader context is used.
     * 
     * @return the event or null if no event was retrieved
     * @throws nSessionNotConnectedException Thrown if the session is not connected to the server
     * @throws nSessionPausedException Thrown if the session is connected but paused
     * @throws nSecurityException Thrown if an authorisation error occurs
     * @throws nIllegalStateException Thrown in the reader has been closed
     */
    public final nConsumeEvent pop() throws nSessionNotConnectedException, nSessionPausedException, nSecurityException, nIllegalStateException
    {
        // This passes a null selector, so the selector in the reader context is not applied here.
        // pop(long) does apply it.
        return pop(-1,null);
    }

    /**
     * Perform a blocking read that will not complete until an event is retrieved
     * or the specified timeout period has expired.
     * This backing read uses the window and selector specified in the reader context
     * 
     * @param wait the maximum time to wait for an event to arrive
     * @return the event or null if no event was retrieved
     * @throws nSessionNotConnectedException Thrown if the session is not connected to the server
     * @throws nSessionPausedException Thrown if the session is connected but paused
     * @throws nSecurityException Thrown if an authorisation error occurs
     * @throws nIllegalStateException Thrown in the reader has been closed
     */
    public final nConsumeEvent pop(long wait) throws nSessionNotConnectedException, nSessionPausedException, nSecurityException, nIllegalStateException
    {
        return pop(wait, readerContext.getSelector());
    }

    /**
     * Perform a blocking read that will not complete until an event is retrieved
     * or the specified timeout period has expired. 
     * 
     * @param wait the maximum time to wait for an event to arrive
     * @param selectorString an optional selector string to use (null for no selector)
     * @return the event or null if no event was retrieved
     * @throws nSessionNotConnectedException Thrown if the session is not connected to the server
     * @throws nSessionPausedException Thrown if the session is paused
     * @throws nSecurityException Thrown if an authorisation error occurs
     * @throws nIllegalStateException Thrown in the reader has been closed
     */
    public final nConsumeEvent pop(long wait, String selectorString) throws nSessionNotConnectedException, nSessionPausedException, nSecurityException, nIllegalStateException
    {
        // The state check runs before the lock is taken.
        checkState();
         try
        {
            // This serialises pops on one reader, so each reader has at most one request
            // outstanding at a time.
            synchronized (this)
            {
                ChannelDescriptor descriptor = new ChannelDescriptor(queue.channel.getAttributes().delegate, selectorString);
                // The descriptor carries the wait in its sequence field and the context window in
                // its flags field.
                descriptor.setSequence(wait);
                descriptor.setFlags(readerContext.getWindow());

                // Short positive waits are extended so the request outlives the server's event wait
                long requestTimeout = wait;
                // For example, if EVENTWAIT were 60000 and wait were 5000, the request timeout
                // would become 80000 while the descriptor still carries 5000. Zero and negative
                // waits are passed through unchanged.
                if ((wait < nConstants.getEVENTWAIT() ) && (wait > 0) )
                {
                    requestTimeout = nConstants.getEVENTWAIT() + 20000L;
                }
                
                Packet rpl = queue.channel.sendRequest(descriptor, requestTimeout);

                if (rpl instanceof ChannelDescriptor)
                {
                    // If a descriptor reply has no owner event, nothing was available and null is
                    // returned.
                    SequencedEvent event = ((ChannelDescriptor) rpl).getOwner();
                    if (event != null)
                    {
                        // The transactional subclass clears this flag again on commit or rollback.
                        this.consumedEvents = true;
                        return queue.channel.buildConsumeEvent(event);
                    }
                }
                else if (rpl instanceof SecurityException)
                {
                    throw new nSecurityException(((SecurityException)rpl).getMessage());
                }
                
                // Any other reply type also yields null.
                return null;
            }
        }
        catch (nRequestTimedOutException e)
        {
            // A timeout is reported as null rather than thrown, so callers cannot tell it apart
            // from an empty queue.
            return null;
        }
    }
    
    /**
     * This sets only closed. destroyLocally below sets only closedLocally.
     */
    protected final void destroy()
    {
        closed = true;
    }

    protected final void destroyLocally()
    {
        closedLocally = true;
    }
 
    /**
     * Create an nQueueSyncReader with the queue to read from and the
     * context to use
     * 
     * @param q the queue to read from
     * @param ctx the context to use
     */
    protected nQueueSyncReader(nQueue q, nQueueReaderContext ctx)
    {
        super(q, ctx);
    }
}
