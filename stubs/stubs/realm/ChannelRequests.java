/*
 * Part of the stand-in for the realm server (see StubRealmServer), which can't be had: the channel
 * requests beyond publish and subscribe. The last EID (3), purges (4) with their notices,
 * acknowledgements (86), named objects (85) that keep a durable position, the iterator (89), joins
 * from one channel to another or to a queue of this realm (25, 26, 29), and the connection
 * listeners (21) told when other sessions subscribe and leave (76). Every method runs under the
 * server's lock.
 */
package stubs.realm;

import com.zalvavio.foundation.CompositeName;
import com.zalvavio.foundation.RangeVector;
import com.zalvavio.nirvana.base.*;
import com.zalvavio.nirvana.client.nJoinInformation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

final class ChannelRequests
{
    /** Ends the waits of iterators, for every stub in this JVM */
    static final Timer timer = new Timer("StubRealmIterateTimer", true);

    private ChannelRequests()
    {
    }

    /** The channel a request names by uniqueId; none is answered with CHANNEL_NOT_FOUND */
    static StubRealmServer.Channel channel(StubRealmServer srv, StubRealmServer.Session s, ChannelEvent req)
    {
        StubRealmServer.Channel c = srv.byId.get(req.getValue());
        if (c == null)
        {
            srv.error(s, req, nExceptionFactory.CHANNEL_NOT_FOUND, "Channel not found: " + req.getValue());
        }
        return c;
    }

    /**
     * Puts the selector's test in test[0]; one that can't be parsed is answered with
     * SELECTOR_PARSER and gives false.
     */
    static boolean selector(StubRealmServer srv, StubRealmServer.Session s, ChannelEvent req, String text, Selector.Test[] test)
    {
        try
        {
            test[0] = Selector.parse(text);
            return true;
        }
        catch (IllegalArgumentException e)
        {
            srv.error(s, req, nExceptionFactory.SELECTOR_PARSER, e.getMessage());
            return false;
        }
    }

    static Named named(StubRealmServer.Channel c, long id)
    {
        for (Named n : c.named.values())
        {
            if (n.id == id)
            {
                return n;
            }
        }
        return null;
    }

    /**
     * The last EID given out, and the number of events stored.
     */
    static void lastEid(StubRealmServer srv, StubRealmServer.Session s, SequenceOffsetMessage req)
    {
        StubRealmServer.Channel c = channel(srv, s, req);
        if (c != null)
        {
            c.trim();
            req.setSequence(c.nextEid - 1);
            req.setCount(c.events.size());
            s.send(req);
        }
    }

    /**
     * Removes the stored events from start to end that match the selector; the subscribers of
     * other sessions are told (a watcher hears it as purge(start, end, selector)). The purging
     * session has the reply: a synchronous purge's answers the caller, an asynchronous one's
     * arrives unmatched and serves as its notice.
     */
    static void purge(StubRealmServer srv, StubRealmServer.Session s, SubscriptionEvent req)
    {
        StubRealmServer.Channel c = channel(srv, s, req);
        Selector.Test[] test = new Selector.Test[1];
        if (c == null || !selector(srv, s, req, req.getLabel(), test))
        {
            return;
        }
        if (req.getStartSeq() <= req.getEndSeq())
        {
            for (Iterator<SequencedEvent> i = c.events.subMap(req.getStartSeq(), true, req.getEndSeq(), true).values().iterator(); i.hasNext(); )
            {
                SequencedEvent e = i.next();
                if (Selector.matches(test[0], e))
                {
                    i.remove();
                    c.expires.remove(e.getId());
                }
            }
        }
        s.send(req);
        SubscriptionEvent notice = new SubscriptionEvent(c.attrs, req.getStartSeq(), req.getEndSeq(), req.getLabel(), req.isDurable());
        notice.setId(0);
        for (StubRealmServer.Subscription sub : c.subs)
        {
            if (sub.session != s)
            {
                sub.session.send(notice);
            }
        }
    }

