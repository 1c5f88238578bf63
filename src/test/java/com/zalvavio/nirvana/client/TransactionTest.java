/*
 * Tests transactional publishing against a fresh StubRealmServer set up for every test. Events
 * published through an nTransaction stay invisible to subscribers and iterators until commit,
 * abort discards them, and the commit or abort state can be read by txid from a second session.
 * Most tests subscribe a listener that adds to the shared received queue; next() and nothingYet()
 * poll that queue with timeouts, so both delivery and non-delivery are asserted. The compress and
 * fragment tests also subscribe a raw listener from a second connect() session ("wire") to see
 * what actually crosses the channel.
 */
package com.zalvavio.nirvana.client;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import stubs.realm.StubRealmServer;

import javax.xml.parsers.DocumentBuilderFactory;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Transactional publish on channels and queues, and the compress and fragment writers and
 * readers built on publish, against the stub realm server.
 */
class TransactionTest
{
    StubRealmServer stub;
    nSession session;
    /**
     * Thread-safe queue: listener callbacks add to it and the test thread waits on it with a
     * timeout. Shared by every subscription in a test, so event order here is delivery order.
     */
    final BlockingQueue<nConsumeEvent> received = new LinkedBlockingQueue<>();

    @BeforeEach
    void start() throws Exception
    {
        stub = new StubRealmServer(0, "txrealm").start();
        session = connect();
    }

    @AfterEach
    void stop() throws Exception
    {
        nSessionFactory.shutdown();
        stub.stop();
    }

    /**
     * Opens an extra, independent session on the same stub. start() uses it for the main session,
     * and the compress, fragment and second-session tests use it for a second client.
     */
    nSession connect() throws Exception
    {
        nSession s = nSessionFactory.create(new nSessionAttributes(stub.getUrl()));
        s.init();
        return s;
    }

    /**
     * Creates the channel as RELIABLE_TYPE and subscribes the listener in one step. Two tests pass
     * a reader wrapper instead of received::add, so received then holds what the wrapper hands on.
     */
    nChannel subscribed(String name, nEventListener listener) throws Exception
    {
        nChannel c = session.createChannel(new nChannelAttributes(name, 0, 0, nChannelAttributes.RELIABLE_TYPE));
        c.addSubscriber(listener);
        return c;
    }

    /**
     * Waits up to 5 s for one event and fails the test if none arrives. Repeated calls therefore
     * check both arrival and order.
     */
    nConsumeEvent next() throws InterruptedException
    {
        nConsumeEvent e = received.poll(5, TimeUnit.SECONDS);
        assertNotNull(e, "no event delivered");
        return e;
    }

    /**
     * Asserts only that nothing arrives within 150 ms. This shows there was no prompt delivery,
     * not that nothing arrives later.
     */
    void nothingYet() throws InterruptedException
    {
        assertNull(received.poll(150, TimeUnit.MILLISECONDS), "delivered before the commit");
    }

    static nConsumeEvent event(String tag, String data)
    {
        return new nConsumeEvent(tag, data.getBytes());
    }

    @Test
    void commitMakesTheEventsVisibleWithConsecutiveEids() throws Exception
    {
        nChannel channel = subscribed("tx/orders", received::add);
        // Built with a passphrase signer, so events published through this transaction carry
        // signatures that a validator with the same passphrase accepts below.
        nTransaction tx = nTransactionFactory.create(new nTransactionAttributes(channel, 1000, new nPassphraseSigner("secret")));
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.appendChild(doc.createElement("order")).setTextContent("42");

        tx.publish(event("one", "1"));
        // A batch publish: both events go in as one call but still get their own EIDs in order.
        tx.publish(new Vector<>(Arrays.asList(event("two", "2"), event("three", "3"))));
        tx.publish("doc", doc);
        // Before commit, neither the subscriber nor a fresh iterator sees any of the four events.
        nothingYet();
        assertNull(channel.createIterator().getFirst());
        tx.commit();

        assertTrue(tx.isCommitted());
        assertEquals("one", channel.createIterator().getFirst().getEventTag());
        assertFalse(tx.isAborted());
        // Four events with consecutive EIDs and both ends counted, so end minus start is 3; for
        // example start 10 gives 10, 11, 12 and 13.
        assertEquals(3, tx.getEndEID() - tx.getStartEID());
        String[] tags = {"one", "two", "three", "doc"};
        nConsumeEvent[] got = new nConsumeEvent[tags.length];
        for (int i = 0; i < tags.length; i++)
        {
            got[i] = next();
            assertEquals(tags[i], got[i].getEventTag());
            // The i-th published event gets startEID + i, which checks that the batch and the
            // document keep their publish order.
            assertEquals(tx.getStartEID() + i, got[i].getEventID());
        }
        // got[2] came from the Vector batch, so this check shows batch-published events are signed
        // too.
        assertNotNull(got[0].validate(new nPassphraseValidator("secret")));
        assertNotNull(got[2].validate(new nPassphraseValidator("secret")));
        assertEquals("42", got[3].getDocument().getDocumentElement().getTextContent());
    }

