package com.zalvavio.nirvana.client;

/**
 * A nTransactionAlreadyAbortedException is an nTransactionException.
 * They are raised when an attempt has been made to 
 * abort a Transaction or publish an event to one which has already been aborted.
 * 
 * 
 */
public class nTransactionAlreadyAbortedException extends nTransactionException {
    
    /**
     * Gives the fixed text alone. The same text is the prefix of the message form.
     */
    public nTransactionAlreadyAbortedException() {
        super("The transaction has already been aborted");
    }
    
    /**
     * Creates nTransactionAlreadyAbortedException with the specified message
     * 
     * @param message to be associated to with the exception
     */
    public nTransactionAlreadyAbortedException(final String message) {
        // The message follows a colon with no space added. nTransaction passes " tx id " plus the
        // id, giving "...aborted: tx id 7".
        super("The transaction has already been aborted:" + message);
    }
}
