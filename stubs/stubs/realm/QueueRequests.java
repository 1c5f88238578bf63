/*
 * Part of the stand-in for the realm server (see StubRealmServer), which can't be had: the queues.
 * A queue is a channel in queue mode. Its events wait in Channel.events until one consumer takes
 * each: a pop (33), parked until a matching event comes or its wait runs out, or an asynchronous
 * reader (12), served in turn. What a reader with a window, or a pop with one, takes is held for
 * its session until the queue transaction (90) commits it or rolls it back onto the queue.
 * Every method runs under the server's lock.
 */
package stubs.realm;

import com.zalvavio.nirvana.base.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

final class QueueRequests
{
    /** Peek window when the client leaves it to the server */
    static final int PEEK_WINDOW = 100;

    /** Ends the waits of parked pops, for every stub in this JVM */
    static final Timer timer = new Timer("StubRealmQueueTimer", true);

    final StubRealmServer srv;
    final StubRealmServer.Channel queue;
    /** Arrival time of each event, by EID */
    final Map<Long, Long> arrived = new HashMap<>();
    final List<Pop> pops = new ArrayList<>();
    final List<Reader> readers = new ArrayList<>();
    /** Events taken under a window and not yet committed, per session, by EID */
    final Map<StubRealmServer.Session, TreeMap<Long, SequencedEvent>> held = new HashMap<>();
    int turn;

    private QueueRequests(StubRealmServer srv, StubRealmServer.Channel queue)
    {
        this.srv = srv;
        this.queue = queue;
    }

    /**
     * The queue side of a channel, or null when it is not a queue.
     */
    static QueueRequests of(StubRealmServer srv, StubRealmServer.Channel c)
    {
        if (c == null || c.attrs.getChannelMode() != nConstants.CHAN_MODE_QUEUE)
        {
            return null;
        }
        if (c.queue == null)
        {
            c.queue = new QueueRequests(srv, c);
        }
        return c.queue;
    }

    /**
     * The queue a request names by uniqueId; a channel or none is answered with CHANNEL_NOT_FOUND.
     */
    static QueueRequests find(StubRealmServer srv, StubRealmServer.Session s, ChannelEvent req)
    {
        QueueRequests q = of(srv, srv.byId.get(req.getValue()));
        if (q == null)
        {
            srv.error(s, req, nExceptionFactory.CHANNEL_NOT_FOUND, "Queue not found: " + req.getValue());
        }
        return q;
    }

    /**
     * Adds an event to the queue with the next EID and hands it to a waiting consumer. A publish
     * to the queue comes here (StubRealmServer.publish, which transactions and joins call too).
     */
    void push(BasicPublishEvent evt)
    {
        SequencedEvent e = new SequencedEvent(evt);
        e.setId(queue.nextEid++);
        long ttl = e.getTimeStamp() > 0 ? e.getTimeStamp() : queue.attrs.getTtl();
        queue.events.put(e.getId(), e);
        queue.expires.put(e.getId(), ttl > 0 ? System.currentTimeMillis() + ttl : Long.MAX_VALUE);
        arrived.put(e.getId(), System.currentTimeMillis());
        dispatch();
    }

    /**
     * Hands each waiting event to the first parked pop it matches, else to the next reader in turn
     * that has room and matches it.
     */
    void dispatch()
    {
        queue.trim();
        for (Iterator<SequencedEvent> i = queue.events.values().iterator(); i.hasNext(); )
        {
            SequencedEvent e = i.next();
            Consumer taker = null;
            for (Pop p : pops)
            {
                if (Selector.matches(p.selector, e))
                {
                    taker = p;
                    break;
                }
            }
            for (int n = 0; taker == null && n < readers.size(); n++)
            {
                Reader r = readers.get((turn + n) % readers.size());
                if (r.hasRoom() && Selector.matches(r.selector, e))
                {
                    taker = r;
                    turn = (turn + n + 1) % readers.size();
                }
            }
            if (taker != null)
            {
                i.remove();
                taker.take(e);
            }
        }
    }

