/*
 * Exercises queues across the two sessions: creation and lookup, pushes of events and DOM
 * documents with or without signers, and synchronous pops with waits and selectors. It also covers
 * asynchronous and transactional readers, peeking, details and purge, and the errors each of these
 * reports. Pushes are mostly made on session one and reads on session two, so the checks also show
 * queue state shared between them. Received implements the signed listener interface, so one class
 * serves plain and validating readers: results and errors go to results, and every event still
 * goes to events.
 */
package com.zalvavio.nirvana.client;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import javax.xml.parsers.DocumentBuilderFactory;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class QueueTest extends TwoSessionsOnStub
{
    nQueue queue(String name) throws Exception
    {
        return one.createQueue(new nChannelAttributes(name, 0, 0, nChannelAttributes.RELIABLE_TYPE));
    }

    static nConsumeEvent event(String tag, String kind)
    {
        nEventProperties props = new nEventProperties();
        props.put("kind", kind);
        // The tag text becomes the event data, and the kind property gives selectors something to
        // match.
        return new nConsumeEvent(props, tag.getBytes());
    }

    /** Records what a listener receives */
    static class Received implements nSignedEventListener
    {
        final BlockingQueue<nConsumeEvent> events = new LinkedBlockingQueue<>();
        final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

        public void go(nConsumeEvent evt)
        {
            events.add(evt);
        }

        public void go(nConsumeEvent evt, Object result)
        {
            results.add(result);
            // Also records the event, so next() works the same whether or not a validator is set.
            go(evt);
        }

        public void error(nConsumeEvent evt, byte[] signature, Exception cause)
        {
            results.add(cause);
            go(evt);
        }

        nConsumeEvent next() throws InterruptedException
        {
            nConsumeEvent e = events.poll(5, TimeUnit.SECONDS);
            assertNotNull(e, "no event within 5 s");
            return e;
        }

        void none() throws InterruptedException
        {
            // Waits 300 ms and fails if any event arrives in that time.
            assertNull(events.poll(300, TimeUnit.MILLISECONDS));
        }
    }

    @Test
    void queuesAreCreatedFoundAndDeleted() throws Exception
    {
        nChannelAttributes qa = new nChannelAttributes("/admin/jobs", 10, 60000, nChannelAttributes.PERSISTENT_TYPE);
        assertEquals("/admin/jobs", one.createQueue(qa).getName());
        // This second creation form also makes a queue that session two finds by name.
        one.createQueue(new nChannelAttributes("/admin/tasks", 0, 0, nChannelAttributes.RELIABLE_TYPE), 5);

        nQueue found = two.findQueue(named("/admin/jobs"));
        assertEquals("/admin/jobs", found.getName());
        assertEquals(10, found.getQueueAttributes().getMaxEvents());
        assertEquals(60000, found.getQueueAttributes().getTTL());
        // The attributes come back from session two with the max events, TTL and type given at
        // creation.
        assertEquals(nChannelAttributes.PERSISTENT_TYPE, found.getQueueAttributes().getType());
        assertEquals("/admin/tasks", two.findQueue(named("/admin/tasks")).getName());

        one.deleteQueue(qa);
        nChannelAttributes gone = named("/admin/jobs");
        assertThrows(nChannelNotFoundException.class, () -> one.findQueue(gone));
        // Deleting a queue that is already gone raises the same not-found error as looking it up.
        assertThrows(nChannelNotFoundException.class, () -> two.deleteQueue(gone));
    }

    @Test
    void pushedEventsAndDocumentsArePoppedInOrder() throws Exception
    {
        nQueue q = queue("work");
        q.push(new nConsumeEvent("first", "one".getBytes()));
        q.push(new nConsumeEvent("second", "two".getBytes()), new nPassphraseSigner("secret"));
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.appendChild(doc.createElement("order"));
        doc.getDocumentElement().setAttribute("id", "42");
        q.push("xml", doc);
        q.push("signedxml", doc, new nPassphraseSigner("secret"));

        nQueueSyncReader reader = two.findQueue(named("work")).createReader(new nQueueReaderContext());
        // Events pop in push order; the signer leaves a signature, and documents come back as DOM.
        nConsumeEvent e = reader.pop();
        assertEquals("first", e.getEventTag());
        assertArrayEquals("one".getBytes(), e.getEventData());
        e = reader.pop();
        assertArrayEquals("two".getBytes(), e.getEventData());
        assertNotNull(e.getSignature());
        e = reader.pop();
        assertEquals("xml", e.getEventTag());
        assertEquals("42", e.getDocument().getDocumentElement().getAttribute("id"));
        e = reader.pop();
        assertEquals("signedxml", e.getEventTag());
        assertEquals("order", e.getDocument().getDocumentElement().getNodeName());
        assertNotNull(e.getSignature());
        // All four pushes have been taken, so the size is 0.
        assertEquals(0, q.size());
    }

    @Test
    void popWaitsForAPushAndGivesNullWhenNoneComes() throws Exception
    {
        nQueue q = queue("waiting");
        nQueueSyncReader reader = two.findQueue(named("waiting")).createReader(new nQueueReaderContext());
        // With nothing queued, pop(200) returns null after waiting.
        assertNull(reader.pop(200));

        CompletableFuture<nConsumeEvent> popped = CompletableFuture.supplyAsync(() -> {
            try
            {
                return reader.pop(5000);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        // Gives the background pop time to start; isDone being false shows it is still waiting
        // rather than returning null.
        Thread.sleep(200);
        assertFalse(popped.isDone());
        q.push(new nConsumeEvent("late", "arrived".getBytes()));
        // The push on session one completes the pop waiting on session two.
        assertEquals("late", popped.get(5, TimeUnit.SECONDS).getEventTag());
    }

    @Test
    void popWithASelectorTakesOnlyMatchingEvents() throws Exception
    {
        nQueue q = queue("sorted");
        q.push(event("a1", "a"));
        q.push(event("b1", "b"));
        nQueueSyncReader reader = q.createReader(new nQueueReaderContext("kind = 'a'"));
        // The explicit selector overrides the context's, so b1 is taken although a1 is ahead of
        // it.
        assertEquals("b1", new String(reader.pop(1000, "kind = 'b'").getEventData()));
        // No other b event is queued yet, so this pop returns null after 200 ms.
        assertNull(reader.pop(200, "kind = 'b'"));
        // pop(wait) uses the context's selector
        q.push(event("b2", "b"));
        assertEquals("a1", new String(reader.pop(1000).getEventData()));
        // pop() without a wait then returns b2, although it fails the context's selector.
        assertEquals("b2", new String(reader.pop().getEventData()));
    }

    @Test
    void twoReadersNeverGetTheSameEvent() throws Exception
    {
        nQueue q = queue("shared");
        for (int i = 0; i < 40; i++)
        {
            q.push(new nConsumeEvent("n", ("" + i).getBytes()));
        }
        nQueueSyncReader r1 = q.createReader(new nQueueReaderContext());
        nQueueSyncReader r2 = two.findQueue(named("shared")).createReader(new nQueueReaderContext());
        CompletableFuture<List<String>> a = CompletableFuture.supplyAsync(() -> drain(r1));
        CompletableFuture<List<String>> b = CompletableFuture.supplyAsync(() -> drain(r2));
        List<String> all = new ArrayList<>(a.get(10, TimeUnit.SECONDS));
        all.addAll(b.get(10, TimeUnit.SECONDS));
        assertEquals(40, all.size());
        // Forty pops in total, all distinct: each event went to exactly one reader.
        assertEquals(40, new HashSet<>(all).size());
    }

    static List<String> drain(nQueueSyncReader r)
    {
        List<String> got = new ArrayList<>();
        try
        {
            // The loop ends when a pop finds nothing within 100 ms.
            for (nConsumeEvent e; (e = r.pop(100)) != null; )
            {
                got.add(new String(e.getEventData()));
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        return got;
    }

    @Test
    void asyncReadersGetEachPushOnceUntilDestroyed() throws Exception
    {
        nQueue q = queue("async");
        Received r1 = new Received();
        Received r2 = new Received();
        nQueueAsyncReader reader1 = q.createAsyncReader(new nQueueReaderContext(r1));
        nQueue q2 = two.findQueue(named("async"));
        nQueueAsyncReader reader2 = q2.createAsyncReader(new nQueueReaderContext(r2));
        for (int i = 0; i < 4; i++)
        {
            q.push(new nConsumeEvent("n", ("" + i).getBytes()));
        }
        Set<String> got = new HashSet<>();
        // Each reader is expected to receive two of the four pushes, and the set shows that no
        // push went to both readers.
        got.add(new String(r1.next().getEventData()));
        got.add(new String(r1.next().getEventData()));
        got.add(new String(r2.next().getEventData()));
        got.add(new String(r2.next().getEventData()));
        assertEquals(Set.of("0", "1", "2", "3"), got);
        // hasConsumedEvents is true after the reader has received events.
        assertTrue(reader1.hasConsumedEvents());

        nQueue.destroyReader(reader1);
        nQueue.destroyReader(reader2);
        // a request on the second session makes sure its reader has ended before the push
        assertEquals(0, q2.size());
        q.push(new nConsumeEvent("n", "after".getBytes()));
        r1.none();
        r2.none();
        // With both readers destroyed, neither hears the push, and it stays queued: size 1.
        assertEquals(1, q.size());
    }

    @Test
    void asyncReaderWithAValidatorChecksSignedEvents() throws Exception
    {
        nQueue q = queue("signed");
        Received r = new Received();
        q.createAsyncReader(new nQueueReaderContext(r, new nPassphraseValidator("secret")));
        q.push(new nConsumeEvent("s", "signed".getBytes()), new nPassphraseSigner("secret"));
        q.push(new nConsumeEvent("s", "forged".getBytes()), new nPassphraseSigner("other"));
        assertArrayEquals("signed".getBytes(), r.next().getEventData());
        // A matching signature gives a result that is not an Exception; the forged one reaches
        // error, with an Exception, but is still recorded as an event.
        assertFalse(r.results.poll(5, TimeUnit.SECONDS) instanceof Exception);
        assertArrayEquals("forged".getBytes(), r.next().getEventData());
        assertTrue(r.results.poll(5, TimeUnit.SECONDS) instanceof Exception);

        // a plain listener with a validator set gets only the events that pass the check
        nQueue plainQueue = queue("signedplain");
        BlockingQueue<nConsumeEvent> plain = new LinkedBlockingQueue<>();
        // A method reference acts as a plain listener, and the validator is set on the context
        // afterwards.
        nQueueReaderContext ctx = new nQueueReaderContext(plain::add);
        ctx.setValidator(new nPassphraseValidator("secret"));
        plainQueue.createAsyncReader(ctx);
        plainQueue.push(new nConsumeEvent("s", "forged".getBytes()), new nPassphraseSigner("other"));
        plainQueue.push(new nConsumeEvent("s", "signed".getBytes()), new nPassphraseSigner("secret"));
        // The forged event, pushed first, is not delivered, so the first event seen is the signed
        // one.
        assertArrayEquals("signed".getBytes(), plain.poll(5, TimeUnit.SECONDS).getEventData());
    }

    @Test
    void transactionalReaderCommitsOrGivesBack() throws Exception
    {
        nQueue q = queue("tx");
        q.push(new nConsumeEvent("t", "one".getBytes()));
        q.push(new nConsumeEvent("t", "two".getBytes()));
        nQueueSyncTransactionReader reader = q.createTransactionalReader(new nQueueReaderContext());
        nQueueSyncReader other = two.findQueue(named("tx")).createReader(new nQueueReaderContext());

        assertArrayEquals("one".getBytes(), reader.pop(1000).getEventData());
        assertArrayEquals("two".getBytes(), reader.pop(1000).getEventData());
        // The transactional reader holds both events, so the other session's reader gets nothing.
        assertNull(other.pop(200));
        reader.rollback();
        // rollback gives back everything popped so far, and hasConsumedEvents becomes false.
        assertFalse(reader.hasConsumedEvents());
        assertArrayEquals("one".getBytes(), reader.pop(1000).getEventData());
        reader.commit();
        // Only "one", popped after the rollback, is committed, so "two" stays queued and the other
        // reader takes it.
        assertEquals(1, q.size());
        assertArrayEquals("two".getBytes(), other.pop(1000).getEventData());
        assertNull(reader.pop(200));

        // with a wait, still the whole set consumed so far
        q.push(new nConsumeEvent("t", "three".getBytes()));
        long three = reader.pop(1000).getEventID();
        // The timed rollback gives "three" back with the same EID, and the timed commit then
        // removes it.
        reader.rollback(2000);
        assertEquals(three, reader.pop(1000).getEventID());
        reader.commit(2000);
        reader.rollback();
        // A rollback after the commit has nothing to return, so the pop finds nothing.
        assertNull(reader.pop(200));
    }

    @Test
    void asyncTransactionalReaderCommitsAndRollsBackById() throws Exception
    {
        nQueue q = queue("asynctx");
        Received r = new Received();
        nQueueAsyncTransactionReader reader = q.createAsyncTransactionalReader(new nQueueReaderContext(r, 1));
        q.push(new nConsumeEvent("t", "one".getBytes()));
        q.push(new nConsumeEvent("t", "two".getBytes()));

        // a window of one: the second waits for the first to be settled
        nConsumeEvent first = r.next();
        assertArrayEquals("one".getBytes(), first.getEventData());
        r.none();
        // Rolling back by EID redelivers the same event; committing it by EID lets "two" through.
        reader.rollback(first.getEventID());
        assertEquals(first.getEventID(), r.next().getEventID());
        reader.commit(first.getEventID());
        nConsumeEvent second = r.next();
        assertArrayEquals("two".getBytes(), second.getEventData());
        // The no-argument rollback and commit act on the outstanding event, here the second one.
        reader.rollback();
        assertEquals(second.getEventID(), r.next().getEventID());
        reader.commit();
        r.none();
        // Both events were committed, so nothing more arrives and the queue is empty.
        assertEquals(0, q.size());
    }

    @Test
    void queueEventsAreAcknowledgedOrRolledBackOneByOne() throws Exception
    {
        nQueue q = queue("acks");
        Received r = new Received();
        q.createAsyncTransactionalReader(new nQueueReaderContext(r, 1));
        q.push(new nConsumeEvent("t", "one".getBytes()));
        q.push(new nConsumeEvent("t", "two".getBytes()));

        nConsumeEvent e = r.next();
        // rollback on the event itself redelivers "one", and ack on each event removes it, leaving
        // the queue empty.
        e.rollback();
        e = r.next();
        assertArrayEquals("one".getBytes(), e.getEventData());
        e.ack();
        e = r.next();
        assertArrayEquals("two".getBytes(), e.getEventData());
        e.ack();
        r.none();
        assertEquals(0, q.size());
    }

    @Test
    void peekReadsWindowsWithoutTakingEvents() throws Exception
    {
        nQueue q = queue("peeked");
        for (int i = 0; i < 5; i++)
        {
            q.push(event("" + i, i % 2 == 0 ? "even" : "odd"));
        }
        nQueueSyncReader reader = q.createReader(new nQueueReaderContext());
        nQueuePeekContext ctx = nQueueReader.createContext(2);
        List<String> seen = new ArrayList<>();
        // Windows of at most two: 0 and 1, then 2 and 3, then 4, after which hasMore is false.
        while (ctx.hasMore())
        {
            nConsumeEvent[] window = reader.peek(ctx);
            assertTrue(window.length <= 2);
            for (nConsumeEvent e : window)
            {
                seen.add(new String(e.getEventData()));
            }
        }
        assertEquals(List.of("0", "1", "2", "3", "4"), seen);
        // Peeking takes nothing, so all five events remain.
        assertEquals(5, q.size());

        // A window size of 0 with the odd selector returns both odd events, 1 and 3, in queue
        // order.
        nConsumeEvent[] odd = reader.peek(nQueueReader.createContext(0, "kind = 'odd'"));
        assertEquals(2, odd.length);
        assertArrayEquals("3".getBytes(), odd[1].getEventData());
        // When nothing matches, peek returns null, not an empty array.
        assertNull(two.findQueue(named("peeked")).createReader(new nQueueReaderContext()).peek(nQueueReader.createContext(0, "kind = 'none'")));
    }

    @Test
    void detailsSizeAndPurge() throws Exception
    {
        nQueue q = queue("counted");
        long before = System.currentTimeMillis();
        q.push(new nConsumeEvent("a", "12345".getBytes()));
        q.push(new nConsumeEvent("b", "67890".getBytes()));
        // This window-of-one reader on session two takes one event, so the details show one reader
        // and one queued event.
        two.findQueue(named("counted")).createAsyncTransactionalReader(new nQueueReaderContext(new Received(), 1));

        nQueueDetails d = q.getDetails();
        assertEquals(1, d.getNoOfReaders());
        assertEquals(1, d.getNoOfEvents());
        assertTrue(d.getFirstEventTime() >= before && d.getLastEventTime() >= d.getFirstEventTime());
        // At least five bytes, the size of the remaining event's data.
        assertTrue(d.getTotalMemorySize() >= 5);
        assertEquals(1, q.size());

        q.push(new nConsumeEvent("c", "c".getBytes()));
        assertEquals(2, q.size());
        q.purge();
        assertEquals(0, q.size());
        // purge empties the queue, and both size and details report 0.
        assertEquals(0, q.getDetails().getNoOfEvents());
    }

    @Test
    void errorPaths() throws Exception
    {
        nChannelAttributes qa = new nChannelAttributes("dup", 0, 0, nChannelAttributes.RELIABLE_TYPE);
        nQueue q = one.createQueue(qa);
        assertThrows(nChannelAlreadyExistsException.class, () -> two.createQueue(qa));
        // The creation form with an extra argument also refuses an existing name.
        assertThrows(nChannelAlreadyExistsException.class, () -> one.createQueue(qa, 0));

        // a channel's name used as a queue, from the session that made it and from another
        one.createChannel(new nChannelAttributes("plain", 0, 0, nChannelAttributes.RELIABLE_TYPE));
        assertThrows(nIllegalChannelMode.class, () -> one.findQueue(named("plain")));
        // A channel's name looked up as a queue raises nIllegalChannelMode from either session,
        // while an unknown name raises not found.
        assertThrows(nIllegalChannelMode.class, () -> two.findQueue(named("plain")));
        assertThrows(nChannelNotFoundException.class, () -> two.findQueue(named("nosuch")));

        assertThrows(nIllegalArgumentException.class, () -> q.createReader(null));
        // A null context, or an async context without a listener, is refused with
        // nIllegalArgumentException.
        assertThrows(nIllegalArgumentException.class, () -> q.createAsyncReader(new nQueueReaderContext()));
        // an async reader that could not subscribe, at first or in place of another, is not given
        Received r = new Received();
        one.pause(false);
        assertThrows(nSessionPausedException.class, () -> q.createAsyncReader(new nQueueReaderContext(r)));
        one.resume();
        q.createAsyncReader(new nQueueReaderContext(r));
        // A second async reader with the same listener and a bad selector fails with
        // nSelectorParserException.
        assertThrows(nSelectorParserException.class, () -> q.createAsyncReader(new nQueueReaderContext(r, "kind =")));
        assertThrows(nIllegalArgumentException.class, () -> q.push((nConsumeEvent) null));
        // A null event, or a null document with a tag, is refused before anything is sent.
        assertThrows(nIllegalArgumentException.class, () -> q.push("tag", null));

        nQueueSyncReader reader = q.createReader(new nQueueReaderContext());
        assertThrows(nUnexpectedResponseException.class, () -> reader.peek(nQueueReader.createContext(0, "kind = ")));
        // A bad selector makes peek raise nUnexpectedResponseException, while pop with the same
        // selector just returns null after its wait.
        assertNull(reader.pop(200, "kind = "));
        nQueue.destroyReader(reader);
        // A reader destroyed with destroyReader or destroyReaderLocally raises
        // nIllegalStateException on any later pop or peek.
        assertThrows(nIllegalStateException.class, () -> reader.pop(100));
        assertThrows(nIllegalStateException.class, () -> reader.peek(nQueueReader.createContext()));
        nQueueSyncReader local = q.createReader(new nQueueReaderContext());
        nQueue.destroyReaderLocally(local);
        assertThrows(nIllegalStateException.class, () -> local.pop(100));

        // a pop waiting on a queue that is deleted ends empty; the queue is then gone
        nQueueSyncReader waiting = two.findQueue(named("dup")).createReader(new nQueueReaderContext());
        CompletableFuture<nConsumeEvent> popped = CompletableFuture.supplyAsync(() -> {
            try
            {
                return waiting.pop();
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        // Gives the background pop time to start waiting before the queue is deleted.
        Thread.sleep(200);
        one.deleteQueue(qa);
        // The waiting pop ends with null; afterwards getDetails raises not found, and size reports
        // 0.
        assertNull(popped.get(5, TimeUnit.SECONDS));
        assertThrows(nChannelNotFoundException.class, q::getDetails);
        assertEquals(0, q.size());
    }
}
