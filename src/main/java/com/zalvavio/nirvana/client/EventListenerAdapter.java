/*
 * Wraps a user event listener for an asynchronous queue reader, forwarding each delivery and then
 * setting the reader's consumedEvents flag, including after signature errors.
 */
package com.zalvavio.nirvana.client;

class EventListenerAdapter implements nSignedEventListener
{
    private nEventListener listener;
    private final nQueueAsyncReader queueReader;

    public EventListenerAdapter(nQueueAsyncReader queueReader,nEventListener listenerToWrap)
    {
        this.queueReader = queueReader;
        this.listener = listenerToWrap;
    }
    
    /**
     * The flag is set only after listener.go returns, so an exception from the listener leaves it
     * unset.
     */
    public void go(nConsumeEvent event)
    {
        listener.go(event);
        queueReader.consumedEvents = true;
    }


    /**
     * A plain listener gets the event without the validation result.
     */
    public void go(nConsumeEvent event, Object validationResult) {
        if (listener instanceof nSignedEventListener) {
                ((nSignedEventListener) listener).go(event, validationResult);
        }else
        {
            listener.go(event);
        }
        queueReader.consumedEvents = true;
    }

    public void error(nConsumeEvent event, byte[] signature, Exception cause) {
        // An event that failed its signature check never reaches a plain listener.
        if (listener instanceof nSignedEventListener) {
                ((nSignedEventListener) listener).error(event,signature,cause);
        }
        queueReader.consumedEvents = true;
    }
}
