package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.RangeVector;
import com.zalvavio.foundation.utils.xmlHelper;
import com.zalvavio.nirvana.base.ConsumerState;
import com.zalvavio.nirvana.base.EntryListRecord;
import com.zalvavio.nirvana.base.NestedEventBatch;
import com.zalvavio.nirvana.base.Packet;
import com.zalvavio.nirvana.base.RangeEvent;
import com.zalvavio.nirvana.base.RangeRequest;
import com.zalvavio.nirvana.base.SecurityException;
import com.zalvavio.nirvana.base.TextCountMessage;
import com.zalvavio.nirvana.base.nExceptionFactory;

import java.util.Date;
import java.util.Vector;

import org.w3c.dom.Document;

/**
 * This class represents a transaction. To use a transaction, first an
 * nTransactionAttributes object is created setting the params for the
 * transaction then using the nTransactionFactory.create method a new
 * transaction is returned.
 * 
 */
public class nTransaction {
    /**
     * A transaction starts on the client. The first publish is only held in memory, and nothing
     * reaches the server until a second publish or a commit. Once the transaction is committed or
     * aborted, every further publish, commit or abort is refused.
     */
    private nTransactionAttributes attributes;
    private nSession session;
    /**
     * Set by the constructor, either to the next request id of the session or to the id the caller
     * gives.
     */
    private long txid = 0L;
    private long uniqueId;
    /**
     * Stays true until the first non-empty publish, which is held here instead of being sent.
     */
    private boolean firstPublish = true;
    /**
     * Refers to the caller's vector from the first publish rather than a copy. Non-null means
     * nothing has been sent yet, and a commit then sends these events and the commit in one
     * request.
     */
    private java.util.Vector bufferedEvents = null;
    /**
     * True once events have gone to the server or the transaction was bound to a given id. It
     * decides whether abort goes to the server and whether the status checks may query it.
     */
    private boolean onServer = false;
    /**
     * committed and aborted are each set once. After that they block any further publish, commit
     * and abort.
     */
    private boolean committed = false;
    private boolean aborted = false;
    /**
     * startEID and endEID stay 0 until a commit reply fills them in.
     */
    private long startEID = 0L;
    private long endEID = 0L;
    
    /**
     * Constructs an instance of Transaction class
     * @param att Instance of the TransactionAttributes class.
     */
    protected nTransaction(final nTransactionAttributes att) {
        this.attributes = att;
        // Every request this transaction makes goes through the channel's pending request session.
        this.session = this.attributes.getChannel().channel.session;
        // A new transaction takes the next request id of the session as its transaction id.
        this.txid = this.session.nextRequestId();
        // The channel's unique id is passed in every request this transaction sends.
        uniqueId = att.getChannel().channel.getAttributes().getUniqueId();
    }
    
    /**
     * Constructs an instance of nTransaction class
     * @param att Instance of the nTransactionAttributes class.
     */
    protected nTransaction(final nTransactionAttributes att, final long txid) {
        this.attributes = att;
        this.session = this.attributes.getChannel().channel.session;
        // Uses the caller's id instead of drawing a new one from the session.
        this.txid = txid;
        this.uniqueId = att.getChannel().channel.getAttributes().getUniqueId();
        // Marked as on the server with nothing buffered. Commit and abort therefore send their
        // requests directly, and the status checks query the server.
        this.onServer = true;
    }

    /**
     * Gets the start EID of the Transaction. The value is only available once the transaction is committed.
     * 
     * @return returns the server side start EID of the transaction
     * @throws   nTransactionNotCommittedException   the transaction has not yet been committed
     */
    public long getStartEID() throws nTransactionNotCommittedException {
        // startEID is still 0 before a successful commit, so reading it then is refused instead of
        // returning 0.
        if ( !this.committed )
            throw new nTransactionNotCommittedException();
        return this.startEID;
    }
    
    /**
     * Gets the end EID of the Transaction. The value is only available once the transaction is committed.
     * 
     * @return returns the server side end EID of the transaction
     * @throws  nTransactionNotCommittedException   the transaction has not yet been committed
     */
    public long getEndEID() throws nTransactionNotCommittedException {
        // endEID is likewise refused until the commit reply has set it.
        if ( !this.committed )
            throw new nTransactionNotCommittedException();
        return this.endEID;
    }
    
    /**
     * gets the Realm unique ID of this transaction.
     * @return returns the Realm unique ID of the transaction
     */
    public long getTXID() {
        return this.txid;
    }
    
    /**
     * Gets the TransactionAttributes associated with this Transaction.
     * 
     * @return returns the TransactionAttributes for this Transaction .
     */
    public nTransactionAttributes getAttributes() {
        return this.attributes;
    }
    
    /**
     * This method will abort the transaction. After this call the transaction can no longer be used to publish events.
     * Aborting a transaction will cause messages published within the transaction to be discarded.
     * this method can throw an exception as follows :
     * 
     * @throws  nSessionNotConnectedException
     *             the session named does not exist (or is not connected).
     * 
     * @throws  nSessionPausedException
     *             the session to this realm has been paused and can not be used
     *             to send requests
     * 
     * @throws  nRequestTimedOutException
     *             a channel did not complete in a specified time
     * 
     * @throws  nChannelNotFoundException
     *             the requested channel does not exist
     * 
     * @throws  nSecurityException
     *             a Security exception occurred.
     * 
     * @throws  nUnexpectedResponseException
     *             An unexpected response has been received from the server
     * @throws  nTransactionNotStartedException
     *             The transaction has not been constructed with the server.
     * @throws  nTransactionNoSuchTXIDException
     *             The transaction ID specified does not exist.
     * @throws  nTransactionAlreadyCommittedException
     *             The transaction that is being aborted had already been committed
     *             and cannot be aborted.
     * @throws  nTransactionAlreadyAbortedException
     *             The transaction that is being aborted has already been aborted.
     */
    public void Abort()  throws nSessionNotConnectedException,
    nRequestTimedOutException, nChannelNotFoundException,
    nSecurityException, nUnexpectedResponseException, nSessionPausedException ,nTransactionNotStartedException,nTransactionNoSuchTXIDException,
    nTransactionAlreadyCommittedException, nTransactionAlreadyAbortedException{
        // Capitalised alias with exactly the same checks and effects as abort().
        abort(); 
    }
    
