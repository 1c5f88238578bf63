package com.zalvavio.nirvana.client;

/**
 * The public interface for a synchronous transactional reader on a queue. A transactional
 * reader implement the ability to read messages from a queue and commit or rollback the outcome.
 */
public interface nQueueTransactionReader
{
	/**
	 * Commit the reading operation on the messages consumed so far
	 * 
	 * @throws nSessionNotConnectedException Thrown if the session is not connected to the server
	 * @throws nSessionPausedException Thrown if the session is connected but paused
	 * @throws nRequestTimedOutException Thrown if the server failed to respond within the defined timeout
	 * @throws nIllegalStateException Thrown in the reader has been closed
	 */
    void commit() throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException;
	
	/**
	 * Commit the reading operation on the messages consumed so far
	 * 
	 * @param wait the maximum time to wait for the commit to complete
	 * @throws nSessionNotConnectedException Thrown if the session is not connected to the server
	 * @throws nSessionPausedException Thrown if the session is connected but paused
	 * @throws nRequestTimedOutException Thrown if the server failed to respond within the defined timeout
	 * @throws nIllegalStateException Thrown in the reader has been closed
	 */
    void commit(long wait) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException;
	
	/**
	 * Rollback the reading operation on the messages consumed so far
	 * 
	 * @param wait the maximum time to wait for the rollback to complete
	 * @throws nSessionNotConnectedException Thrown if the session is not connected to the server
	 * @throws nSessionPausedException Thrown if the session is connected but paused
	 * @throws nRequestTimedOutException Thrown if the server failed to respond within the defined timeout
	 * @throws nIllegalStateException Thrown in the reader has been closed
	 */
    void rollback(long wait) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException;
	
	/**
	 * Rollback the reading operation on the messages consumed so far
	 * 
	 * @throws nSessionNotConnectedException Thrown if the session is not connected to the server
	 * @throws nSessionPausedException Thrown if the session is connected but paused
	 * @throws nRequestTimedOutException Thrown if the server failed to respond within the defined timeout
	 * @throws nIllegalStateException Thrown in the reader has been closed
	 */
    void rollback() throws nSessionNotConnectedException, nSessionPausedException,  nRequestTimedOutException, nIllegalStateException;
}
