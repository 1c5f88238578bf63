package com.zalvavio.nirvana.client;

/**
 * A nTransactionNotStartedException is an nTransactionException.
 * They are raised when a Transaction is committed or aborted
 * before it has been started.
 * 
 * 
 */
public class nTransactionNotStartedException extends nTransactionException {
    
    /**
     * Thrown when commit, or a local abort, finds nothing published and no transaction on the
     * server.
     */
    public nTransactionNotStartedException() {
        super("The transaction has not been started");
    }
    
    /**
     * Creates nTransactionNotStartedException with the specified message
     * 
     * @param message to be associated to with the exception
     */
    public nTransactionNotStartedException(final String message) {
        super("The transaction has not been started:" + message);
    }
}