    /**
     * This method will abort the transaction. After this call the transaction can no longer be used to publish events.
     * Aborting a transaction will cause messages published within the transaction to be discarded.
     * 
     * this method can throw an exception as follows :
     *             
     * @throws  nSessionNotConnectedException
     *             the session named does not exist (or is not connected).
     * 
     * @throws  nSessionPausedException
     *             the session to this realm has been paused and can not be used
     *             to send requests
     *             
     * @throws  nRequestTimedOutException
     *             a channel did not complete in a specified time
     * @throws  nChannelNotFoundException
     *             the requested channel does not exist
     * 
     * @throws  nSecurityException
     *             a Security exception occurred.
     * 
     * @throws  nUnexpectedResponseException
     *             An unexpected response has been received from the server
     * 
     * @throws  nTransactionNotStartedException
     *             The transaction has not been constructed with the server.
     *            
     * @throws  nTransactionNoSuchTXIDException
     *             The transaction ID specified does not exist.
     * @throws  nTransactionAlreadyCommittedException
     *             The transaction that is being aborted had already been committed
     *             and cannot be aborted.
     * @throws  nTransactionAlreadyAbortedException
     *             The transaction that is being aborted has already been aborted.
     */
    
    public void abort() throws nSessionNotConnectedException,
            nRequestTimedOutException, nChannelNotFoundException,
            nSecurityException, nUnexpectedResponseException, nTransactionNotStartedException,nTransactionNoSuchTXIDException, nTransactionAlreadyCommittedException, nSessionPausedException, nTransactionAlreadyAbortedException {
        // Once the transaction exists on the server, the abort must be sent there. Otherwise the
        // abort is purely local.
        if ( onServer ) {
             if ( aborted  )
                throw new nTransactionAlreadyAbortedException(" tx id "+txid);
            if ( committed )  
                throw new nTransactionAlreadyCommittedException(" tx id "+txid);
            
            // The flags are set before the request is sent, so this object counts as aborted even
            // if the request then fails or times out.
            committed = false;
            aborted = true;
            
            // The abort request carries the channel id, transaction id and TTL. A RangeEvent reply
            // means success.
            final RangeEvent er = new RangeEvent(uniqueId,txid,attributes.getTTL());
            final Packet requestResponse = this.session.sendRequest(er);
            if (requestResponse instanceof RangeEvent) {
                return ; 
            } else if (requestResponse instanceof com.zalvavio.nirvana.base.SecurityException) {
                final com.zalvavio.nirvana.base.SecurityException error = (com.zalvavio.nirvana.base.SecurityException) requestResponse;
                throw new nSecurityException(error.getMessage());
            } else if (requestResponse instanceof TextCountMessage) {
                // An error reply carries a code and text. Only channel-not-found and unknown-TXID
                // are rethrown as their own types.
                final TextCountMessage msg = (TextCountMessage) requestResponse;
                final nBaseClientException ex = nExceptionFactory.createException(
                        msg.getCount(), msg.getText());
                if (ex instanceof nChannelNotFoundException)
                    throw (nChannelNotFoundException) ex;
                else if ( ex instanceof nTransactionNoSuchTXIDException )
                    throw (nTransactionNoSuchTXIDException)ex; 
            }            
           // Any other reply, including other error codes, is reported as an unexpected response.
           throw new nUnexpectedResponseException("abort");
        } else {
            // Nothing has been published, so there is nothing to abort.
            if ( this.bufferedEvents == null )
                throw new nTransactionNotStartedException();
             if ( aborted )
                throw new nTransactionAlreadyAbortedException(" tx id "+txid);
            if ( committed )  
                throw new nTransactionAlreadyCommittedException(" tx id "+txid);
            // Local abort: the held events are never sent, and commit refuses from now on.
            committed = false;
            aborted = true;
        }        
    }
    
    /**
     * This method will Commit the transaction. After this call the transaction can no longer be used to publish events.
     *             
     * @throws  nSessionNotConnectedException
     *             the session named does not exist (or is not connected).
     *                          
     * @throws nSessionPausedException
     *              the session to this realm has been paused and can not be used
     *              to send requests
     *              
     * @throws  nRequestTimedOutException
     *             a channel did not complete in a specified time
     *             
     * @throws  nUnexpectedResponseException
     *             An unexpected response has been received from the server
     * 
     * @throws  nTransactionNotStartedException
     *             The transaction has not been constructed with the server.
     * @throws  nChannelNotFoundException
     *             the requested channel does not exist   
     * @throws  nTransactionNoSuchTXIDException
     *             The transaction ID specified does not exist. 
     * @throws  nSecurityException
     *             a Security exception occurred.
     * @throws  nTransactionAlreadyCommittedException
     *             The transaction that is being committed had already been committed
     *             and cannot be aborted.
     * @throws  nTransactionAlreadyAbortedException
     *             The transaction that is being committed has been aborted.
     */
    public void Commit() throws nSessionNotConnectedException, nSessionPausedException,nRequestTimedOutException, nTransactionNotStartedException, nUnexpectedResponseException, nChannelNotFoundException,nTransactionNoSuchTXIDException, nSecurityException, nTransactionAlreadyCommittedException, nTransactionAlreadyAbortedException {
        commit();
    }
    