    /** Keeps the event for the session until a commit or a rollback, or forgets it */
    void take(StubRealmServer.Session s, SequencedEvent e, boolean hold)
    {
        if (hold)
        {
            held.computeIfAbsent(s, k -> new TreeMap<>()).put(e.getId(), e);
        }
        else
        {
            forget(e.getId());
        }
    }

    void forget(long eid)
    {
        queue.expires.remove(eid);
        arrived.remove(eid);
    }

    /**
     * Commit removes the session's held events up to the stamp (all for -1); rollback puts those
     * from the stamp on back onto the queue.
     */
    void settle(StubRealmServer.Session s, long stamp, boolean commit)
    {
        TreeMap<Long, SequencedEvent> mine = held.get(s);
        if (mine == null)
        {
            return;
        }
        Map<Long, SequencedEvent> part = commit ? (stamp == -1 ? mine : mine.headMap(stamp, true)) : mine.tailMap(stamp, true);
        for (SequencedEvent e : part.values())
        {
            if (commit)
            {
                forget(e.getId());
            }
            else
            {
                queue.events.put(e.getId(), e);
            }
        }
        part.clear();
        dispatch();
    }

    /** A session's readers and pops end, and what it held goes back */
    void release(StubRealmServer.Session s)
    {
        pops.removeIf(p -> p.session == s);
        endReaders(s);
    }

    /** A session's readers end, and what it held goes back; its parked pops stay */
    void endReaders(StubRealmServer.Session s)
    {
        readers.removeIf(r -> r.session == s);
        settle(s, Long.MIN_VALUE, false);
        held.remove(s);
    }

    static void pop(StubRealmServer srv, StubRealmServer.Session s, ChannelDescriptor req)
    {
        QueueRequests q = find(srv, s, req);
        Selector.Test[] test = new Selector.Test[1];
        if (q == null || !ChannelRequests.selector(srv, s, req, req.getChannelName(), test))
        {
            return;
        }
        Pop p = q.new Pop(s, req, test[0]);
        q.pops.add(p);
        q.dispatch();
        if (q.pops.contains(p))
        {
            if (req.getSequence() == 0)
            {
                p.end();
            }
            else if (req.getSequence() > 0)
            {
                timer.schedule(p, req.getSequence());
            }
        }
    }

    static void subscribe(StubRealmServer srv, StubRealmServer.Session s, QueueRequests q, NamedRangeEvent req)
    {
        Selector.Test[] test = new Selector.Test[1];
        if (!ChannelRequests.selector(srv, s, req, req.getName(), test))
        {
            return;
        }
        for (Reader r : q.readers)
        {
            if (r.session == s)
            {
                srv.error(s, req, nExceptionFactory.CHANNEL_ALREADY_SUBSCRIBED, "Already reading: " + q.queue.attrs.getName());
                return;
            }
        }
        q.readers.add(q.new Reader(s, (int) req.getKey(), test[0]));
        s.send(req);
        q.dispatch();
    }

    static void unsubscribe(StubRealmServer srv, StubRealmServer.Session s, long uniqueId)
    {
        QueueRequests q = of(srv, srv.byId.get(uniqueId));
        if (q != null)
        {
            q.endReaders(s);
        }
    }

    /** The session is gone: from every queue */
    static void drop(StubRealmServer srv, StubRealmServer.Session s)
    {
        for (StubRealmServer.Channel c : srv.byId.values())
        {
            if (c.queue != null)
            {
                c.queue.release(s);
            }
        }
    }

    /** The queue is deleted: parked pops fail with CHANNEL_NOT_FOUND */
    void deleted()
    {
        for (Pop p : pops)
        {
            p.cancel();
            srv.error(p.session, p.req, nExceptionFactory.CHANNEL_NOT_FOUND, "Queue deleted: " + queue.attrs.getName());
        }
        pops.clear();
        readers.clear();
        held.clear();
    }

