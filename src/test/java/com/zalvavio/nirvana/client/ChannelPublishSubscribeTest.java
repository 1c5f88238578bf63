/*
 * Exercises channel administration and publish/subscribe across two sessions on one realm. Session
 * one creates, publishes and deletes, while session two finds channels and subscribes, so each
 * assertion also shows that state made through one session is seen by the other. The Received
 * listener records every event and the name of the thread that delivered it. That lets the test
 * tell delivery on the read thread from delivery on a pool after enableThreading.
 */
package com.zalvavio.nirvana.client;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class ChannelPublishSubscribeTest extends TwoSessionsOnStub
{
    @Test
    void channelsAreCreatedFoundListedAndDeleted() throws Exception
    {
        nChannelAttributes ca = new nChannelAttributes("/admin/prices", 50, 60000, nChannelAttributes.RELIABLE_TYPE);
        assertEquals("/admin/prices", one.createChannel(ca).getName());
        one.createChannel(new nChannelAttributes("/admin/orders", 0, 0, nChannelAttributes.SIMPLE_TYPE));
        // The same attributes sent from the second session must fail, which shows channel names
        // are unique across sessions and not per session.
        assertThrows(nChannelAlreadyExistsException.class, () -> two.createChannel(ca));

        nChannelAttributes found = two.findChannel(named("/admin/prices")).getChannelAttributes();
        assertEquals(50, found.getMaxEvents());
        assertEquals(60000, found.getTTL());
        assertEquals(nChannelAttributes.RELIABLE_TYPE, found.getType());
        // Compared with equals rather than identity, because each session gets its own attributes
        // object and the two must still match.
        assertTrue(found.equals(one.findChannel(named("/admin/prices")).getChannelAttributes()));

        nChannelAttributes[] all = two.getChannels();
        // getChannels returns the channels in creation order: prices first, then orders, whose
        // type stays SIMPLE_TYPE.
        assertEquals(2, all.length);
        assertEquals("/admin/prices", all[0].getName());
        assertEquals(50, all[0].getMaxEvents());
        assertEquals("/admin/orders", all[1].getName());
        assertEquals(nChannelAttributes.SIMPLE_TYPE, all[1].getType());

        one.deleteChannel(ca);
        assertEquals(1, two.getChannels().length);
        nChannelAttributes gone = named("/admin/prices");
        assertThrows(nChannelNotFoundException.class, () -> one.findChannel(gone));
        // Deleting a channel that is already gone raises the same not-found error as looking it
        // up.
        assertThrows(nChannelNotFoundException.class, () -> two.deleteChannel(gone));
    }

    /** Records what a listener receives and on which thread */
    static class Received implements nEventListener
    {
        /**
         * Unbounded and thread-safe, so go never blocks the delivering thread, while next() drains
         * the queue from the test thread.
         */
        final BlockingQueue<nConsumeEvent> events = new LinkedBlockingQueue<>();
        /**
         * volatile because go writes it on a delivery thread and the test thread reads it
         * afterwards.
         */
        volatile String thread;

        public void go(nConsumeEvent evt)
        {
            thread = Thread.currentThread().getName();
            events.add(evt);
        }

        nConsumeEvent next() throws InterruptedException
        {
            // The five-second limit turns a missing delivery into a failure with a message instead
            // of a hung test.
            nConsumeEvent e = events.poll(5, TimeUnit.SECONDS);
            assertNotNull(e, "no event within 5 s");
            return e;
        }
    }

    @Test
    void subscribersReceivePublishedEventsUntilRemovedOrDeleted() throws Exception
    {
        nChannelAttributes ca = new nChannelAttributes("pubsub", 100, 0, nChannelAttributes.RELIABLE_TYPE);
        nChannel pub = one.createChannel(ca);
        nEventProperties props = new nEventProperties();
        props.put("symbol", "ABC");
        props.put("price", 12.5);
        props.put("size", 300);
        // Both events are stored before any subscriber exists, so they can reach one only through
        // a start EID; the first gets EID 0, the second EID 1.
        pub.publish(new nConsumeEvent("first", "one".getBytes()));
        pub.publish(new nConsumeEvent(props, "two".getBytes()));

        // from the start, on the read thread
        Received fromStart = new Received();
        pub.addSubscriber(fromStart, 0);
        nConsumeEvent e = fromStart.next();
        assertEquals(0, e.getEventID());
        assertEquals("first", e.getEventTag());
        assertArrayEquals("one".getBytes(), e.getEventData());
        e = fromStart.next();
        assertEquals(1, e.getEventID());
        assertArrayEquals("two".getBytes(), e.getEventData());
        assertEquals("ABC", e.getProperties().getString("symbol"));
        assertEquals(12.5, e.getProperties().getDouble("price"));
        assertEquals(300, e.getProperties().getInt("size"));
        // Session one never called enableThreading, so its events arrive on the thread whose name
        // starts with NirvanaReadThread.
        assertTrue(fromStart.thread.startsWith("NirvanaReadThread"), fromStart.thread);

        // from an EID, on the delivery pool
        two.enableThreading();
        Received fromOne = new Received();
        nChannel sub = two.findChannel(named("pubsub"));
        // Starting at EID 1 skips event 0, so the first event this subscriber sees is the one that
        // carries properties.
        sub.addSubscriber(fromOne, 1);
        assertEquals(1, fromOne.next().getEventID());
        assertTrue(fromOne.thread.startsWith("Client-Push:"), fromOne.thread);

        // Each live subscriber gets EID 2: fromStart on the read thread and fromOne on the pool.
        pub.publish(new nConsumeEvent("third", "three".getBytes()));
        assertEquals("third", fromStart.next().getEventTag());
        e = fromOne.next();
        assertEquals(2, e.getEventID());
        assertArrayEquals("three".getBytes(), e.getEventData());

        pub.removeSubscriber(fromStart);
        pub.publish(new nConsumeEvent("fourth", "four".getBytes()));
        assertEquals(3, fromOne.next().getEventID());
        // After removeSubscriber, the removed listener gets nothing within 300 ms, while the
        // remaining subscriber still receives EID 3.
        assertNull(fromStart.events.poll(300, TimeUnit.MILLISECONDS));

        one.deleteChannel(ca);
        e = fromOne.next();
        // Deleting the channel delivers a synthetic event to the remaining subscriber: EID -2, tag
        // CHANNEL DELETED, and a fixed text as its data.
        assertEquals(-2, e.getEventID());
        assertEquals("CHANNEL DELETED", e.getEventTag());
        assertTrue(Arrays.equals("The channel has been deleted".getBytes(), e.getEventData()));
    }
}
