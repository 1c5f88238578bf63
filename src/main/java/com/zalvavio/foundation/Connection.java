/*
 * Contract for a streamable connection. It offers raw input and output streams, identity (name,
 * host, session id), and sending and receiving Message objects with optional blocking and wake-up.
 * It also declares the queue callbacks onDrain, onFull and deliverBatch with the same shapes as
 * QueueCallback, and counters for events, bytes, message types and read and write timing.
 * Threshold notification options, a close listener, an input size cap and a timeout are configured
 * through it.
 */
package com.zalvavio.foundation;

import com.zalvavio.foundation.base.FoundationException;
import com.zalvavio.foundation.base.Streamable;

import java.io.InputStream;
import java.io.OutputStream;

public interface Connection extends Streamable
{
    InputStream getInputStream() throws FoundationException;
    OutputStream getOutputStream() throws FoundationException;

    CompositeName getName() ;
    String getHostName() ;
    String getSessionId();

    void disconnect();
    boolean isConnected();

    boolean send(Message message) throws Exception;
    boolean send(Message message,boolean block, boolean wakeUp) throws Exception;
    boolean send(Message message,boolean block) throws Exception;
    Message receive() throws Exception;
    void setListener(Listener listener);

    Object findPendingCallback(Object callback);

    void onDrain();
    void onFull(); 
    long getQueueSize();
    void deliverBatch(Object element,long count);

    boolean isBlocked();
    String getStatus();
    long getEventsSent();
    long getEventsReceived();
    long getTimeSinceLastWrite();
    long getTimeSinceLastRead();
    int getLastWrittenType();
    int getLastReadType();
    long getBytesWritten();
    long getBytesRead();
    
    void setOptions(QueueThresholdListener callback);
    void setOptions(QueueThresholdListener callback,boolean hwmNotify,boolean lwmNotify,boolean accessWaitNotify,boolean pushWaitNotify,boolean queueBlockNotify);
    void setCloseListener(Worker listener);
    void setMaxInputSize(int maxSize);
    
    long getLastBytesWritten();
    long getLastBytesRead();
    void setTimeout(long ms);
    long getRemainingTime();

}
