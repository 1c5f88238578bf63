/*
 * Each test creates its channels through session one with channel() and reaches the same channels
 * through session two with find(). The outcome therefore also shows that server state is shared
 * between the sessions. Published events carry symbol and price properties so that selectors have
 * something to match. EIDs count from 0 in publish order on each channel, and the assertions
 * depend on that numbering. The listener classes push whatever they receive into blocking queues,
 * which the test thread polls with a five-second limit.
 */
package com.zalvavio.nirvana.client;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The channel surface beyond publish and subscribe, against the stub realm server: selectors, XML
 * and signed events, the iterator, last EID and purge, acks, named objects, joins and connection
 * listeners.
 */
class ChannelSurfaceTest extends TwoSessionsOnStub
{
    nChannel channel(String name) throws Exception
    {
        // The two zeros are passed as the max events and TTL of a reliable channel.
        return one.createChannel(new nChannelAttributes(name, 0, 0, nChannelAttributes.RELIABLE_TYPE));
    }

    nChannel find(nSession session, String name) throws Exception
    {
        nChannelAttributes ca = new nChannelAttributes();
        // Setting only the name is enough for findChannel, as the tests that use find show.
        ca.setName(name);
        return session.findChannel(ca);
    }

    static nConsumeEvent event(String symbol, int price)
    {
        nEventProperties p = new nEventProperties();
        p.put("symbol", symbol);
        p.put("price", price);
        // The data is the symbol followed by the price; for example, ABC and 2 give the bytes of
        // "ABC2", which later checks compare as text.
        return new nConsumeEvent(p, (symbol + price).getBytes());
    }

    static long[] eids(List<nConsumeEvent> events)
    {
        // Keeps the order in which events arrived, so assertArrayEquals also checks delivery
        // order.
        return events.stream().mapToLong(nConsumeEvent::getEventID).toArray();
    }

    /** Records what a listener receives; with an action run on each event first */
    static class Received implements nEventListener
    {
        final BlockingQueue<nConsumeEvent> events = new LinkedBlockingQueue<>();

        public void go(nConsumeEvent evt)
        {
            events.add(evt);
        }

        nConsumeEvent next() throws InterruptedException
        {
            nConsumeEvent e = events.poll(5, TimeUnit.SECONDS);
            assertNotNull(e, "no event within 5 s");
            return e;
        }

        /**
         * Collects exactly n events and fails through next() if any one of them takes longer than
         * five seconds.
         */
        List<nConsumeEvent> next(int n) throws InterruptedException
        {
            List<nConsumeEvent> all = new ArrayList<>();
            for (int i = 0; i < n; i++)
            {
                all.add(next());
            }
            return all;
        }
    }

    @Test
    void selectorsFilterSubscriptionsResubscriptionsAndIterators() throws Exception
    {
        nChannel ch = channel("prices");
        ch.publish(event("ABC", 10));
        ch.publish(event("XYZ", 20));
        ch.publish(event("ABC", 30));
        ch.publish(new nConsumeEvent("no properties", new byte[0]));

        Received abc = new Received();
        // The selector is traced against the backlog. EID 0 (ABC 10) matches, because 10 is
        // neither above 20 nor below 5. EID 1 is XYZ. EID 2 (ABC 30) is above 20. EID 3 has no
        // properties. So only EID 0 is replayed.
        ch.addSubscriber(abc, "symbol = 'ABC' AND NOT (price > 20 OR price < 5)", 0);
        assertEquals(0, abc.next().getEventID());
        Received live = new Received();
        // With no start EID, this subscriber sees only events published after it subscribes, so
        // EIDs 0 to 3 never reach it.
        find(two, "prices").addSubscriber(live, "price >= 15");
        ch.publish(event("ABC", 15));
        // EID 4 (ABC 15) passes both selectors: it is ABC and between 5 and 20, and it is at least
        // 15.
        assertEquals(4, abc.next().getEventID());
        assertEquals(4, live.next().getEventID());

        // reSubscribe replaces the selector on this channel's subscriber and replays from EID 0.
        // Only EID 1 (XYZ 20) is at least 20 and not 30: EID 2 is 30, EIDs 0 and 4 are below 20,
        // and EID 3 has no price.
        ch.reSubscribe("price >= 20 and price <> 30", 0);
        assertEquals(1, abc.next().getEventID());
        ch.publish(event("DEF", 25));
        // EID 5 (DEF 25) matches the new selector and also live's price >= 15.
        assertEquals(5, abc.next().getEventID());
        assertEquals(5, live.next().getEventID());

        // symbol <> 'ABC' matches XYZ (EID 1) and DEF (EID 5). The property-less EID 3 is not
        // returned, and null marks the end of the stored events.
        nChannelIterator it = ch.createIterator("symbol <> 'ABC'");
        assertEquals(1, it.getNext().getEventID());
        assertEquals(5, it.getNext().getEventID());
        assertNull(it.getNext());
        // With start EID 2, the first event is EID 2 itself, because its price of 30 passes price
        // <= 30.
        assertEquals(2, ch.createIterator("price <= 30", 2).getNext().getEventID());
    }