    /**
     * This method will Commit the transaction. After this call the transaction can no longer be used to publish events.
     *             
     * @throws  nSessionNotConnectedException
     *             the session named does not exist (or is not connected).
     *                          
     * @throws nSessionPausedException
     *              the session to this realm has been paused and can not be used
     *              to send requests
     *              
     * @throws  nRequestTimedOutException
     *             a channel did not complete in a specified time
     *             
     * @throws  nUnexpectedResponseException
     *             An unexpected response has been received from the server
     * 
     * @throws  nTransactionNotStartedException
     *             The transaction has not been constructed with the server.
     * @throws  nChannelNotFoundException
     *             the requested channel does not exist   
     * @throws  nTransactionNoSuchTXIDException
     *             The transaction ID specified does not exist. 
     * @throws  nSecurityException
     *             a Security exception occurred.
     * @throws  nTransactionAlreadyCommittedException
     *             The transaction that is being committed had already been committed
     *             and cannot be aborted.
     * @throws  nTransactionAlreadyAbortedException
     *             The transaction that is being committed has been aborted.
     */
    public void commit() throws nSessionNotConnectedException, nSessionPausedException,nRequestTimedOutException, nTransactionNotStartedException, nUnexpectedResponseException, nSessionPausedException, nChannelNotFoundException,nTransactionNoSuchTXIDException, nSecurityException, nTransactionAlreadyCommittedException,nTransactionAlreadyAbortedException  {
        
        // A commit needs either events already on the server or at least one held publish.
        if ( !onServer && this.bufferedEvents == null )
            throw new nTransactionNotStartedException();
        if ( this.aborted )
           throw new nTransactionAlreadyAbortedException(" tx id "+txid);
        if ( this.committed )  
            throw new nTransactionAlreadyCommittedException(" tx id "+txid);

        // Only one publish so far, so its events and the commit go out together in one batch.
        if ( this.bufferedEvents != null ) {
            commitBufferedEvents(-1);
        } else {
            // -1 is the same timeout value that commit() passes when events are still held.
            final RangeRequest er = new RangeRequest(uniqueId,txid,attributes.getTTL(),-1);
            final Packet requestResponse = this.session.sendRequest(er);
            if (requestResponse instanceof RangeRequest) {
                final RangeRequest rr = (RangeRequest) requestResponse;
                // The reply's end id is the start EID, and its limit is the end EID.
                this.startEID = rr.getEndId();
                this.endEID = rr.getLimit();
                // The flags change only on a RangeRequest reply. Any error leaves the transaction
                // open.
                committed = true;
                aborted=false;
                return;
            } else if (requestResponse instanceof com.zalvavio.nirvana.base.SecurityException) {
                final com.zalvavio.nirvana.base.SecurityException error = (com.zalvavio.nirvana.base.SecurityException) requestResponse;
                throw new nSecurityException(error.getMessage());
            } else if (requestResponse instanceof TextCountMessage) {
                // Only channel-not-found and unknown-TXID error codes are rethrown as their own
                // types.
                final TextCountMessage msg = (TextCountMessage) requestResponse;
                final nBaseClientException ex = nExceptionFactory.createException(
                        msg.getCount(), msg.getText());
                if (ex instanceof nChannelNotFoundException)
                    throw (nChannelNotFoundException) ex;
                else if ( ex instanceof nTransactionNoSuchTXIDException )
                    throw (nTransactionNoSuchTXIDException)ex; 
            }
            // Any other reply falls through to here.
            throw  new nUnexpectedResponseException("abort");
        }
    }
    
    /** 
     * Commit the transaction at the Provided date time. After this call the transaction can no longer be used to publish events.
     * This method can throw an exception as follows
     *         
     * @param  when Instance of java.util.Date
     *            the Date time at which to committhe transaction.            
     *@throws  nSessionNotConnectedException
     *             the session named does not exist (or is not connected).
     *                          
     * @throws nSessionPausedException
     *              the session to this realm has been paused and can not be used
     *              to send requests
     *              
     * @throws  nRequestTimedOutException
     *             a channel did not complete in a specified time
     *             
     * @throws  nUnexpectedResponseException
     *             An unexpected response has been received from the server
     * 
     * @throws  nTransactionNotStartedException
     *             The transaction has not been constructed with the server.
     * @throws  nChannelNotFoundException
     *             the requested channel does not exist   
     * @throws  nTransactionNoSuchTXIDException
     *             The transaction ID specified does not exist. 
     * @throws  nSecurityException
     *             a Security exception occurred.
     * @throws  nTransactionAlreadyCommittedException
     *             The transaction that is being committed had already been committed
     *             and cannot be aborted.
     * @throws  nTransactionAlreadyAbortedException
     *             The transaction that is being committed has been aborted.
     */
    public void Commit(Date when) throws nSessionNotConnectedException, nSessionPausedException,nRequestTimedOutException, nTransactionNotStartedException, nUnexpectedResponseException, nChannelNotFoundException,nTransactionNoSuchTXIDException, nSecurityException, nTransactionAlreadyCommittedException, nTransactionAlreadyAbortedException {
        commit(when);
    }
    
    /** 
     * Commit the transaction at the Provided date time. After this call the transaction can no longer be used to publish events.
     * This method can throw an exception as follows
     *         
     * @param  when Instance of java.util.Date
     *            the Date time at which to committhe transaction.            
     *@throws  nSessionNotConnectedException
     *             the session named does not exist (or is not connected).
     *                          
     * @throws nSessionPausedException
     *              the session to this realm has been paused and can not be used
     *              to send requests
     *              
     * @throws  nRequestTimedOutException
     *             a channel did not complete in a specified time
     *             
     * @throws  nUnexpectedResponseException
     *             An unexpected response has been received from the server
     * 
     * @throws  nTransactionNotStartedException
     *             The transaction has not been constructed with the server.
     * @throws  nChannelNotFoundException
     *             the requested channel does not exist   
     * @throws  nTransactionNoSuchTXIDException
     *             The transaction ID specified does not exist. 
     * @throws  nSecurityException
     *             a Security exception occurred.
     * @throws  nTransactionAlreadyCommittedException
     *             The transaction that is being committed had already been committed
     *             and cannot be aborted.
     * @throws  nTransactionAlreadyAbortedException
     *             The transaction that is being committed has been aborted.
     */
    public void commit(Date when) throws nSessionNotConnectedException, nSessionPausedException,nRequestTimedOutException, nTransactionNotStartedException, nUnexpectedResponseException, nChannelNotFoundException,nTransactionNoSuchTXIDException, nSecurityException, nTransactionAlreadyCommittedException, nTransactionAlreadyAbortedException {
        // Turns the date into a delay in ms from now. A date 5000 ms ahead gives 5000, which
        // commit(long) turns back into now plus 5000. A past date gives a negative delay, which is
        // sent unchanged.
        Date now = new Date();
        commit(when.getTime()-now.getTime());
    }
    
