/*
 * Receiver for ProcessQueue deliveries and its onFull and onDrain watermark signals.
 */
package com.zalvavio.foundation;

public interface QueueCallback
{

    void deliverBatch(Object element, long count);

    void onDrain();

    void onFull();

}
