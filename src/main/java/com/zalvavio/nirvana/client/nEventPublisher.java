package com.zalvavio.nirvana.client;

/**
 * nEventPublisher defines the methods required by an event publisher.
 */
public interface nEventPublisher {

	/**
	 * Publishes an event to the channel.
	 * 
	 * @param event The event to publish
	 * @throws nTransactionException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 * @throws nSecurityException
	 * @throws nRequestTimedOutException
	 * @throws nUnexpectedResponseException
	 * @throws nChannelNotFoundException
	 * @throws nIllegalArgumentException
	 */
	void publish(nConsumeEvent event) throws nTransactionException, 
	nSessionPausedException, nSessionNotConnectedException, 
	nSecurityException, nRequestTimedOutException, 
	nUnexpectedResponseException, 
	nChannelNotFoundException, nIllegalArgumentException;

}