    /**
     * An ack of a named object's event moves its position up to there; a rollback (a negative EID)
     * moves it back to just before and sends the event again in the reply. Other acks change
     * nothing.
     */
    static void ack(StubRealmServer srv, StubRealmServer.Session s, ContainerEvent req)
    {
        StubRealmServer.Channel c = channel(srv, s, req);
        if (c == null)
        {
            return;
        }
        Named n = req.getEndSeq() >= 0 && req.getStartSeq() != Long.MIN_VALUE ? named(c, req.getEndSeq()) : null;
        if (n != null && req.getStartSeq() >= 0)
        {
            n.position = Math.max(n.position, req.getStartSeq());
        }
        else if (n != null)
        {
            n.position = -req.getStartSeq() - 1;
            req.setPayload(c.events.get(-req.getStartSeq()));
        }
        s.send(req);
    }

    /**
     * Named objects of a channel: create (0), delete (1), look up one or all (2), unbind (3).
     */
    static void named(StubRealmServer srv, StubRealmServer.Session s, DestinationDefinition req)
    {
        StubRealmServer.Channel c = channel(srv, s, req);
        if (c == null)
        {
            return;
        }
        String name = req.getName();
        boolean all = req.getType() == 2 && (name == null || name.isEmpty());
        Named n = req.getType() == 0 || req.getType() == 2 ? (all ? null : c.named.get(name)) : named(c, req.getLastAccess());
        if (req.getType() == 0 && n != null)
        {
            srv.error(s, req, nExceptionFactory.NAME_ALREADY_BOUND, "Name already bound: " + name);
            return;
        }
        if (req.getType() != 0 && n == null && !all)
        {
            srv.error(s, req, nExceptionFactory.NAME_DOES_NOT_EXIST, "No such named object: " + (name != null ? name : req.getLastAccess()));
            return;
        }
        List<Named> members = new ArrayList<>();
        switch (req.getType())
        {
            case 0:
                // isCompressed is the persistent flag, cluster wide is shared
                n = new Named(name, ++srv.lastUniqueId, req.isCompressed(), req.isClusterWide());
                c.named.put(n.name, n);
                members.add(n);
                break;
            case 1:
                c.named.remove(n.name);
                break;
            case 2:
                members.addAll(n != null ? List.of(n) : c.named.values());
                break;
            default:
                n.boundTo = null;
        }
        if (!members.isEmpty())
        {
            RangeVector v = new RangeVector();
            for (Named m : members)
            {
                v.add(req.createMember(m.name, m.id, m.position, m.persistent, m.shared));
            }
            req.setMembers(v);
        }
        s.send(req);
    }

    /**
     * Before a subscription starts: its selector, and the named object it resumes (the offset
     * carries the object's id). False when the reply was an error.
     */
    static boolean prepare(StubRealmServer srv, StubRealmServer.Session s, StubRealmServer.Subscription sub, NamedRangeEvent req)
    {
        Selector.Test[] test = new Selector.Test[1];
        if (!selector(srv, s, req, req.getName(), test))
        {
            return false;
        }
        sub.selector = test[0];
        if (req.getOffset() >= 0)
        {
            Named n = named(sub.channel, req.getOffset());
            if (n == null)
            {
                srv.error(s, req, nExceptionFactory.NAME_DOES_NOT_EXIST, "No such named object: " + req.getOffset());
                return false;
            }
            if (n.boundTo != null && n.boundTo != s && !n.shared)
            {
                srv.error(s, req, nExceptionFactory.CHANNEL_ALREADY_SUBSCRIBED, "Named object in use: " + n.name);
                return false;
            }
            n.boundTo = s;
            sub.named = n;
            sub.next = n.position + 1;
        }
        return true;
    }

