package com.zalvavio.nirvana.client;

/**
 * A nTransactionAlreadyCommittedException is an nTransactionException.
 * They are raised when an attempt has been made to 
 * commit or abort a Transaction or publish an event to one which has already been committed.
 * 
 * 
 */
public class nTransactionAlreadyCommittedException extends nTransactionException {
    
    /**
     * Gives the fixed text alone. The same text is the prefix of the message form.
     */
    public nTransactionAlreadyCommittedException() {
        super("The transaction has already been committed");
    }
    
    /**
     * Creates nTransactionAlreadyCommittedException with the specified message
     * 
     * @param message to be associated to with the exception
     */
    public nTransactionAlreadyCommittedException(final String message) {
        // The message follows a colon with no space added. nTransaction passes " tx id " plus the
        // id, giving "...committed: tx id 7".
        super("The transaction has already been committed:" + message);
    }
}