    @Test
    void delayedCommitWaitsForItsTime() throws Exception
    {
        nChannel channel = subscribed("tx/later", received::add);
        nTransaction byDelay = nTransactionFactory.create(new nTransactionAttributes(channel));
        byDelay.publish(event("a", "1"));
        byDelay.publish(event("b", "2"));
        long start = System.currentTimeMillis();
        // commit(1000) blocks, so it runs on its own thread. A failure is pushed as a "failed"
        // event, which the tag checks below would then catch.
        Thread committer = new Thread(() -> {
            try
            {
                byDelay.commit(1000);
            }
            catch (Exception e)
            {
                received.add(event("failed", e.toString()));
            }
        });
        committer.start();
        nothingYet();
        // Checked during the delay: the txid is not yet committed as seen through the channel.
        assertFalse(nTransaction.IsCommitted(channel, byDelay.getTXID()));
        assertEquals("a", next().getEventTag());
        assertEquals("b", next().getEventTag());
        committer.join(5000);
        // commit(long) returns no earlier than 1000 ms after start.
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertTrue(byDelay.isCommitted());

        nTransaction byDate = nTransactionFactory.create(new nTransactionAttributes(channel));
        byDate.publish(event("c", "3"));
        start = System.currentTimeMillis();
        // commit(Date) blocks on the test thread until that time. It is checked against 250 ms, a
        // 50 ms margin below the 300 ms target.
        byDate.commit(new Date(start + 300));
        assertTrue(System.currentTimeMillis() - start >= 250);
        assertEquals("c", next().getEventTag());
        // The next transaction's EIDs follow directly: byDelay used start and start+1, so byDate
        // starts at byDelay's end + 1.
        assertEquals(byDelay.getEndEID() + 1, byDate.getStartEID());
    }

    @Test
    void abortDiscardsTheEvents() throws Exception
    {
        nChannel channel = subscribed("tx/abort", received::add);
        nTransaction sent = nTransactionFactory.create(new nTransactionAttributes(channel));
        sent.publish(event("a", "1"));
        sent.publish(event("b", "2"));
        sent.abort();
        assertTrue(sent.isAborted(true));
        assertFalse(sent.isCommitted(true));

        nTransaction held = nTransactionFactory.create(new nTransactionAttributes(channel));
        held.publish(event("c", "3"));
        held.abort();
        assertTrue(held.isAborted());

        // A plain publish after both aborts must be the first event delivered, which shows that
        // none of a, b or c leaked through.
        channel.publish(event("after", "4"));
        assertEquals("after", next().getEventTag());
    }

    @Test
    void secondSessionSeesTheState() throws Exception
    {
        nChannel channel = subscribed("tx/state", received::add);
        nTransaction committed = nTransactionFactory.create(new nTransactionAttributes(channel));
        committed.publish(event("a", "1"));
        committed.publish(event("b", "2"));
        nTransaction aborted = nTransactionFactory.create(new nTransactionAttributes(channel));
        aborted.publish(event("c", "3"));
        aborted.publish(event("d", "4"));

        // The second session locates the same channel by its attributes and reads transaction
        // state only by txid.
        nChannel other = connect().findChannel(new nChannelAttributes("tx/state", 0, 0, nChannelAttributes.RELIABLE_TYPE));
        assertFalse(nTransaction.IsCommitted(other, committed.getTXID()));
        assertFalse(nTransaction.IsAborted(other, committed.getTXID()));
        committed.commit();
        aborted.abort();
        assertTrue(nTransaction.IsCommitted(other, committed.getTXID()));
        assertTrue(nTransaction.IsAborted(other, aborted.getTXID()));
        // Creating with an existing txid binds a new nTransaction to that server-side transaction,
        // so its state queries report the committed state.
        nTransaction bound = nTransactionFactory.create(new nTransactionAttributes(other), committed.getTXID());
        assertTrue(bound.isCommitted());
        assertFalse(bound.isAborted());
    }

