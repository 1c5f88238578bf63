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
    
    public void go(nConsumeEvent event)
    {
        listener.go(event);
        queueReader.consumedEvents = true;
    }


    public void go(nConsumeEvent commE, Object arg1) {
        if (listener instanceof nSignedEventListener) {
                ((nSignedEventListener) listener).go(commE, arg1);
        }else
        {
            listener.go(commE);
        }
        queueReader.consumedEvents = true;
    }

    public void error(nConsumeEvent arg0, byte[] arg1, Exception arg2) {
        // An event that failed its signature check never reaches a plain listener.
        if (listener instanceof nSignedEventListener) {
                ((nSignedEventListener) listener).error(arg0,arg1,arg2);
        }
        queueReader.consumedEvents = true;
    }
}