    static void transaction(StubRealmServer srv, StubRealmServer.Session s, TimestampFlagEvent req)
    {
        QueueRequests q = find(srv, s, req);
        if (q != null)
        {
            s.send(req);
            q.settle(s, req.getStamp(), req.isFlag());
        }
    }

    /**
     * Readers, events, first and last arrival time and the bytes the events take.
     */
    static void details(StubRealmServer srv, StubRealmServer.Session s, ChannelStatusReply req)
    {
        QueueRequests q = find(srv, s, req);
        if (q == null)
        {
            return;
        }
        q.queue.trim();
        long size = 0;
        for (SequencedEvent e : q.queue.events.values())
        {
            size += e.getSize();
        }
        req.setQueueDepth(q.readers.size() + q.pops.size());
        req.setBatchSize(q.queue.events.size());
        req.setFirstSeq(q.queue.events.isEmpty() ? 0 : q.arrived.getOrDefault(q.queue.events.firstKey(), 0L));
        req.setLastSeq(q.queue.events.isEmpty() ? 0 : q.arrived.getOrDefault(q.queue.events.lastKey(), 0L));
        req.setTimestamp(size);
        s.send(req);
    }

    /**
     * The waiting events that match the selector, from the requested position, one window at a
     * time; nothing is taken off the queue.
     */
    static void peek(StubRealmServer srv, StubRealmServer.Session s, EventBatchReply req)
    {
        QueueRequests q = find(srv, s, req);
        Selector.Test[] test = new Selector.Test[1];
        if (q == null || !ChannelRequests.selector(srv, s, req, req.getLabel(), test))
        {
            return;
        }
        q.queue.trim();
        List<SequencedEvent> all = new ArrayList<>();
        for (SequencedEvent e : q.queue.events.values())
        {
            if (Selector.matches(test[0], e))
            {
                all.add(e);
            }
        }
        int window = req.getToIndex() > 0 ? req.getToIndex() : PEEK_WINDOW;
        int from = Math.min(Math.max(req.getFromIndex(), 0), all.size());
        int to = Math.min(from + window, all.size());
        req.setEvents(to > from ? all.subList(from, to).toArray(new SequencedEvent[0]) : null);
        req.setFromIndex(to);
        req.setComplete(to < all.size());
        req.setToIndex(window);
        s.send(req);
    }

    interface Consumer
    {
        void take(SequencedEvent e);
    }

    /** A pop waiting for an event; the timer ends its wait */
    class Pop extends TimerTask implements Consumer
    {
        final StubRealmServer.Session session;
        final ChannelDescriptor req;
        final Selector.Test selector;

        Pop(StubRealmServer.Session session, ChannelDescriptor req, Selector.Test selector)
        {
            this.session = session;
            this.req = req;
            this.selector = selector;
        }

        public void take(SequencedEvent e)
        {
            cancel();
            pops.remove(this);
            QueueRequests.this.take(session, e, req.getDescriptorFlags() > 0);
            req.setOwner(e);
            session.send(req);
        }

        /** The wait ran out: the reply carries no event */
        void end()
        {
            pops.remove(this);
            session.send(req);
        }

        public void run()
        {
            synchronized (srv)
            {
                if (pops.contains(this))
                {
                    end();
                }
            }
        }
    }

    /** An asynchronous reader; with a window it holds at most that many events at a time */
    class Reader implements Consumer
    {
        final StubRealmServer.Session session;
        final int window;
        final Selector.Test selector;

        Reader(StubRealmServer.Session session, int window, Selector.Test selector)
        {
            this.session = session;
            this.window = window;
            this.selector = selector;
        }

        boolean hasRoom()
        {
            return window <= 0 || !held.containsKey(session) || held.get(session).size() < window;
        }

        public void take(SequencedEvent e)
        {
            QueueRequests.this.take(session, e, window > 0);
            session.send(e);
        }
    }
}
