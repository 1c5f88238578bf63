package com.zalvavio.nirvana.client;

/**
 * A nTransactionNoSuchTXIDException is an nTransactionException.
 * They are raised when an attempt has been made to 
 * commit or abort a Transaction with an invalid transaction ID
 *
 */
public class nTransactionNoSuchTXIDException extends nTransactionException {
    
    /**
     * nTransaction rethrows this when a commit or abort error reply maps to it through
     * nExceptionFactory.
     */
    public nTransactionNoSuchTXIDException() {
        super("The requested Transaction ID does not exist");
    }
    
    /**
     * Creates nTransactionNoSuchTXIDException with the specified message
     * 
     * @param message to be associated with the exception
     */
    public nTransactionNoSuchTXIDException(final String message) {
        super("The requested Transaction ID does not exist:" + message);
    }
}