    @Test
    void xmlDocumentsArriveAsDocuments() throws Exception
    {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<order id=\"7\">hello</order>")));
        nChannel ch = channel("xml");
        Received r = new Received();
        find(two, "xml").addSubscriber(r);
        ch.publish("orders", doc);
        // This subscriber has no validator, so the signed event is checked only for carrying a
        // signature.
        ch.publish("signed", doc, new nPassphraseSigner("pw"));

        for (String tag : new String[] {"orders", "signed"})
        {
            nConsumeEvent e = r.next();
            assertTrue(e.isDom());
            assertEquals(tag, e.getEventTag());
            assertEquals("order", e.getDocument().getDocumentElement().getTagName());
            assertEquals("7", e.getDocument().getDocumentElement().getAttribute("id"));
            assertEquals("hello", e.getDocument().getDocumentElement().getTextContent());
            // Only the event published with a signer carries a signature; both arrive as DOM
            // documents with the same content.
            assertEquals(tag.equals("signed"), e.getSignature() != null);
        }
    }

    /** Records what a signed listener is given */
    static class Signed implements nSignedEventListener
    {
        /**
         * Holds Object because an entry may be a validation result, an Exception, or the text
         * recorded for an event that was not validated.
         */
        final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

        public void go(nConsumeEvent evt)
        {
            // Recorded as text, so the test can tell it apart from a validation result; the
            // channel-deleted event below takes this path.
            results.add("unchecked " + evt.getEventID());
        }

        public void go(nConsumeEvent evt, Object validationResult)
        {
            results.add(validationResult);
        }

        public void error(nConsumeEvent evt, byte[] signature, Exception cause)
        {
            results.add(cause);
        }

        Object next() throws InterruptedException
        {
            Object o = results.poll(5, TimeUnit.SECONDS);
            assertNotNull(o, "nothing within 5 s");
            return o;
        }
    }

    @Test
    void signedEventsAreValidatedOnDelivery(@TempDir File dir) throws Exception
    {
        nChannel ch = channel("signed");
        Signed byPassphrase = new Signed();
        find(two, "signed").addSubscriber(byPassphrase, new nPassphraseValidator("open sesame"));
        ch.publish(event("ABC", 1), new nPassphraseSigner("open sesame"));
        ch.publish(event("ABC", 2), new nPassphraseSigner("close sesame"));
        ch.publish(event("ABC", 3));

        // The matching passphrase validates, and the result given to go is a byte array.
        assertInstanceOf(byte[].class, byPassphrase.next());
        // A wrong passphrase and a missing signature each reach error, with these messages, in
        // publish order.
        assertEquals("Signatures do not match", assertInstanceOf(Exception.class, byPassphrase.next()).getMessage());
        assertEquals("No signature found", assertInstanceOf(Exception.class, byPassphrase.next()).getMessage());
        one.deleteChannel(named("signed"));
        // The channel-deleted event (EID -2) reaches the plain go without validation.
        assertEquals("unchecked -2", byPassphrase.next());

        File ks = new File(dir, "keys.jks");
        // The keystore is written by the helper of nConsumeEventWireTest under the alias signer
        // and loaded here with the store password storepass.
        nConsumeEventWireTest.makeKey(ks, "signer");
        KeyStore store = KeyStore.getInstance("JKS");
        try (java.io.FileInputStream in = new java.io.FileInputStream(ks))
        {
            store.load(in, "storepass".toCharArray());
        }
        X509Certificate mine = (X509Certificate) store.getCertificate("signer");

        nChannel certified = channel("certified");
        Signed byCertificate = new Signed();
        // null is passed as the selector; the validator trusts only the certificate just loaded.
        find(two, "certified").addSubscriber(byCertificate, null, new nCertificateValidator(new X509Certificate[] {mine}));
        certified.publish(event("ABC", 1), new nCertificateSigner(ks.getPath(), "storepass", "signer", "storepass"));
        // For a certificate signature, the validation result is the signer's certificate itself.
        assertEquals(mine, byCertificate.next());
    }

    @Test
    void iteratorWalksTheStoredEventsAndWaitsForTheNext() throws Exception
    {
        nChannel ch = channel("walk");
        for (int i = 0; i < 3; i++)
        {
            ch.publish(event("ABC", i));
        }
        nChannelIterator it = ch.createIterator();
        assertEquals(0, it.getNext().getEventID());
        assertEquals(1, it.getNext().getEventID());
        assertEquals("ABC2", new String(it.getNext().getEventData()));
        assertNull(it.getNext());
        // A wait of 0 returns null at the end instead of blocking, yet still returns a stored
        // event when one exists, as the fresh iterator on the next line shows.
        assertNull(it.getNext(0));
        assertEquals(0, ch.createIterator().getNext(0).getEventID());
        // getFirst and getLast jump to the ends, then getPrev walks back from EID 2 and gives null
        // before EID 0.
        assertEquals(0, it.getFirst().getEventID());
        assertEquals(2, it.getLast().getEventID());
        assertEquals(1, it.getPrev().getEventID());
        assertEquals(0, it.getPrev().getEventID());
        assertNull(it.getPrev());
        // A start EID of 1 makes the first getNext return EID 1.
        assertEquals(1, ch.createIterator(1).getNext().getEventID());

        nChannel other = find(two, "walk");
        // Session two publishes EID 3 after 300 ms, so the iterator created below must wait for
        // it.
        Thread later = new Thread(() -> {
            try
            {
                Thread.sleep(300);
                other.publish(event("DEF", 3));
            }
            catch (Exception e)
            {
                fail(e);
            }
        });
        later.start();
        // Starts at EID 3, which does not exist yet when the iterator is created.
        nChannelIterator waiting = ch.createIterator(3);
        assertEquals("DEF3", new String(waiting.getNext(5000).getEventData()));
        later.join();
        // No event follows EID 3, so a timed wait ends in nRequestTimedOutException, not null.
        assertThrows(nRequestTimedOutException.class, () -> waiting.getNext(300));
    }

    /** Hears purges, besides events */
    static class Watcher extends Received implements nChannelWatcher
    {
        final BlockingQueue<String> purges = new LinkedBlockingQueue<>();

        public void purge(long startEid, long endEid, String selector)
        {
            // Formatted as "start..end selector"; an empty selector leaves a trailing space, as in
            // "0..0 ".
            purges.add(startEid + ".." + endEid + " " + selector);
        }
    }

    @Test
    void lastEidAndPurgesAreSeenByWatchers() throws Exception
    {
        nChannel ch = channel("purged");
        for (int i = 0; i < 5; i++)
        {
            ch.publish(event("ABC", i));
        }
        // Five publishes give EIDs 0 to 4, so the last EID is 4.
        assertEquals(4, ch.getLastEID());
        Watcher w = new Watcher();
        find(two, "purged").addSubscriber(w);

        // The first two calls remove EIDs 0 to 2. The third removes only EID 4 in its range,
        // because EID 3 has price 3, so EID 3 becomes the first stored event.
        ch.purgeEvent(0);
        ch.purgeEvents(1, 2);
        ch.purgeEvents(3, 4, "price = 4");
        assertEquals(3, ch.createIterator().getFirst().getEventID());
        ch.purgeEventsAsync(3, 3);
        // After the last stored event is purged, getLastEID still reports 4, so purging does not
        // lower the EID counter.
        assertEquals(4, ch.getLastEID());
        assertNull(ch.createIterator().getFirst());

        List<String> heard = new ArrayList<>();
        for (int i = 0; i < 4; i++)
        {
            heard.add(w.purges.poll(5, TimeUnit.SECONDS));
        }
        // The watcher hears every purge in request order, with its selector, including the one
        // that matched only part of its range.
        assertEquals(List.of("0..0 ", "1..2 ", "3..4 price = 4", "3..3 "), heard);
    }

    @Test
    void acksMoveANamedObjectAndRollbackRedelivers() throws Exception
    {
        nChannel ch = channel("acked");
        nNamedObject durable = ch.createNamedObject("durable");
        for (int i = 0; i < 4; i++)
        {
            ch.publish(event("ABC", i));
        }
        List<Long> rolledBack = new ArrayList<>();
        Received acking = new Received()
        {
            public void go(nConsumeEvent evt)
            {
                // recorded on arrival: once the first ack is sent, later events are delivered on
                // the session's pool while this one waits for its reply
                super.go(evt);
                try
                {
                    // The first delivery of EID 1 is rolled back and recorded, so its redelivery
                    // falls into the ack branch. EIDs 0 and 2 are acked, and EID 3 is never acked.
                    if (evt.getEventID() == 1 && rolledBack.isEmpty())
                    {
                        rolledBack.add(evt.getEventID());
                        evt.rollback();
                    }
                    else if (evt.getEventID() <= 2)
                    {
                        evt.ack();
                    }
                }
                catch (Exception e)
                {
                    fail(e);
                }
            }
        };
        ch.addSubscriber(acking, durable);
        // The order is 0, 1, 2, 3, 1: the rolled-back EID 1 is delivered again after EID 3.
        assertArrayEquals(new long[] {0, 1, 2, 3, 1}, eids(acking.next(5)));
        ch.removeSubscriber(acking);

        nChannel again = find(two, "acked");
        // The named object holds 2, the highest acked EID; EID 3 was delivered but never acked.
        assertEquals(2, again.getNamedObject("durable").getValue());
        Received resumed = new Received();
        again.addSubscriber(resumed, again.getNamedObject("durable"));
        // Subscribing by the named object resumes right after its stored position, at EID 3.
        assertEquals(3, resumed.next().getEventID());
    }

    @Test
    void namedObjectsAreCreatedFoundResubscribedIteratedAndDeleted() throws Exception
    {
        nChannel ch = channel("named");
        nNamedObject a = ch.createNamedObject("a");
        // With both boolean flags true, b reports itself as persistent and cluster-wide, while a
        // reports false for persistence.
        nNamedObject b = ch.createNamedObject("b", 100L, true, true);
        ch.createNamedObject("c", true);
        assertFalse(a.isPersistent());
        assertTrue(b.isPersistent() && b.isClusterWide());
        // A named object nothing has been acknowledged on reports -1.
        assertEquals(-1, a.getValue());
        assertEquals(b.getEID(), ch.getNamedObject("b").getEID());
        // getNamedObjects lists the objects in creation order.
        assertArrayEquals(new String[] {"a", "b", "c"}, Arrays.stream(ch.getNamedObjects()).map(nNamedObject::getName).toArray());

        for (int i = 0; i < 3; i++)
        {
            ch.publish(event("ABC", i));
        }
        // with the backlog, each delivered event is acknowledged, after a resubscription too
        Received r = new Received();
        // null is passed as the selector; the final true turns on the acknowledgement described
        // above.
        ch.addSubscriber(r, a, null, true);
        assertArrayEquals(new long[] {0, 1, 2}, eids(r.next(3)));
        // The position moves to 2 once the three backlog events are acknowledged.
        awaitPosition(ch, "a", 2);
        // With price > 5, EID 3 (ABC 1) is skipped and EID 4 (ABC 9) is delivered and
        // acknowledged, moving a to 4.
        ch.reSubscribe(a, "price > 5");
        ch.publish(event("ABC", 1));
        ch.publish(event("ABC", 9));
        assertEquals(4, r.next().getEventID());
        awaitPosition(ch, "a", 4);
        ch.publish(event("ABC", 0));
        // An iterator built from the named object starts after its position 4, so it first gives
        // EID 5 (ABC 0).
        assertEquals(5, ch.createIterator(a).getNext().getEventID());

        ch.removeSubscriber(r);
        // unbindNamedObject leaves a in the channel's list, while delNamedObject removes b and c,
        // whether given the object or its name.
        ch.unbindNamedObject("a");
        ch.delNamedObject(b);
        ch.delNamedObject("c");
        assertArrayEquals(new String[] {"a"}, Arrays.stream(ch.getNamedObjects()).map(nNamedObject::getName).toArray());
    }

    /** Acknowledgements follow a delivery, so they are waited for */
    static void awaitPosition(nChannel ch, String name, long eid) throws Exception
    {
        // Polls every 20 ms until a five-second deadline; the final assertion reports the last
        // value seen if the position never arrives.
        long end = System.currentTimeMillis() + 5000;
        while (ch.getNamedObject(name).getValue() != eid && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
        assertEquals(eid, ch.getNamedObject(name).getValue());
    }

    @Test
    void joinsPassEventsToChannelsAndQueues() throws Exception
    {
        nChannel source = channel("source");
        nChannel target = channel("target");
        nQueue queue = one.createQueue(new nChannelAttributes("queue", 0, 0, nChannelAttributes.RELIABLE_TYPE));
        // The target join passes only events with price above 1; the queue join passes everything,
        // with a hop count of 2, as reported below.
        source.joinChannel(target, "price > 1");
        source.joinChannel(queue, true, 2, null);
        Received r = new Received();
        find(two, "target").addSubscriber(r);

        source.publish(event("ABC", 1));
        source.publish(event("ABC", 2));
        // The price 1 event is filtered out, so the target's first event is EID 0, carrying price
        // 2: the joined event gets its own EID on the target.
        nConsumeEvent e = r.next();
        assertEquals(0, e.getEventID());
        assertEquals(2, e.getProperties().getInt("price"));
        nQueueSyncReader reader = queue.createReader(new nQueueReaderContext());
        assertEquals(1, reader.pop(2000).getProperties().getInt("price"));
        assertEquals(2, reader.pop(2000).getProperties().getInt("price"));

        nJoinInformation[] joins = source.getJoinInformation();
        assertEquals(2, joins.length);
        assertEquals("target", joins[0].getDestination());
        assertEquals("price > 1", joins[0].getSelector());
        // The join's last EID is 1, the source EID of the price 2 event, the last one it passed
        // on.
        assertEquals(1, joins[0].getLastEID());
        assertEquals("queue", joins[1].getDestination());
        assertEquals(2, joins[1].getHopCount());

        source.deleteJoin(target);
        source.deleteJoin("queue");
        // With no joins left, getJoinInformation returns null, not an empty array.
        assertNull(source.getJoinInformation());
        source.publish(event("ABC", 3));
        target.publish(event("DEF", 4));
        // ABC 3 is no longer passed on, so the next event on the target is DEF4, published there
        // directly.
        assertEquals("DEF4", new String(r.next().getEventData()));
    }

    /** Records connections as "new channel id realm" and "del id" */
    static class Connections implements nChannelConnectionListener
    {
        final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

        public void newConnection(String channelName, String[] remoteAddress, String sessionID, String kvList, String protocol)
        {
            // Remote addresses are joined with commas; the kvList and protocol arguments are not
            // recorded.
            heard.add("new " + channelName + " " + sessionID + " " + String.join(",", remoteAddress));
        }

        public void delConnection(String sessionID)
        {
            heard.add("del " + sessionID);
        }

        String next() throws InterruptedException
        {
            String s = heard.poll(5, TimeUnit.SECONDS);
            assertNotNull(s, "nothing within 5 s");
            return s;
        }
    }

    @Test
    void connectionListenersHearOtherSessionsComeAndGo() throws Exception
    {
        nChannel ch = channel("watched");
        Connections c = new Connections();
        ch.addConnectionListener(c);
        // Its result is unused: it is a request on session one made after the listener is added
        // and before session two subscribes.
        ch.getLastEID();

        nChannel theirs = find(two, "watched");
        Received r = new Received();
        theirs.addSubscriber(r);
        String joined = c.next();
        // The pattern allows a leading slash on the channel name, then takes any session ID, then
        // expects the remote address testrealm.
        assertTrue(joined.matches("new /?watched \\S+ testrealm"), joined);
        theirs.removeSubscriber(r);
        // The removal carries the same session ID as the third field of the connection record.
        assertEquals("del " + joined.split(" ")[2], c.next());

        ch.removeConnectionListener(c);
        ch.getLastEID();
        theirs.addSubscriber(r);
        // After removeConnectionListener, a new subscription from session two produces nothing
        // within 300 ms.
        assertNull(c.heard.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    void errorsReachTheCaller() throws Exception
    {
        nChannel ch = channel("errors");
        Received r = new Received();
        // selectors the server cannot parse; the failed subscription leaves the listener free
        assertThrows(nSelectorParserException.class, () -> ch.addSubscriber(r, "price >"));
        // A bad iterator selector is reported on getNext, not when the iterator is created.
        assertThrows(nSelectorParserException.class, () -> ch.createIterator("(price = 1").getNext());
        // so does one the paused session could not send, by filter or by named object
        nNamedObject position = ch.createNamedObject("position");
        one.pause(false);
        // Subscriptions by filter and by named object both fail while session one is paused; after
        // resume, the same listener subscribes successfully.
        assertThrows(nSessionPausedException.class, () -> ch.addSubscriber(r, "price > 1"));
        assertThrows(nSessionPausedException.class, () -> ch.addSubscriber(r, position, null, false));
        one.resume();
        ch.addSubscriber(r, "price > 1");
        assertThrows(nSelectorParserException.class, () -> ch.reSubscribe("price >"));
        // A bad selector also fails for a signed listener subscribed through a named object with a
        // null validator.
        assertThrows(nSelectorParserException.class, () -> ch.addSubscriber(new Signed(), position, "price >", null, false));

        // named objects
        nNamedObject taken = ch.createNamedObject("taken");
        assertThrows(nNameAlreadyBoundException.class, () -> ch.createNamedObject("taken"));
        ch.delNamedObject(taken);
        // Once deleted, deleting the object again, unbinding it or looking it up all raise
        // nNameDoesNotExistException.
        assertThrows(nNameDoesNotExistException.class, () -> ch.delNamedObject(taken));
        assertThrows(nNameDoesNotExistException.class, () -> ch.unbindNamedObject(taken));
        assertThrows(nNameDoesNotExistException.class, () -> ch.getNamedObject("taken"));

        // joins
        nChannel target = channel("errors-target");
        ch.joinChannel(target);
        // A second join to the same target raises nDuplicateJoinException.
        assertThrows(nDuplicateJoinException.class, () -> ch.joinChannel(target));
        nChannel simple = one.createChannel(new nChannelAttributes("simple", 0, 0, nChannelAttributes.SIMPLE_TYPE));
        // Joining from a SIMPLE_TYPE channel is refused with nIllegalArgumentException.
        assertThrows(nIllegalArgumentException.class, () -> simple.joinChannel(target));

        // a channel another session deleted
        nChannel gone = find(two, "errors-target");
        one.deleteChannel(target.getChannelAttributes());
        assertThrows(nChannelNotFoundException.class, gone::getLastEID);
        assertThrows(nChannelNotFoundException.class, () -> gone.addSubscriber(r));
        assertThrows(nChannelNotFoundException.class, () -> gone.addSubscriber(new Signed(), new nPassphraseValidator("pw")));
        assertThrows(nChannelNotFoundException.class, () -> gone.addSubscriber(new Signed(), 0, new nPassphraseValidator("pw")));
        assertThrows(nChannelNotFoundException.class, () -> gone.purgeEvents(0, 1));
        assertThrows(nChannelNotFoundException.class, () -> gone.createIterator().getFirst());
        assertThrows(nChannelNotFoundException.class, () -> gone.createNamedObject("x"));
        assertThrows(nChannelNotFoundException.class, () -> ch.joinChannel(gone, "price > 1"));
    }
}