    /** 
     * Commit the transaction, passing a period of time relative to now to the server. After this call the transaction can no longer be used to publish events.
     * 
     * The method can throw an exception as follows:
     *          
     * @param  timeout  the period of time from now; values greater than zero are sent as an absolute time
     * 
     * @throws  nSessionNotConnectedException
     *             the session named does not exist (or is not connected).
     *                          
     * @throws nSessionPausedException
     *              the session to this realm has been paused and can not be used
     *              to send requests
     *              
     * @throws  nRequestTimedOutException
     *             a channel did not complete in a specified time
     *             
     * @throws  nUnexpectedResponseException
     *             An unexpected response has been received from the server
     * 
     * @throws  nTransactionNotStartedException
     *             The transaction has not been constructed with the server.
     * @throws  nChannelNotFoundException
     *             the requested channel does not exist   
     * @throws  nTransactionNoSuchTXIDException
     *             The transaction ID specified does not exist. 
     * @throws  nSecurityException
     *             a Security exception occurred.
     * @throws  nTransactionAlreadyCommittedException
     *             The transaction that is being committed had already been committed
     *             and cannot be aborted.
     * @throws  nTransactionAlreadyAbortedException
     *             The transaction that is being committed has been aborted.
     */
    
    public void Commit(final long timeout) throws nSessionNotConnectedException, nSessionPausedException,nRequestTimedOutException, nTransactionNotStartedException, nUnexpectedResponseException, nChannelNotFoundException,nTransactionNoSuchTXIDException, nSecurityException, nTransactionAlreadyCommittedException, nTransactionAlreadyAbortedException   {
        commit(timeout);
    }
    
    /** 
     * Commit the transaction, passing a period of time relative to now to the server. After this call the transaction can no longer be used to publish events.
     * 
     * The method can throw an exception as follows:
     * 
     * @param  timeout  the period of time from now; values greater than zero are sent as an absolute time
     * 
     * @throws  nSessionNotConnectedException
     *             the session named does not exist (or is not connected).
     * 
     * @throws nSessionPausedException
     *              the session to this realm has been paused and can not be used
     *              to send requests
     * 
     * @throws  nRequestTimedOutException
     *             a channel did not complete in a specified time
     * 
     * @throws  nUnexpectedResponseException
     *             An unexpected response has been received from the server
     * 
     * @throws  nTransactionNotStartedException
     *             The transaction has not been constructed with the server.
     *             
     * @throws  nChannelNotFoundException
     *             the requested channel does not exist
     *                 
     * @throws  nTransactionNoSuchTXIDException
     *             The transaction ID specified does not exist.
     *             
     *@throws  nSecurityException
     *            a Security exception occurred.
     *            
     * @throws  nTransactionAlreadyCommittedException
     *             The transaction that is being committed had already been committed
     *             and cannot be aborted.   
     * @throws  nTransactionAlreadyAbortedException
     *             The transaction that is being committed has been aborted.
     */
    
    public void commit(final long timeout) throws nSessionNotConnectedException, nSessionPausedException,nRequestTimedOutException, nTransactionNotStartedException, nUnexpectedResponseException, nChannelNotFoundException,nTransactionNoSuchTXIDException, nSecurityException, nTransactionAlreadyCommittedException, nTransactionAlreadyAbortedException {
        // Same precondition as commit(): something must be held or already on the server.
        if ( !onServer && this.bufferedEvents == null )
            throw new nTransactionNotStartedException();
        
        if ( this.aborted )
            throw new nTransactionAlreadyAbortedException(" tx id "+txid);
        if ( this.committed )
            throw new nTransactionAlreadyCommittedException(" tx id "+txid);  
        // With events still held, the timeout travels with the event batch instead of a separate
        // commit request.
        if ( this.bufferedEvents != null ) {
            commitBufferedEvents(timeout);
        } else {
            // A positive delay becomes an absolute time in ms since the epoch, and zero or
            // negative values are sent as they are. For example, a delay of 2000 at time 1,000,000
            // sends 1,002,000.
            long to = timeout;
            if ( to > 0 )
                to = new java.util.Date().getTime()+to;
            final RangeRequest er = new RangeRequest(this.uniqueId,txid,attributes.getTTL(),to);
            final Packet requestResponse = this.session.sendRequest(er);
            
            if (requestResponse instanceof RangeRequest) {
                final RangeRequest rr = (RangeRequest) requestResponse;
                // The reply's end id is the start EID, and its limit is the end EID.
                this.startEID = rr.getEndId();
                this.endEID = rr.getLimit();
                committed = true;
                aborted = false;
                return;
            } else if (requestResponse instanceof com.zalvavio.nirvana.base.SecurityException) {
                final com.zalvavio.nirvana.base.SecurityException error = (com.zalvavio.nirvana.base.SecurityException) requestResponse;
                throw new nSecurityException(error.getMessage());
            } else if (requestResponse instanceof TextCountMessage) {
                final TextCountMessage msg = (TextCountMessage) requestResponse;
                // Only channel-not-found and unknown-TXID error codes are rethrown as their own
                // types.
                final nBaseClientException ex = nExceptionFactory.createException(
                        msg.getCount(), msg.getText());
                if (ex instanceof nChannelNotFoundException)
                    throw (nChannelNotFoundException) ex;
                else if ( ex instanceof nTransactionNoSuchTXIDException )
                    throw (nTransactionNoSuchTXIDException)ex; 
            }
            throw new nUnexpectedResponseException("abort");
        }
    }
    
    /**
     * Returns true if the transaction has been aborted on the server
     * if the method throws an exception the value of the isAborted is undetermined
     * The exception thrown will be one of the following:
     * 
     *@throws  nSessionNotConnectedException
     *             the session named does not exist (or is not connected).
     *             
     * @throws nSessionPausedException
     *              the session to this realm has been paused and can not be used
     *              to send requests
     *              
      * @throws  nRequestTimedOutException
     *             a channel did not complete in a specified time
     * 
     * @throws nTransactionIncompleteException
     *              the transaction has not been constructed with the server
     */
    public boolean IsAborted()  throws nSessionNotConnectedException, nSessionPausedException,nRequestTimedOutException, nTransactionIncompleteException {
       return isAborted();
    }
    /**
     * Returns true if the transaction has been aborted on the server
     * if the method throws an exception the value of the isAborted is undetermined
     * The exception thrown will be one of the following:
     * 
     *@throws  nSessionNotConnectedException
     *             the session named does not exist (or is not connected).
     *             
     * @throws nSessionPausedException
     *              the session to this realm has been paused and can not be used
     *              to send requests
     *              
     * @throws  nRequestTimedOutException
     *             a channel did not complete in a specified time
     * 
     * @throws nTransactionIncompleteException
     *              the transaction has not been constructed with the server
     */
    public boolean isAborted()  throws nSessionNotConnectedException, nSessionPausedException,nRequestTimedOutException, nTransactionIncompleteException {
        // Once this object has committed or aborted, the local flags answer without a request.
        if (  committed || aborted ) 
            return aborted;
        // Nothing has reached the server, so it has no state to report.
        if(!onServer) {
            throw new nTransactionIncompleteException("The transaction has not been constructed with the server"); 
        }
     
        // The status query is keyed by channel id and transaction id. A closed state in the reply
        // means aborted.
        final ConsumerState cs = new ConsumerState(attributes.getChannel().channel.getAttributes().delegate,txid);
        final Packet requestResponse = this.session.sendRequest(cs);
        
        if (requestResponse instanceof ConsumerState) {
            final ConsumerState rsp = (ConsumerState)requestResponse;
            return rsp.isClosed();
        }         
        // Any reply other than a ConsumerState reads as not aborted.
        return false;
    }
    