    @Test
    void queueTransactionEventsCanBePoppedOnceCommitted() throws Exception
    {
        nQueue queue = session.createQueue(new nChannelAttributes("tx/queue", 0, 0, nChannelAttributes.RELIABLE_TYPE));
        nQueueSyncReader reader = queue.createReader(new nQueueReaderContext());
        nTransaction tx = nTransactionFactory.create(new nTransactionAttributes(queue));
        tx.publish(event("a", "1"));
        tx.publish(event("b", "2"));
        // Pop waits 100 ms and gets nothing while the transaction is open.
        assertNull(reader.pop(100));
        tx.commit();

        nConsumeEvent first = reader.pop(2000);
        assertEquals("a", first.getEventTag());
        assertEquals(tx.getStartEID(), first.getEventID());
        assertEquals("b", reader.pop(2000).getEventTag());
        // Two events, so the EIDs run start and start+1.
        assertEquals(tx.getStartEID() + 1, tx.getEndEID());
    }

    @Test
    void compressWriterAndReader() throws Exception
    {
        nChannel channel = subscribed("tx/zip", new nConsumeEventCompressReader(received::add));
        BlockingQueue<nConsumeEvent> wire = new LinkedBlockingQueue<>();
        connect().findChannel(channel.getChannelAttributes()).addSubscriber(wire::add);
        nConsumeEventCompressWriter writer = new nConsumeEventCompressWriter(channel);
        // 21 characters repeated 500 times gives 10500 highly repetitive bytes. The wire check
        // below requires them to shrink below 1050 bytes.
        byte[] big = "all work and no play ".repeat(500).getBytes();

        nConsumeEvent bigEvent = new nConsumeEvent("big", big);
        bigEvent.setTTL(60000);
        bigEvent.setPersistant(false);
        writer.publish(bigEvent);
        nConsumeEvent e = next();
        assertEquals("big", e.getEventTag());
        assertArrayEquals(big, e.getEventData());
        nConsumeEvent sent = wire.poll(5, TimeUnit.SECONDS);
        // The raw event carries the original length (10500) in nrvpub.compressed; TTL and
        // persistence are copied over from the source event.
        assertEquals(big.length, sent.getProperties().getInt("nrvpub.compressed"));
        assertEquals(60000, sent.getTTL());
        assertFalse(sent.isPersistant());
        assertTrue(sent.getEventData().length < big.length / 10);

        writer.publish(new nConsumeEvent("small", "x".getBytes()));
        e = next();
        assertEquals("small", e.getEventTag());
        assertArrayEquals("x".getBytes(), e.getEventData());
        // A one-byte payload goes out with no properties at all, so it is sent without the
        // compressed marker.
        assertNull(wire.poll(5, TimeUnit.SECONDS).getProperties());

        // a payload that does not decompress is not handed on as plain data
        nEventProperties corrupt = new nEventProperties();
        corrupt.put("nrvpub.tag", "bad");
        corrupt.put("nrvpub.compressed", 10);
        // A reader is called directly through go() here, with no channel involved.
        nConsumeEventCompressReader reader = new nConsumeEventCompressReader(received::add);
        assertThrows(IllegalArgumentException.class, () -> reader.go(new nConsumeEvent(corrupt, "not gzip".getBytes())));
        assertTrue(received.isEmpty());
    }