    /**
     * Iterates the stored events that match the selector: first (0), last (1), the next after the
     * position (2, waiting for one to be published when asked to), the previous (3). A named
     * object's iterator goes on after its position.
     */
    static void iterate(StubRealmServer srv, StubRealmServer.Session s, ChannelIterate req)
    {
        StubRealmServer.Channel c = channel(srv, s, req);
        Selector.Test[] test = new Selector.Test[1];
        if (c == null || !selector(srv, s, req, req.getSelector(), test))
        {
            return;
        }
        c.trim();
        long position = req.getPosition();
        Iterable<SequencedEvent> events;
        switch (req.getMode())
        {
            case 0:
                events = c.events.values();
                break;
            case 1:
                events = c.events.descendingMap().values();
                break;
            case 2:
                Named n = req.getSubscriptionId() >= 0 ? named(c, req.getSubscriptionId()) : null;
                position = n != null ? Math.max(position, n.position) : position;
                events = c.events.tailMap(position, false).values();
                break;
            default:
                events = c.events.headMap(position, false).descendingMap().values();
        }
        SequencedEvent found = null;
        for (SequencedEvent e : events)
        {
            if (Selector.matches(test[0], e))
            {
                found = e;
                break;
            }
        }
        if (found == null && req.getMode() == 2 && req.getTimeout() > 0)
        {
            // reply a little before the client gives up
            Wait w = new Wait(srv, s, c, req, test[0], position);
            c.waits.add(w);
            timer.schedule(w, Math.max(1, req.getTimeout() - Math.min(100, req.getTimeout() / 10)));
            return;
        }
        req.setOwner(found);
        s.send(req);
    }

    /**
     * After an event is stored on a channel: iterators waiting for it get it, and the joins pass it
     * on (the publish request, pointed at each destination in turn).
     */
    static void published(StubRealmServer srv, StubRealmServer.Session s, StubRealmServer.Channel c, BasicPublishEvent evt, SequencedEvent stored)
    {
        for (Iterator<Wait> i = c.waits.iterator(); i.hasNext(); )
        {
            Wait w = i.next();
            if (stored.getId() > w.position && Selector.matches(w.selector, stored))
            {
                i.remove();
                w.cancel();
                w.req.setOwner(stored);
                w.session.send(w.req);
            }
        }
        for (Join j : new ArrayList<>(c.joins))
        {
            if (j.realm != null && Selector.matches(j.selector, stored))
            {
                j.lastEid = stored.getId();
                srv.realms.forward(srv, j.realm, j.destination, evt);
            }
            else if (srv.byId.containsKey(j.destination) && Selector.matches(j.selector, stored))
            {
                j.lastEid = stored.getId();
                evt.setEventId(j.destination);
                srv.publish(s, evt);
            }
        }
        evt.setEventId(c.attrs.getUniqueId());
    }

    /**
     * A join from this channel to another channel or queue of this realm.
     */
    static void join(StubRealmServer srv, StubRealmServer.Session s, JoinRequestEvent req)
    {
        StubRealmServer.Channel c = channel(srv, s, req);
        Selector.Test[] test = new Selector.Test[1];
        if (c == null || !selector(srv, s, req, req.getKey(), test))
        {
            return;
        }
        nChannelAttributes to = req.getDestination();
        if (to.getRealm() != null && !srv.realmName.equalsIgnoreCase(to.getRealm().getName()))
        {
            RealmRequests.join(srv, s, req, c, test[0]);
            return;
        }
        StubRealmServer.Channel dest = to.getUniqueId() != -1 ? srv.byId.get(to.getUniqueId()) : srv.byName.get(to.getName());
        if (dest == null)
        {
            srv.error(s, req, nExceptionFactory.CHANNEL_NOT_FOUND, "Channel not found: " + to.getName());
            return;
        }
        for (Join j : c.joins)
        {
            if (j.realm == null && j.destination == dest.attrs.getUniqueId())
            {
                srv.error(s, req, nExceptionFactory.DUPLICATE_JOIN, "Already joined: " + c.attrs.getName() + " to " + dest.attrs.getName());
                return;
            }
        }
        c.joins.add(new Join(dest, req.getPriority(), req.getKey(), test[0]));
        s.send(req);
    }