    /**
     * Returns true if the transaction has been committed on the server
     * if the method throws an exception the value of the isCommitted is undetermined
     * The exception thrown will be one of the following:
     * 
     *@throws  nSessionNotConnectedException
     *             the session named does not exist (or is not connected).
     *            
     *@throws  nUnknownTransactionIdException
     *             The specified transaction Id is not known to this realm, it 
     *             may have expired, aborted or committed.
     *             
     * @throws nSessionPausedException
     *              the session to this realm has been paused and can not be used
     *              to send requests
     *              
     * @throws  nRequestTimedOutException
     *             a channel did not complete in a specified time
     * 
     */
    public boolean IsCommitted() throws nSessionNotConnectedException, nSessionPausedException,nUnknownTransactionIdException,nRequestTimedOutException, nTransactionIncompleteException {
        return isCommitted();
    } 
    
    /**
     * Returns true if the transaction has been committed on the server
     * if the method throws an exception the value of the isCommitted is undetermined
     * The exception thrown will be one of the following:
     * 
     *@throws  nSessionNotConnectedException
     *             the session named does not exist (or is not connected).
     *            
     *@throws  nUnknownTransactionIdException
     *             The specified transaction Id is not known to this realm, it 
     *             may have expired, aborted or committed.
     *             
     * @throws nSessionPausedException
     *              the session to this realm has been paused and can not be used
     *              to send requests
     *              
     * @throws  nRequestTimedOutException
     *             a channel did not complete in a specified time
     * 
     * @throws nTransactionIncompleteException
     *              the transaction has not been constructed with the server
     */
    public boolean isCommitted() throws nSessionNotConnectedException, nSessionPausedException,nUnknownTransactionIdException,nRequestTimedOutException, nTransactionIncompleteException {
        // Once this object has committed or aborted, the local flags answer without a request.
        if ( committed || aborted ) 
            return committed;
        
        if(!onServer) {
            throw new nTransactionIncompleteException("The transaction has not been constructed with the server"); 
        }
        
        final ConsumerState cs = new ConsumerState(attributes.getChannel().channel.getAttributes().delegate,txid);
        final Packet requestResponse = this.session.sendRequest(cs);
        if (requestResponse instanceof ConsumerState) {   
            final ConsumerState rsp = (ConsumerState)requestResponse;
            // A zero id in the reply means the server has no record of this transaction id.
            if ( rsp.getId() == 0 )
                throw new nUnknownTransactionIdException(); 
            // An active state in the reply means committed.
            return rsp.isActive();
        }
            
        // Any reply other than a ConsumerState reads as not committed.
        return false;
    }
    
    /**
     * Returns true if the transaction has been aborted on the server
     * if the method throws an exception the value of the isAborted is undetermined
     * The exception thrown will be one of the following:
     * 
     *@throws  nSessionNotConnectedException
     *             the session named does not exist (or is not connected).
     *             
     * @throws nSessionPausedException
     *              the session to this realm has been paused and can not be used
     *              to send requests
     *              
      * @throws  nRequestTimedOutException
     *             a channel did not complete in a specified time
     * 
     * @throws nTransactionIncompleteException
     *              the transaction has not been constructed with the server
     * @param force 
     *             If true then the server is contacted directly
     */
    public boolean IsAborted(final boolean force)  throws nSessionNotConnectedException, nSessionPausedException,nRequestTimedOutException, nTransactionIncompleteException {
       return isAborted(force);
    }
    
    /**
     * Returns true if the transaction has been aborted on the server
     * if the method throws an exception the value of the isAborted is undetermined
     * The exception thrown will be one of the following:
     * 
     *@throws  nSessionNotConnectedException
     *             the session named does not exist (or is not connected).
     *             
     * @throws nSessionPausedException
     *              the session to this realm has been paused and can not be used
     *              to send requests
     *              
     * @throws  nRequestTimedOutException
     *             a channel did not complete in a specified time
     * 
     * @throws nTransactionIncompleteException
     *              the transaction has not been constructed with the server
     * @param force 
     *             If true then the server is contacted directly
     */
    public boolean isAborted(final boolean force)  throws nSessionNotConnectedException, nSessionPausedException,nRequestTimedOutException, nTransactionIncompleteException {
        // With force set, the locally cached flags are skipped and the server is always asked.
        if ( force ) {
            if(!onServer) {
                throw new nTransactionIncompleteException("The transaction has not been constructed with the server"); 
            }
         
            final ConsumerState cs = new ConsumerState(attributes.getChannel().channel.getAttributes().delegate,txid);
            final Packet requestResponse = this.session.sendRequest(cs);
            
            if (requestResponse instanceof ConsumerState) {
                final ConsumerState rsp = (ConsumerState)requestResponse;
                return rsp.isClosed();
            }         
            return false;
        }
        // Without force, this behaves exactly like isAborted().
        return isAborted();
    }
    