    @Test
    void fragmentWriterAndReader() throws Exception
    {
        // As in the compress test: the fragment reader reassembles for received, and wire sees the
        // separate parts.
        nChannel channel = subscribed("tx/parts", new nConsumeEventFragementReader(received::add));
        BlockingQueue<nConsumeEvent> wire = new LinkedBlockingQueue<>();
        connect().findChannel(channel.getChannelAttributes()).addSubscriber(wire::add);
        // With 100 as the second argument, the 350-byte payload goes out as four wire events (the
        // first, then three in the loop). That matches 100-byte pieces: 100+100+100+50.
        nConsumeEventFragementWriter writer = new nConsumeEventFragementWriter(channel, 100);
        byte[] big = new byte[350];
        for (int i = 0; i < big.length; i++)
        {
            // The byte cast wraps after 255, giving 0..255 then 0..93. That is enough variation
            // for a misordered reassembly to fail assertArrayEquals.
            big[i] = (byte) i;
        }

        nConsumeEvent bigEvent = new nConsumeEvent("big", big);
        bigEvent.setTTL(60000);
        bigEvent.setPersistant(false);
        writer.publish(bigEvent);
        nConsumeEvent e = next();
        assertEquals("big", e.getEventTag());
        assertArrayEquals(big, e.getEventData());
        long first = wire.poll(5, TimeUnit.SECONDS).getEventID();
        for (int i = 1; i < 4; i++)
        {
            nConsumeEvent part = wire.poll(5, TimeUnit.SECONDS);
            // Every fragment gets the next EID and keeps the source event's TTL and
            // non-persistence.
            assertEquals(first + i, part.getEventID());
            assertEquals(60000, part.getTTL());
            assertFalse(part.isPersistant());
        }

        writer.publish(new nConsumeEvent("small", "x".getBytes()));
        e = next();
        assertEquals("small", e.getEventTag());
        assertArrayEquals("x".getBytes(), e.getEventData());
        // After the small event nothing else reaches received, so no leftover part of the big
        // event is handed on late.
        assertNull(received.poll(150, TimeUnit.MILLISECONDS));
    }

    @Test
    void refusedTransactions() throws Exception
    {
        nChannel channel = subscribed("tx/errors", received::add);
        nTransactionAttributes attrs = new nTransactionAttributes(channel);
        // Both bad arguments are refused when the attributes are built, before any transaction
        // exists.
        assertThrows(nTransactionException.class, () -> new nTransactionAttributes(channel, -3));
        assertThrows(nTransactionException.class, () -> new nTransactionAttributes(null));

        nTransaction fresh = nTransactionFactory.create(attrs);
        // An empty batch is refused with its own exception type.
        assertThrows(nTransactionNoEventsException.class, () -> fresh.publish(new Vector<>()));
        // With nothing published, commit and abort report NotStarted, isCommitted reports
        // Incomplete and getStartEID reports NotCommitted.
        assertThrows(nTransactionNotStartedException.class, fresh::commit);
        assertThrows(nTransactionNotStartedException.class, fresh::abort);
        assertThrows(nTransactionIncompleteException.class, fresh::isCommitted);
        assertThrows(nTransactionNotCommittedException.class, fresh::getStartEID);

        nTransaction committed = nTransactionFactory.create(attrs);
        committed.publish(event("a", "1"));
        committed.commit();
        assertThrows(nTransactionAlreadyCommittedException.class, committed::commit);
        assertThrows(nTransactionAlreadyCommittedException.class, committed::abort);
        assertThrows(nTransactionAlreadyCommittedException.class, () -> committed.publish(event("b", "2")));
        // the server refuses a second commit of the same id as well
        assertThrows(nTransactionNoSuchTXIDException.class, () -> nTransactionFactory.create(attrs, committed.getTXID()).commit());

        nTransaction aborted = nTransactionFactory.create(attrs);
        aborted.publish(event("c", "3"));
        aborted.abort();
        assertThrows(nTransactionAlreadyAbortedException.class, aborted::commit);
        assertThrows(nTransactionAlreadyAbortedException.class, () -> aborted.commit(100));
        assertThrows(nTransactionAlreadyAbortedException.class, aborted::abort);

        // A txid the server treats as unknown, as the following asserts show.
        long unknown = 424242;
        assertThrows(nTransactionNoSuchTXIDException.class, () -> nTransactionFactory.create(attrs, unknown).commit());
        assertThrows(nTransactionNoSuchTXIDException.class, () -> nTransactionFactory.create(attrs, unknown).abort());
        // For an unknown id, isCommitted throws nUnknownTransactionIdException, a different type
        // from the one that commit and abort throw.
        assertThrows(nUnknownTransactionIdException.class, () -> nTransactionFactory.create(attrs, unknown).isCommitted());

        nTransaction orphan = nTransactionFactory.create(attrs);
        orphan.publish(event("d", "4"));
        orphan.publish(event("e", "5"));
        // The channel is deleted between publish and commit, so the commit fails with
        // nChannelNotFoundException.
        session.deleteChannel(channel.getChannelAttributes());
        assertThrows(nChannelNotFoundException.class, orphan::commit);
        // "a" from the committed transaction is the only event this test delivers: b was refused,
        // c was aborted, and d and e were never committed.
        assertEquals("a", next().getEventTag());
    }
}