    /** Removes the join to the destination named, or given by its attributes */
    static void deleteJoin(StubRealmServer srv, StubRealmServer.Session s, DelJoin req)
    {
        StubRealmServer.Channel c = channel(srv, s, req);
        if (c != null)
        {
            String name = (req.getAttributes() != null ? req.getAttributes().getName() : req.getName()).replaceFirst("^/", "");
            c.joins.removeIf(j -> j.name.replaceFirst("^/", "").equals(name));
            s.send(req);
        }
    }

    /** The joins from this channel, or none */
    static void joins(StubRealmServer srv, StubRealmServer.Session s, JoinInfoReply req)
    {
        StubRealmServer.Channel c = channel(srv, s, req);
        if (c == null)
        {
            return;
        }
        if (!c.joins.isEmpty())
        {
            nJoinInformation[] infos = new nJoinInformation[c.joins.size()];
            for (int i = 0; i < infos.length; i++)
            {
                Join j = c.joins.get(i);
                infos[i] = new nJoinInformation(j.name, j.hops, j.selectorText, true, j.lastEid);
            }
            req.setJoinInfos(infos);
        }
        s.send(req);
    }

    /** The session starts or stops hearing who subscribes to the channel; no reply */
    static void connectionListener(StubRealmServer srv, StubRealmServer.Session s, ConnectionListener req)
    {
        StubRealmServer.Channel c = srv.byId.get(req.getValue());
        if (c != null)
        {
            c.connectionListeners.remove(s);
            if (req.isEnabled())
            {
                c.connectionListeners.add(s);
            }
        }
    }

    /**
     * A subscription began (joined) or ended: the channel's connection listeners in other
     * sessions are told; at the end its named object is free again.
     */
    static void connection(StubRealmServer srv, StubRealmServer.Subscription sub, boolean joined)
    {
        if (!joined && sub.named != null && sub.named.boundTo == sub.session)
        {
            sub.named.boundTo = null;
        }
        String id = String.valueOf(sub.session.baseId);
        for (StubRealmServer.Session other : sub.channel.connectionListeners)
        {
            if (other != sub.session)
            {
                ConnectionUpdate u = joined ? new ConnectionUpdate(sub.channel.attrs, "", sub.channel.attrs.getName(), new CompositeName(srv.realmName), id, "")
                        : new ConnectionUpdate(sub.channel.attrs, id, "");
                u.setId(0);
                other.send(u);
            }
        }
    }

    /** A durable position on a channel, bound to the session that subscribes through it */
    static final class Named
    {
        final String name;
        final long id;
        final boolean persistent;
        final boolean shared;
        /** The last EID acknowledged */
        long position = -1;
        StubRealmServer.Session boundTo;

        Named(String name, long id, boolean persistent, boolean shared)
        {
            this.name = name;
            this.id = id;
            this.persistent = persistent;
            this.shared = shared;
        }
    }

    /** Events published on a channel are published again on the destination */
    static final class Join
    {
        final long destination;
        final String name;
        final int hops;
        final String selectorText;
        final Selector.Test selector;
        long lastEid = -1;
        /** The bound realm the destination is on, null for this one (RealmRequests) */
        String realm;

        Join(StubRealmServer.Channel destination, int hops, String selectorText, Selector.Test selector)
        {
            this.destination = destination.attrs.getUniqueId();
            this.name = destination.attrs.getName();
            this.hops = hops;
            this.selectorText = selectorText;
            this.selector = selector;
        }
    }

    /** An iterator's getNext waiting for an event; the timer ends its wait with none */
    static final class Wait extends TimerTask
    {
        final StubRealmServer srv;
        final StubRealmServer.Session session;
        final StubRealmServer.Channel channel;
        final ChannelIterate req;
        final Selector.Test selector;
        final long position;

        Wait(StubRealmServer srv, StubRealmServer.Session session, StubRealmServer.Channel channel, ChannelIterate req, Selector.Test selector, long position)
        {
            this.srv = srv;
            this.session = session;
            this.channel = channel;
            this.req = req;
            this.selector = selector;
            this.position = position;
        }

        public void run()
        {
            synchronized (srv)
            {
                if (channel.waits.remove(this))
                {
                    session.send(req);
                }
            }
        }
    }
}