    /**
     * Returns true if the transaction has been committed on the server
     * if the method throws an exception the value of the isCommitted is undetermined
     * The exception thrown will be one of the following:
     * 
     *@throws  nSessionNotConnectedException
     *             the session named does not exist (or is not connected).
     *            
     *@throws  nUnknownTransactionIdException
     *             The specified transaction Id is not known to this realm, it 
     *             may have expired, aborted or committed.
     *             
     * @throws nSessionPausedException
     *              the session to this realm has been paused and can not be used
     *              to send requests
     *              
     * @throws  nRequestTimedOutException
     *             a channel did not complete in a specified time
     * 
     * @throws nTransactionIncompleteException
     *              the transaction has not been constructed with the server
     * @param force 
     *             If true then the server is contacted directly
     */
    public boolean IsCommitted(final boolean force) throws nSessionNotConnectedException, nSessionPausedException,nUnknownTransactionIdException,nRequestTimedOutException, nTransactionIncompleteException {
        return isCommitted(force);
    } 
    
    /**
     * Returns true if the transaction has been committed on the server
     * if the method throws an exception the value of the isCommitted is undetermined
     * The exception thrown will be one of the following:
     * 
     *@throws  nSessionNotConnectedException
     *             the session named does not exist (or is not connected).
     *            
     *@throws  nUnknownTransactionIdException
     *             The specified transaction Id is not known to this realm, it 
     *             may have expired, aborted or committed.
     *             
     * @throws nSessionPausedException
     *              the session to this realm has been paused and can not be used
     *              to send requests
     *              
     * @throws  nRequestTimedOutException
     *             a channel did not complete in a specified time
     * 
     * @throws nTransactionIncompleteException
     *              the transaction has not been constructed with the server
     *
     * @param  force Wether to contact the server
     */
    public boolean isCommitted(final boolean force) throws nSessionNotConnectedException, nSessionPausedException,nUnknownTransactionIdException,nRequestTimedOutException, nTransactionIncompleteException {
        // With force set, the server is always asked. Unlike isCommitted(), a zero id in the reply
        // is not reported as an unknown id here.
        if (force) {
            if(!onServer) {
                throw new nTransactionIncompleteException("The transaction has not been constructed with the server"); 
            }
            final ConsumerState cs = new ConsumerState(attributes.getChannel().channel.getAttributes().delegate,txid);
            final Packet requestResponse = this.session.sendRequest(cs);
            
            if (requestResponse instanceof ConsumerState) {   
                final ConsumerState rsp = (ConsumerState)requestResponse;
                return rsp.isActive();
            }
                      
            return false;
        }
        // Without force, this behaves exactly like isCommitted().
        return isCommitted();
    }   
    
    /**
     * Returns true if the specified transaction ID has been aborted on the
     * server to which these attributes refer to.
     * 
     * <p>if the method throws an exception the value of the isAborted is undetermined
     * The exception thrown will be one of the following:</p>
     * 
     *@throws  nSessionNotConnectedException
     *             the session named does not exist (or is not connected).
     *             
     * @throws nSessionPausedException
     *              the session to this realm has been paused and can not be used
     *              to send requests
     *              
     * @throws  nRequestTimedOutException
     *             a channel did not complete in a specified time
     * 
     * @param channel
     *             A channel reference (from which an attributes object will be
     *             created)
     * @param  txid
     *             The transaction Id to check.
     * @return     Wether the specified transaction Id was aborted
     */
    public static boolean IsAborted(final nAbstractChannel channel, final long txid) throws nSessionNotConnectedException, nSessionPausedException,nRequestTimedOutException {
        // The attributes serve only to reach the channel id and its session. No transaction object
        // is involved.
        nTransactionAttributes att = null;
        try {
            att = new nTransactionAttributes(channel);
        } catch (final nTransactionException e) {}
        final ConsumerState cs = new ConsumerState(att.getChannel().channel.getAttributes().delegate,txid);
        // Sent on the channel's own session, since there is no transaction to route it through.
        final Packet requestResponse = att.getChannel().channel.session.sendRequest(cs);
        if (requestResponse instanceof ConsumerState) {   
            final ConsumerState rsp = (ConsumerState)requestResponse;
            return rsp.isClosed();
        }
        return false;      
    }
    
    /**
     * Returns true if the specified transaction ID has been committed on the
     * server to which these attributes refer to.
     * 
     * <p>if the method throws an exception the value of the isCommitted is undetermined
     * The exception thrown will be one of the following:</p>
     * 
     *@throws  nSessionNotConnectedException
     *             the session named does not exist (or is not connected).
     *             
     * @throws nSessionPausedException
     *              the session to this realm has been paused and can not be used
     *              to send requests
     *              
     * @throws  nRequestTimedOutException
     *             a channel did not complete in a specified time
     * 
     * @param channel
     *             A channel reference (from which an attributes object will be
     *             created)
     * @param  txid
     *             The transaction Id to check.
     * @return     Wether the specified transaction Id was committed
     */
    
    public static boolean IsCommitted(final nAbstractChannel channel, final long txid) throws nSessionNotConnectedException, nSessionPausedException,nRequestTimedOutException {
        // The attributes serve only to reach the channel id and its session. No transaction object
        // is involved.
        nTransactionAttributes att = null;
        try {
            att = new nTransactionAttributes(channel);
        } catch (final nTransactionException e) {}
        final ConsumerState cs = new ConsumerState(att.getChannel().channel.getAttributes().delegate,txid);
        final Packet requestResponse = att.getChannel().channel.session.sendRequest(cs);
        if (requestResponse instanceof ConsumerState) {   
            final ConsumerState rsp = (ConsumerState)requestResponse;
            // An active state in the reply means committed. Any other reply reads as not
            // committed.
            return rsp.isActive();
        }
        return false;      
    }
    
    /**
     * Publish an event the actual transport depends on the transaction attributes set up when this class was constructed. If this function
     * returns without rasing an exception the event will be published, or stored in memory, irrespective of this notification this event must
     * not be modified or disposed of.
     *                
     * @param  evt Instance of the nConsumeEvent class 
     * 
     * 
     * @throws  nSessionNotConnectedException
     *             the session named does not exist (or is not connected).
     * 
     *  @throws  nSessionPausedException
     *              the session to this realm has been paused and can not be used
     *              to send requests
     *                      
     * @throws nTransactionAlreadyCommittedException
     *              the transaction has already been committed and can not be reused
     *   
     * @throws nSecurityException
     *              the current channel attributes do not permit receiving events
     *              
     * @throws nTransactionAlreadyAbortedException
     *              the transaction has been aborted.      
     */
    public void Publish(final nConsumeEvent evt) throws nSessionNotConnectedException, nSessionPausedException , nTransactionAlreadyCommittedException, nSecurityException, nTransactionAlreadyAbortedException {
        publish(evt);
    }
    
