package com.zalvavio.nirvana.client;

/**
 * A nTransactionIncompleteException is an nBaseClientException. It is raised when
 * the transaction has not been constructed with the server
 */
public class nTransactionIncompleteException extends nBaseClientException {
    
    /**
     *  the transaction has not been constructed with the server
     */
    public nTransactionIncompleteException() {
        // The message form uses the given text as it stands, with no fixed prefix.
        super("The transaction has not been constructed with the server");
    }
    
    /**
     * the transaction has not been constructed with the server, as well as a message
     * 
     * @param message The message to associate with the exception
     */
    public nTransactionIncompleteException(final String message) {
        // nTransaction passes the same sentence as the no-argument form.
        super(message);
    }
}
