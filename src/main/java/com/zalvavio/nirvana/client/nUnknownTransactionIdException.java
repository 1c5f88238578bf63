package com.zalvavio.nirvana.client;

/**
 * A nUnknownTransactionIdException is an nBaseClientException. It is raised when
 * the transaction id is not known on the server
 */
public class nUnknownTransactionIdException extends nBaseClientException {
    
    /**
     *  the transaction id is not known on the server
     */
    public nUnknownTransactionIdException() {
        // isCommitted() raises this when the server reports a zero id for the transaction.
        super("Realm Server has no knowledge of this TXID, this could mean it has expired");
    }
    
    /**
     * the transaction id is not known on the server, and associates a custom message
     * @param message to associate with the exception
     */
    public nUnknownTransactionIdException(final String message) {
        // The given text is appended directly, with no colon or space, unlike the other exceptions
        // here.
        super("Realm Server has no knowledge of this TXID, this could mean it has expired"+message);
    }
}