    /**
     * Publish a DOM document the actual transport depends on the transaction attributes set up when this class was constructed. If this function
     * returns without raising an exception the DOM document will be published, irrespective of this notification this document cannot be modified or disposed of.
     * <p>
     * In Nirvana each separate consume event needs a unique identifier, this method is provided to use the key and publish a single consume event
     *  
     * @param key The key for the DOM document
     * @param evt Instance of the DOM Document class
     * 
     * @throws  nSessionNotConnectedException
     *             the session named does not exist (or is not connected).
     * 
     * @throws  nSessionPausedException
     *              the session to this realm has been paused and can not be used
     *              to send requests
     *              
     * @throws nTransactionAlreadyCommittedException
     *              the transaction has already been committed and can not be reused
     *              
      * @throws nTransactionAlreadyAbortedException
                the transaction has been aborted  
     */
    public void Publish(final String key, final Document evt) throws nSessionNotConnectedException, nSessionPausedException , nTransactionAlreadyCommittedException, nSecurityException, nTransactionAlreadyAbortedException {
        publish(key,evt);
    }
    
    /**
     * Publish a vector of elements the actual transport depends on the transaction attributes set up when this class was constructed. If this function
     * returns without rasing an exception the document will be published, or stored in memory, irrespective of this notification this data must
     * not be modified or disposed of. The first vector published is held until the next publish or the commit.
     *                
     * @param  events Instance of java.util.Vector
     * 
     * 
     * @throws  nSessionNotConnectedException
     *             the session named does not exist (or is not connected).
     * 
     *  @throws  nSessionPausedException
     *              the session to this realm has been paused and can not be used
     *              to send requests
     *              
     * @throws nTransactionAlreadyCommittedException
     *              the transaction has already been committed and can not be reused
     *              
     * @throws nTransactionNoEventsException
     *              The vector contained no events to publish
     * @throws nSecurityException
     *              the current channel attributes do not permit receiving events
     *              
     * @throws nTransactionAlreadyAbortedException
     *         the transaction has been aborted
     */
    public void Publish(final java.util.Vector events) throws nSessionNotConnectedException, nSessionPausedException , nTransactionAlreadyCommittedException, nTransactionNoEventsException, nSecurityException, nTransactionAlreadyAbortedException {
        publish(events);
    }
    
    /**
     * Publish an event the actual transport depends on the transaction attributes set up when this class was constructed. If this function
     * returns without rasing an exception the event will be published, or stored in memory, irrespective of this notification this event must
     * not be modified or disposed of.
     *                
     * @param  evt Instance of the nConsumeEvent class 
     * 
     * 
     * @throws  nSessionNotConnectedException
     *             the session named does not exist (or is not connected).
     * 
     * @throws  nSessionPausedException
     *              the session to this realm has been paused and can not be used
     *              to send requests          
     * 
     * @throws nTransactionAlreadyCommittedException
     *              the transaction has already been committed and can not be reused
     * @throws nSecurityException
     *              the current channel attributes do not permit receiving events
     *  
     * @throws nTransactionAlreadyAbortedException
     *              the transaction has been aborted         
     */
    public void push(final nConsumeEvent evt) throws nSessionNotConnectedException, nSessionPausedException , nTransactionAlreadyCommittedException, nTransactionNoEventsException, nSecurityException, nTransactionAlreadyAbortedException {
        // Follows the same buffering as publish: the first call is held until the next publish or
        // commit.
        publish(evt);
    }
    
    /**
     * Publish an event the actual transport depends on the transaction attributes set up when this class was constructed. If this function
     * returns without rasing an exception the event will be published, or stored in memory, irrespective of this notification this event must
     * not be modified or disposed of.
     *                
     * @param  evt Instance of the nConsumeEvent class 
     * 
     * 
     * @throws  nSessionNotConnectedException
     *             the session named does not exist (or is not connected).
     * 
     * @throws  nSessionPausedException
     *              the session to this realm has been paused and can not be used
     *              to send requests          
     * 
     * @throws nTransactionAlreadyCommittedException
     *              the transaction has already been committed and can not be reused
     *              
     *              
     * @throws nSecurityException
     *              the current channel attributes do not permit receiving events
     *  
     * @throws nTransactionAlreadyAbortedException
     *              the transaction has been aborted          
     */
    public void publish(final nConsumeEvent evt) throws nSessionNotConnectedException, nSessionPausedException , nTransactionAlreadyCommittedException, nSecurityException, nTransactionAlreadyAbortedException {
        // A single event is wrapped in a one-element vector so it goes through the same buffering
        // as a vector publish.
        final java.util.Vector v = new RangeVector();
        // DOM events are encoded before they are held. The encoder is created once per session and
        // then shared.
        if ( evt.isDom() ) {
            if ( session.xmlEncoder == null )
                session.xmlEncoder = new xmlHelper();
            evt.encodeDomEvent(session.xmlEncoder);
            v.addElement( evt );
        } else {
            v.addElement( evt );
        }
        // The vector always holds one element, so the no-events case cannot arise here.
        try {
            publish(v);
        } catch ( final nTransactionNoEventsException tc ) {}
    }
    /**
     * Publish a DOM document the actual transport depends on the transaction attributes set up when this class was constructed. If this function
     * returns without rasing an exception the DOM document will be published, irrespective of this notification this document cannot be modified or disposed of.
     * <p>
     * In Nirvana each separate consume event needs a unique identifier, this method is provided to use the key and publish a single consume event
     *  
     * @param key the key for the DOM document
     * @param evt Instance of the DOM Document class
     * 
     * @throws  nSessionNotConnectedException
     *             the session named does not exist (or is not connected).
     * 
     * @throws  nSessionPausedException
     *              the session to this realm has been paused and can not be used
     *              to send requests
     *              
     * @throws nTransactionAlreadyCommittedException
     *              the transaction has already been committed and can not be reused
      * @throws nTransactionAlreadyAbortedException
     *              the transaction has been aborted  
     */
    
