package com.zalvavio.nirvana.client;

/**
 * A nTransactionNotCommittedException is an nTransactionException.
 * They are raised when an attempt has been made to 
 * get transaction details from an Transaction which has not been committed.
 * 
 * 
 */
public class nTransactionNotCommittedException extends nTransactionException {
    
    /**
     * getStartEID and getEndEID throw this before a successful commit, since both EIDs are still 0
     * then.
     */
    public nTransactionNotCommittedException() {
        super("The transaction has not been committed");
    }
    
    /**
     * Creates nTransactionNotCommittedException with the specified message
     * 
     * @param message to be associated with the exception
     */
    public nTransactionNotCommittedException(final String message) {
        super("The transaction has not been committed:" + message);
    }
}
