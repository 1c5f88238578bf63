package com.zalvavio.nirvana.client;

public class nTransactionFactory {
    private static int publishBufferSize = 1;
    
    /**
     * This method is used to create a new nTransaction.
     * 
     * @param attributes
     *            Instance of the nTransactionAttributes Class which contains
     *            configuration for the transport used by this nTransaction
     * @return A nTransaction object.
     */
    public static nTransaction create(final nTransactionAttributes attributes) {
	// The new transaction draws its id from the channel's session. Nothing is sent until events
	// are published or committed.
	return new nTransaction(attributes);
    }
    /**
     * This method is used to create a new nTransaction.
     *
     * @param attributes
     *            Instance of the nTransactionAttributes Class which contains
     *            configuration for the transport used by this nTransaction
     * @param txid The Transaction ID to retrieve
     * @return A nTransaction object.
     * */

    public static nTransaction create(final nTransactionAttributes attributes, final long txid) {
	// Binds to the given id and treats the transaction as already on the server. Commit, abort and
	// the status checks then contact the server directly.
	return new nTransaction(attributes,txid);
    }
    

    /**
     * Gets the publish buffer size setting.
     * 
     * @return the publish buffer size. The default is 1
     */
    public static int getPublishBufferSize() {
        return publishBufferSize;
    }

    /**
     * Sets the publish buffer size setting.
     * 
     * @param publishBufferSize The publish buffer size. The default is 1
     */
    public static void setPublishBufferSize(final int publishBufferSize) {
        nTransactionFactory.publishBufferSize = publishBufferSize;
    }
    
}