    public void publish(final String key, final Document evt) throws nSessionNotConnectedException, nSessionPausedException , nTransactionAlreadyCommittedException, nSecurityException, nTransactionAlreadyAbortedException {
        // The key and document become one consume event. They go through the single-event path so
        // the document gets encoded.
        final nConsumeEvent ce = new nConsumeEvent(key,evt);
        publish(ce);
    }
    
    /**
     * Publish a vector of elements the actual transport depends on the transaction attributes set up when this class was constructed. If this function
     * returns without rasing an exception the document will be published, or stored in memory, irrespective of this notification this event must
     * not be modified or disposed of. The first vector published is held until the next publish or the commit.
     *                
     * @param  events Instance of java.util.Vector
     * 
     * 
     * @throws  nSessionNotConnectedException
     *             the session named does not exist (or is not connected).
     * 
     * @throws  nSessionPausedException
     *              the session to this realm has been paused and can not be used
     *              to send requests
     *              
     * @throws nTransactionAlreadyCommittedException
     *              the transaction has already been committed and can not be reused
     *              
     * @throws nTransactionNoEventsException
     *              The vector contained no events to publish
     * @throws  nSecurityException
     *              the current channel attributes do not permit receiving events
     *  
     * @throws nTransactionAlreadyAbortedException
     *             the transaction has been aborted
     */
    public void publish(final java.util.Vector events) throws nSessionNotConnectedException, nTransactionAlreadyCommittedException,nTransactionNoEventsException, nSecurityException, nSessionPausedException, nTransactionAlreadyAbortedException {
        // A finished transaction accepts no more events.
        if ( committed )
            throw new nTransactionAlreadyCommittedException(" tx id "+txid);
        if ( aborted )
            throw new nTransactionAlreadyAbortedException(" tx id "+txid);
        
        // An empty vector is refused before any state changes, so it does not count as the first
        // publish.
        if ( events.size() == 0 )
            throw new nTransactionNoEventsException();  
        
        // The first vector is held by reference, so the caller must not change it until it has
        // been sent.
        if ( firstPublish ) {
            firstPublish = false;
            this.bufferedEvents = events;
        }else {
            // The held vector is sent before the new events, so the server receives events in
            // publish order. In the nested call firstPublish is false and bufferedEvents is null,
            // so it sends directly.
            if ( bufferedEvents != null ) {
                final java.util.Vector v = bufferedEvents;
                bufferedEvents = null;
                publish(v);
            }  
            // From here the transaction exists on the server, so abort and commit must go there.
            onServer = true;
            final RangeVector messages = new RangeVector();
            
            // The signer is null unless one was given to the attributes. Each message is built
            // with it and the channel id.
            final nMessageSigner nms = this.attributes.getSigner();
            for ( int i = 0 ; i < events.size() ;i++ ) {
                // Every element must be an nConsumeEvent, or the cast fails.
                final nConsumeEvent ne = (nConsumeEvent)events.elementAt(i);
                if ( ne.isDom() ) {
                    if ( session.xmlEncoder == null )
                        session.xmlEncoder = new xmlHelper();
                    ne.encodeDomEvent(session.xmlEncoder);
                }
                messages.add( session.buildMessage(ne,nms,this.uniqueId) );          
            }
            // The events are sent under this transaction id, with the TTL from the attributes.
            final EntryListRecord er = new EntryListRecord(this.uniqueId,this.txid,messages,attributes.getTTL());
            try {
                session.sendRequest(er);
            } catch ( final nRequestTimedOutException ex ) {
            }
        }
    }
    
    /**
     * Sends the held events and the commit in one batch. It is used when only one publish happened
     * before the commit, and it applies the same timeout rules as commit(long).
     */
    private void commitBufferedEvents(final long timeout) throws nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nChannelNotFoundException, nTransactionNoSuchTXIDException, nSessionPausedException, nSecurityException {
        final RangeVector messages = new RangeVector();
        
        final nMessageSigner nms = this.attributes.getSigner();
        for ( int i = 0 ; i < bufferedEvents.size() ;i++ ) {
            final nConsumeEvent ne = (nConsumeEvent)bufferedEvents.elementAt(i);
            // Events from a vector publish are not encoded on the way in, so DOM events are
            // encoded here before the messages are built.
            if ( ne.isDom() ) {
                if ( session.xmlEncoder == null )
                    session.xmlEncoder = new xmlHelper();
                ne.encodeDomEvent(session.xmlEncoder);
            }
            messages.add( session.buildMessage(ne,nms,this.uniqueId) );          
        }
        // Marked as on the server before the request, so a later abort goes to the server even if
        // this request fails.
        onServer = true;
        // A positive delay becomes an absolute time in ms since the epoch, and zero or negative
        // values are sent unchanged.
        long to = timeout;
        if ( to > 0 )
            to = new java.util.Date().getTime()+to;
        
        final NestedEventBatch b = new NestedEventBatch(this.uniqueId,messages,this.txid,attributes.getTTL(),to);
        final Packet requestResponse = this.session.sendRequest(b);
        // The batch is answered with a RangeRequest, just as a plain commit is.
        if (requestResponse instanceof RangeRequest) {
            final RangeRequest rr = (RangeRequest) requestResponse;
            // The reply's end id is the start EID, and its limit is the end EID.
            this.startEID = rr.getEndId();
            this.endEID = rr.getLimit();
            committed = true;
            return;
        } else if (requestResponse instanceof com.zalvavio.nirvana.base.SecurityException) {
            final com.zalvavio.nirvana.base.SecurityException error = (com.zalvavio.nirvana.base.SecurityException) requestResponse;
            throw new nSecurityException(error.getMessage());
        } else if (requestResponse instanceof TextCountMessage) {
            final TextCountMessage msg = (TextCountMessage) requestResponse;
            // Only channel-not-found and unknown-TXID error codes are rethrown as their own types.
            final nBaseClientException ex = nExceptionFactory.createException(
                    msg.getCount(), msg.getText());
            if (ex instanceof nChannelNotFoundException)
                throw (nChannelNotFoundException) ex;
            else if ( ex instanceof nTransactionNoSuchTXIDException )
                throw (nTransactionNoSuchTXIDException)ex; 
        } 
        // Any other reply is reported using its own text.
        throw new nUnexpectedResponseException("Problem : "+requestResponse.toString());       
    }
}
