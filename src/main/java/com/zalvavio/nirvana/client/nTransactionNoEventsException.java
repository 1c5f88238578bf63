package com.zalvavio.nirvana.client;

/**
 * A nTransactionNoEventsException is an nTransactionException.
 * They are raised when an attempt has been made to 
 * publish a vector that contains no events.
 * 
 * 
 */
public class nTransactionNoEventsException extends nTransactionException {
    
    /**
     * publish raises this for an empty vector, before the transaction state changes.
     */
    public nTransactionNoEventsException() {
        super("No events to publish");
    }
    
    /**
     * Creates nTransactionNoEventsException with the specified message
     * 
     * @param message to be associated to with the exception
     */
    public nTransactionNoEventsException(final String message) {
        // The given text follows the fixed text after a colon.
        super("No events to publish:" + message);
    }
}
