/*
 * Runs one publish and subscribe round trip against a realm, then tears it down in reverse order.
 * A CountDownLatch shared by main and the listener lambda lets main wait until all published
 * events arrive or ten seconds pass.
 */
package com.zalvavio.examples;

import com.zalvavio.nirvana.client.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Connects to a realm, creates a channel, subscribes a listener, publishes a few events, prints
 * what the listener receives, then deletes the channel and closes.
 * Usage: PublishSubscribe [realmUrl], nsp://127.0.0.1:9000 by default.
 */
public class PublishSubscribe
{
    public static void main(String[] args) throws Exception
    {
        // Only the first argument is read; any others are ignored.
        String url = args.length > 0 ? args[0] : "nsp://127.0.0.1:9000";
        nSession session = nSessionFactory.create(new nSessionAttributes(url));
        session.init();
        System.out.println("Connected to realm " + session.getServerRealmName() + " at " + url);

        // The attributes object is kept so that deleteChannel at the end can name the same
        // channel.
        nChannelAttributes attrs = new nChannelAttributes("example/prices", 100, 0, nChannelAttributes.RELIABLE_TYPE);
        nChannel channel = session.createChannel(attrs);
        System.out.println("Created channel " + channel.getName());

        int count = 3;
        // The latch starts at the number of events published and counts down once for each event
        // the listener receives.
        CountDownLatch received = new CountDownLatch(count);
        nEventListener listener = evt ->
        {
            System.out.println("Received EID " + evt.getEventID()
                    + (evt.getEventTag() != null ? " tag " + evt.getEventTag() : "")
                    + (evt.getProperties() != null ? " properties " + evt.getProperties().toString().trim() : "")
                    + ": " + new String(evt.getEventData()));
            received.countDown();
        };
        channel.addSubscriber(listener, 0);

        for (int i = 1; i <= count; i++)
        {
            nEventProperties props = new nEventProperties();
            props.put("price", 100.0 + i);
            // Odd i publishes with the tag "tick" and even i with properties. With count 3, events
            // 1 and 3 carry the tag and event 2 carries price 102.0.
            channel.publish(i % 2 == 1 ? new nConsumeEvent("tick", ("price update " + i).getBytes())
                                       : new nConsumeEvent(props, ("price update " + i).getBytes()));
        }
        // A timeout is only reported, and the cleanup below runs either way.
        if (!received.await(10, TimeUnit.SECONDS))
        {
            System.out.println("Timed out waiting for events");
        }

        // The subscriber is removed before the channel is deleted and the session is closed last.
        channel.removeSubscriber(listener);
        session.deleteChannel(attrs);
        System.out.println("Deleted channel " + attrs.getName());
        nSessionFactory.close(session);
        System.out.println("Closed");
    }
}
