package com.zalvavio.nirvana.client;

/**
 * The transaction attributes hold the details of the transport configuration for the transaction. They are passed into the
 * constructor of nTransaction to build a correctly configured transaction.
 * 
 */
public class nTransactionAttributes {
    /**
     * With the no-argument constructor, the channel stays null until setChannel is called.
     * nTransaction reads the channel's session when it is built, so a channel must be set first.
     */
    private nAbstractChannel channel;
    private nMessageSigner signer;
    private long ttl;

    /**
     * Creates a new instance of an nTransactionAttributes object
     */
    public nTransactionAttributes() {
        channel = null;
        // -2 is the default TTL and the lowest value the checking constructor accepts.
        ttl = -2;
    }

    /**
     * Creates a new instance of an nTransactionAttributes object
     * 
     * @param channel
     *            the channel reference against which to execute the transaction
     */
    public nTransactionAttributes(final nAbstractChannel channel) throws nTransactionException {
        // Uses the default TTL of -2 and no signer.
        this(channel, -2, null);
    }

    /**
     * Creates a new instance of an nTransactionAttributes object
     * 
     * @param channel
     *            the channel reference against which to execute the transaction
     * @param ttl
     *            the time out specified for this transaction (while the
     *            transaction is stored in memory)
     */
    public nTransactionAttributes(final nAbstractChannel channel, final long ttl) throws nTransactionException {
        this(channel, ttl, null);
    }
    
    /**
     * Creates a new instance of an nTransactionAttributes object
     * 
     * @param channel
     *            the channel reference against which to execute the transaction
     * @param ttl
     *            the time out specified for this transaction (while the
     *            transaction is stored in memory)
     * @param signer
     *            The signer class for the message.
     */
    public nTransactionAttributes(final nAbstractChannel channel, final long ttl, final nMessageSigner signer) throws nTransactionException {
        // A null channel is refused before the TTL check, because that check needs the channel's
        // session.
        if (channel == null) {
            throw new nTransactionException("Channel can not be null");
        }
        this.channel = channel;
        // The TTL must lie between -2 and the session time, inclusive. With a session time of
        // 60000, both 60001 and -3 are refused. The exception carries the session time as its
        // server TTL.
        if ( ((ttl > this.channel.channel.session.getSessionTime()) | (ttl < -2)) ) {
            throw new nTransactionException("The time out specified exceeds the servers", this.channel.channel.session.getSessionTime());
        }
        
        this.ttl = ttl;
        this.signer = signer;
        
    }

    /**
     * @return the channel reference against which the transaction will execute
     */
    public nAbstractChannel getChannel() {
        return this.channel;
    }

    /**
     * Gets the time out specified for this transaction (while the transaction
     * is stored in memory).
     * 
     * @return the time out specified for this transaction (while the
     *         transaction is stored in memory)
     */

    public long getTTL() {
        return this.ttl;
    }

    /**
     * Sets the channel reference against which the transaction will execute.
     * 
     * @param channel
     *            the channel reference against which to execute the transaction
     */
    public void setChannel(final nChannel channel) {
        // Unlike the constructors, this does no null check.
        this.channel = channel;
    }

    /**
     * Sets the time out specified for this transaction (while the transaction
     * is stored in memory).
     * 
     * @param ttl
     *            the time out specified for this transaction (while the
     *            transaction is stored in memory)
     */

    public void setTTL(final long ttl) {
        // Not checked against the session time or against the -2 lower bound.
        this.ttl = ttl;
    }
    /**
     * @return the signer
     */
    public nMessageSigner getSigner() {
        // null unless one was given to the three-argument constructor. It is used when building
        // each published message.
        return signer;
    }
}
