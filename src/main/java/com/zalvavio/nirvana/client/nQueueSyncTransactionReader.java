package com.zalvavio.nirvana.client;

/**
 * A transactional synchronous queue reader
 * 
 */
public final class nQueueSyncTransactionReader extends nQueueSyncReader implements nQueueTransactionReader
{
    /**
     * Commit the set of messages consumed so far by the reader.
     * 
     * @throws nSessionNotConnectedException Thrown if the session is not connected to the server
     * @throws nSessionPausedException Thrown if the session is connected but paused
     * @throws nRequestTimedOutException Thrown if the server failed to respond within the defined timeout 
     * @throws nIllegalStateException Thrown in the reader has been closed
     */
    public final void commit() throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException
    {
        // The flag is cleared only after commit returns. If commit throws, consumedEvents keeps
        // its value.
        checkState();
        // The no-argument form passes -1 as the wait, as pop() does.
        queue.channel.commit(-1L);
        consumedEvents = false;
    }
    
    /**
     * Commit the set of consumed messages consumed so far by the reader.
     * 
     * @param wait the maximum time to wait for the commit to complete
     * @throws nSessionNotConnectedException Thrown if the session is not connected to the server
     * @throws nSessionPausedException Thrown if the session is connected but paused
     * @throws nRequestTimedOutException Thrown if the server failed to respond within the defined timeout 
     * @throws nIllegalStateException Thrown in the reader has been closed
     */
    public final void commit(long wait) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException
    {
        checkState();
        queue.channel.commit(wait);
        consumedEvents = false;
    }
    
    /**
     * Rollback the set of consumed messages consumed so far by the reader.
     * 
     * @throws nSessionNotConnectedException Thrown if the session is not connected to the server
     * @throws nSessionPausedException Thrown if the session is connected but paused
     * @throws nRequestTimedOutException Thrown if the server failed to respond within the defined timeout
     * @throws nIllegalStateException Thrown in the reader has been closed
     */
    public final void rollback() throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException
    {
        checkState();
        // As with commit, the flag is cleared only after the rollback call returns.
        queue.channel.rollback(-1L);
        consumedEvents = false;
    }
    
    /**
     * Rollback the set of consumed messages consumed so far by the reader.
     * 
     * @param wait the maximum time to wait for the rollback to complete
     * @throws nSessionNotConnectedException Thrown if the session is not connected to the server
     * @throws nSessionPausedException Thrown if the session is connected but paused
     * @throws nRequestTimedOutException Thrown if the server failed to respond within the defined timeout
     * @throws nIllegalStateException Thrown in the reader has been closed
     */
    public final void rollback(long wait) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException
    {
        checkState();
        queue.channel.rollback(wait);
        consumedEvents = false;
    }
        
    /**
     * Create a new transactional synchronous queue reader.
     * A window of 0 in the context is replaced by 10.
     * 
     * @param q the queue to read from
     * @param ctx the context to use
     */
    protected nQueueSyncTransactionReader(nQueue q, nQueueReaderContext ctx)
    {
        // The default is applied by changing the caller's context object. That context then
        // reports 10 to any code that holds it.
        super(q, ctx);
        // Only exactly 0 is replaced, so negative windows are kept as given.
        if (ctx.getWindow() == 0)
        {
            ctx.setWindow(10);
        }
    }
}
