/*
 * Stands in for the realm server, which can't be had: a small working replacement that listens on
 * loopback (127.0.0.1) for the nsp scheme and keeps its channels and events in memory. It is not
 * the real server. It reads and writes events with the project's own packet classes (EventType)
 * and streams (BinaryReader, EncodingOutputStream), in the order the client uses them.
 */
package stubs.realm;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.CompositeName;
import com.zalvavio.foundation.EncodingOutputStream;
import com.zalvavio.foundation.ExternalFactory;
import com.zalvavio.foundation.RangeVector;
import com.zalvavio.nirvana.base.*;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class StubRealmServer implements Runnable
{
    /** Largest string or byte array either side may send; told to the client in the handshake */
    public static final int BUFFER_SIZE = 10485760;

    final String realmName;
    final ServerSocket server;
    final ExternalFactory factory = EventType.getDefaultInstance();

    final Map<String, Channel> byName = new HashMap<>();
    final Map<Long, Channel> byId = new TreeMap<>();
    final List<Session> sessions = new ArrayList<>();
    long lastUniqueId = 0;
    long lastSession = 0;
    final RealmRequests realms = new RealmRequests();
    final TransactionRequests transactions = new TransactionRequests(this);
    /** Other servers told to clients in the handshake, comma-separated; see ReconnectSupport */
    String serverList = "";

    /**
     * Binds 127.0.0.1 at once; port 0 takes a free port, see getPort.
     */
    public StubRealmServer(int port, String realmName) throws IOException
    {
        this.realmName = realmName;
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    public String getUrl()
    {
        return "nsp://127.0.0.1:" + getPort();
    }

    public StubRealmServer start()
    {
        Thread t = new Thread(this, "StubRealmServer-" + getPort());
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void stop()
    {
        try
        {
            server.close();
        }
        catch (IOException e)
        {
        }
        synchronized (this)
        {
            transactions.stop();
            for (Session s : new ArrayList<>(sessions))
            {
                drop(s);
            }
        }
    }

    public void run()
    {
        accept(server);
    }

    /**
     * Runs a session for each connection the listener accepts, until it is closed; the TLS
     * listener hands its own here.
     */
    void accept(ServerSocket listener)
    {
        while (!listener.isClosed())
        {
            try
            {
                Socket socket = listener.accept();
                serve(new Session(socket), "StubRealmSession-" + socket.getPort());
            }
            catch (IOException e)
            {
                // closed by stop()
            }
        }
    }

    /**
     * Runs a session on a thread of its own; the listeners of the other schemes hand theirs here.
     */
    void serve(Session s, String name)
    {
        Thread t = new Thread(s, name);
        t.setDaemon(true);
        t.start();
    }

    /**
     * One request from a session, in the order it was read.
     */
    synchronized void handle(Session s, Packet p)
    {
        switch (p.getFlags())
        {
            case EventType.SERVER_HANDSHAKE:
                handshake(s, (ClientInfo) p);
                break;
            case EventType.HEARTBEAT:
            case EventType.TYPE_36:
                break;
            case EventType.SERVER_DISCONNECT:
                drop(s);
                break;
            case EventType.CLIENT_HEARTBEAT:
                ((CounterMessage) p).setCount(System.currentTimeMillis());
                s.send(p);
                break;
            case EventType.MAKE:
                make(s, (ChannelRangeUser) p);
                break;
            case EventType.FIND:
                find(s, (ChannelUser) p);
                break;
            case EventType.DELETE:
                delete(s, (ChannelUser) p);
                break;
            case EventType.CHANNEL_LIST:
                list(s, (AttributesListMessage) p);
                break;
            case EventType.PUBLISH_REQUEST:
                publish(s, (BasicPublishEvent) p);
                break;
            case EventType.SUBSCRIBE:
                subscribe(s, (NamedRangeEvent) p);
                break;
            case EventType.UNSUBSCRIBE:
                unsubscribe(s, ((ChannelEvent) p).getValue());
                break;
            case EventType.FLOW_CONTROL:
                flowControl(s, (FlagMessage) p);
                break;
            case EventType.GET_REALM:
                RealmRequests.get(this, s, (GetRealm) p);
                break;
            case EventType.ADD_REALM:
                RealmRequests.add(this, s, (RealmUser) p);
                break;
            case EventType.DEL_REALM:
                RealmRequests.delete(this, s, (StringMessage) p);
                break;
            case EventType.TX_PUBLISH_REQUEST:
                transactions.append(s, (EntryListRecord) p);
                break;
            case EventType.TX_COMMIT:
                transactions.commitBatch(s, (NestedEventBatch) p);
                break;
            case EventType.COMMIT:
                transactions.commit(s, (RangeRequest) p);
                break;
            case EventType.ABORT:
                transactions.abort(s, (RangeEvent) p);
                break;
            case EventType.IS_COMMITTED:
                transactions.status(s, (ConsumerState) p);
                break;
            case EventType.POP:
                QueueRequests.pop(this, s, (ChannelDescriptor) p);
                break;
            case EventType.QUEUE_DETAILS:
                QueueRequests.details(this, s, (ChannelStatusReply) p);
                break;
            case EventType.PEEK:
                QueueRequests.peek(this, s, (EventBatchReply) p);
                break;
            case EventType.QUEUE_TRANSACTION:
                QueueRequests.transaction(this, s, (TimestampFlagEvent) p);
                break;
            case EventType.LAST_EID:
                ChannelRequests.lastEid(this, s, (SequenceOffsetMessage) p);
                break;
            case EventType.PURGE:
                ChannelRequests.purge(this, s, (SubscriptionEvent) p);
                break;
            case EventType.ACK_EVENT:
                ChannelRequests.ack(this, s, (ContainerEvent) p);
                break;
            case EventType.NAMED_SUB_MGR:
                ChannelRequests.named(this, s, (DestinationDefinition) p);
                break;
            case EventType.CHANNEL_ITERATE:
                ChannelRequests.iterate(this, s, (ChannelIterate) p);
                break;
            case EventType.ADD_JOIN:
                ChannelRequests.join(this, s, (JoinRequestEvent) p);
                break;
            case EventType.DEL_JOIN:
                ChannelRequests.deleteJoin(this, s, (DelJoin) p);
                break;
            case EventType.GET_JOIN:
                ChannelRequests.joins(this, s, (JoinInfoReply) p);
                break;
            case EventType.CONNECTION_LISTENER:
                ChannelRequests.connectionListener(this, s, (ConnectionListener) p);
                break;
            default:
                // a request this server does not know must not leave the client waiting
                if (p instanceof SequencedMessage && p.isAsyncFlag())
                {
                    error(s, p, -1, "Not supported by the stub realm server: type " + p.getFlags());
                }
        }
    }

    void handshake(Session s, ClientInfo info)
    {
        if (info.getRequestId() != 0)
        {
            s.baseId = info.getRequestId();
        }
        info.setRequestId(s.baseId);
        info.setCreationTime(System.currentTimeMillis());
        info.setExpiryTime(BUFFER_SIZE);
        info.setUserName(realmName);
        info.setApplicationName(s.remoteHost);
        info.setHostName(s.localHost);
        info.setClientTag(serverList);
        s.send(info);
    }

    void make(Session s, ChannelRangeUser req)
    {
        nChannelAttributes a = req.getAttributes();
        if (RealmRequests.redirect(this, s, req, a.getName()))
        {
            return;
        }
        if (byName.containsKey(a.getName()))
        {
            error(s, req, nExceptionFactory.CHANNEL_ALREADY_EXISTS, "Channel already exists: " + a.getName());
            return;
        }
        Channel c = new Channel(a, ++lastUniqueId, Math.max(req.getStart(), -1) + 1);
        byName.put(a.getName(), c);
        byId.put(c.attrs.getUniqueId(), c);
        s.send(req);
    }

    Channel lookup(Session s, ChannelUser req)
    {
        nChannelAttributes a = req.getAttributes();
        Channel c = a.getUniqueId() != -1 ? byId.get(a.getUniqueId()) : byName.get(a.getName());
        if (c == null)
        {
            error(s, req, nExceptionFactory.CHANNEL_NOT_FOUND, "Channel not found: " + a.getName());
            return null;
        }
        req.setAttributes(c.attrs);
        return c;
    }

    void find(Session s, ChannelUser req)
    {
        if (!RealmRequests.redirect(this, s, req, req.getAttributes().getName()) && lookup(s, req) != null)
        {
            s.send(req);
        }
    }

    /**
     * Subscribers are told before the reply, so a session that deletes a channel it listens to
     * gets the notice too.
     */
    void delete(Session s, ChannelUser req)
    {
        Channel c = RealmRequests.redirect(this, s, req, req.getAttributes().getName()) ? null : lookup(s, req);
        if (c == null)
        {
            return;
        }
        byName.remove(c.attrs.getName());
        byId.remove(c.attrs.getUniqueId());
        if (c.queue != null)
        {
            c.queue.deleted();
        }
        SimpleChannelUser notice = new SimpleChannelUser(c.attrs);
        notice.setId(0);
        for (Subscription sub : c.subs)
        {
            sub.session.subs.remove(c.attrs.getUniqueId());
            sub.session.send(notice);
        }
        s.send(req);
    }

    void list(Session s, AttributesListMessage req)
    {
        // names are compared without a leading '/': the client drops it from one-level names
        String name = req.getName() == null ? null : req.getName().replaceFirst("^/", "");
        RangeVector list = new RangeVector();
        for (Channel c : byId.values())
        {
            String n = c.attrs.getName().replaceFirst("^/", "");
            if (name == null || n.equals(name) || n.startsWith(name + "/"))
            {
                list.add(c.attrs);
            }
        }
        req.setAttributesList(list);
        s.send(req);
    }

    void publish(Session s, BasicPublishEvent evt)
    {
        Channel c = byId.get(evt.getEventId());
        if (c == null)
        {
            TextCountMessage err = new TextCountMessage(nExceptionFactory.CHANNEL_NOT_FOUND, "Channel not found: " + evt.getEventId(), 0);
            s.send(err);
            return;
        }
        if (QueueRequests.of(this, c) != null)
        {
            c.queue.push(evt);
            return;
        }
        SequencedEvent stored = new SequencedEvent(evt);
        stored.setId(c.nextEid++);
        long ttl = evt.getTimeStamp() > 0 ? evt.getTimeStamp() : c.attrs.getTtl();
        c.events.put(stored.getId(), stored);
        c.expires.put(stored.getId(), ttl > 0 ? System.currentTimeMillis() + ttl : Long.MAX_VALUE);
        c.trim();
        for (Subscription sub : c.subs)
        {
            sub.deliver();
        }
        ChannelRequests.published(this, s, c, evt, stored);
    }

    void subscribe(Session s, NamedRangeEvent req)
    {
        Channel c = byId.get(req.getValue());
        if (c == null)
        {
            error(s, req, nExceptionFactory.CHANNEL_NOT_FOUND, "Channel not found: " + req.getValue());
            return;
        }
        if (QueueRequests.of(this, c) != null)
        {
            QueueRequests.subscribe(this, s, c.queue, req);
            return;
        }
        if (s.subs.containsKey(req.getValue()))
        {
            error(s, req, nExceptionFactory.CHANNEL_ALREADY_SUBSCRIBED, "Already subscribed: " + c.attrs.getName());
            return;
        }
        Subscription sub = new Subscription(s, c, req.getKey() >= 0 ? req.getKey() : c.nextEid);
        if (!ChannelRequests.prepare(this, s, sub, req))
        {
            return;
        }
        c.subs.add(sub);
        s.subs.put(req.getValue(), sub);
        s.send(req);
        ChannelRequests.connection(this, sub, true);
        c.trim();
        sub.deliver();
    }

    void unsubscribe(Session s, long uniqueId)
    {
        QueueRequests.unsubscribe(this, s, uniqueId);
        Subscription sub = s.subs.remove(uniqueId);
        if (sub != null)
        {
            sub.channel.subs.remove(sub);
            ChannelRequests.connection(this, sub, false);
        }
    }

    /**
     * Disabled means the client's backlog is full: stop pushing that channel until it is enabled
     * again, then catch up from the stored events.
     */
    void flowControl(Session s, FlagMessage flag)
    {
        Subscription sub = s.subs.get(flag.getChannelId());
        if (sub != null)
        {
            sub.paused = !flag.isEnabled();
            sub.deliver();
        }
    }

    void error(Session s, Packet req, int code, String text)
    {
        s.send(new TextCountMessage(code, text, ((SequencedMessage) req).getMessageId()));
    }

    void drop(Session s)
    {
        for (Subscription sub : s.subs.values())
        {
            sub.channel.subs.remove(sub);
            ChannelRequests.connection(this, sub, false);
        }
        s.subs.clear();
        QueueRequests.drop(this, s);
        sessions.remove(s);
        s.close();
    }

    class Channel
    {
        final nChannelAttributes attrs;
        long nextEid;
        final TreeMap<Long, SequencedEvent> events = new TreeMap<>();
        final Map<Long, Long> expires = new HashMap<>();
        final List<Subscription> subs = new ArrayList<>();
        /** The queue side, for a channel in queue mode (QueueRequests.of) */
        QueueRequests queue;
        /** Named objects by name, joins to other channels, sessions told of connections, iterators waiting (ChannelRequests) */
        final Map<String, ChannelRequests.Named> named = new TreeMap<>();
        final List<ChannelRequests.Join> joins = new ArrayList<>();
        final List<Session> connectionListeners = new ArrayList<>();
        final List<ChannelRequests.Wait> waits = new ArrayList<>();

        Channel(nChannelAttributes attrs, long uniqueId, long firstEid)
        {
            this.attrs = attrs;
            this.nextEid = firstEid;
            attrs.setUniqueId(uniqueId);
        }

        /** Drops events past their TTL, then the oldest beyond the capacity */
        void trim()
        {
            long now = System.currentTimeMillis();
            for (Iterator<Long> i = events.keySet().iterator(); i.hasNext(); )
            {
                Long eid = i.next();
                if (expires.get(eid) <= now)
                {
                    i.remove();
                    expires.remove(eid);
                }
            }
            while (attrs.getCapacity() > 0 && events.size() > attrs.getCapacity())
            {
                expires.remove(events.pollFirstEntry().getKey());
            }
        }
    }

    class Subscription
    {
        final Session session;
        final Channel channel;
        long next;
        boolean paused;
        /** Only events that pass it are sent; null passes all (ChannelRequests.prepare) */
        Selector.Test selector;
        /** The named object resumed, if any */
        ChannelRequests.Named named;

        Subscription(Session session, Channel channel, long next)
        {
            this.session = session;
            this.channel = channel;
            this.next = next;
        }

        /** Sends the stored events from next on, unless paused */
        void deliver()
        {
            if (paused)
            {
                return;
            }
            for (SequencedEvent e : channel.events.tailMap(next).values())
            {
                if (Selector.matches(selector, e))
                {
                    session.send(e);
                }
            }
            next = Math.max(next, channel.nextEid);
        }
    }

    class Session implements Runnable
    {
        final InputStream rawIn;
        final OutputStream rawOut;
        final Closeable link;
        final String remoteHost;
        final String localHost;
        volatile boolean closed;
        final Map<Long, Subscription> subs = new HashMap<>();
        long baseId;
        EncodingOutputStream out;

        Session(Socket socket) throws IOException
        {
            this(socket.getInputStream(), socket.getOutputStream(), socket,
                 socket.getInetAddress().getHostAddress(), socket.getLocalAddress().getHostAddress());
        }

        /**
         * A session over any pair of streams; closing link ends both.
         */
        Session(InputStream rawIn, OutputStream rawOut, Closeable link, String remoteHost, String localHost)
        {
            this.rawIn = rawIn;
            this.rawOut = rawOut;
            this.link = link;
            this.remoteHost = remoteHost;
            this.localHost = localHost;
        }

        public void run()
        {
            try
            {
                // subject name, fixed-width encoding, read without buffering past it
                InputStream raw = rawIn;
                new CompositeName().readFrom(new BinaryReader(raw));
                rawOut.write(1);
                rawOut.flush();
                if (raw.read() != EventType.slotC)
                {
                    close();
                    return;
                }
                BinaryReader in = new BinaryReader(new BufferedInputStream(raw), factory, BUFFER_SIZE, true);
                out = new EncodingOutputStream(rawOut, factory, true);
                synchronized (StubRealmServer.this)
                {
                    baseId = ++lastSession * 1000000000L;
                    sessions.add(this);
                }
                while (!closed)
                {
                    Packet p = (Packet) factory.create(in.readInt());
                    p.readFrom(in);
                    handle(this, p);
                }
            }
            catch (Exception e)
            {
                // end of stream or a broken connection
            }
            synchronized (StubRealmServer.this)
            {
                drop(this);
            }
        }

        void send(Packet p)
        {
            try
            {
                synchronized (this)
                {
                    out.writeEvent(p);
                    out.flush();
                }
            }
            catch (IOException e)
            {
                close();
            }
        }

        void close()
        {
            closed = true;
            try
            {
                link.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Usage: StubRealmServer [port [realmName]], port 9000 and realm stubrealm by default. The
     * other schemes listen when their port is set: -Dstubs.realm.nsps=, -Dstubs.realm.nhp= (nhp
     * and nhpm), -Dstubs.realm.nhps= (nhps and nhpsm); TLS takes -Dstubs.realm.keyStore= and
     * -Dstubs.realm.keyStorePassword=.
     */
    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        String name = args.length > 1 ? args[1] : "stubrealm";
        StubRealmServer stub = new StubRealmServer(port, name);
        System.out.println("Stub realm server " + name + " listening on " + stub.getUrl());
        if (Integer.getInteger("stubs.realm.nsps") != null)
        {
            System.out.println("  and on " + new TlsListener(stub, Integer.getInteger("stubs.realm.nsps")).start().getUrl());
        }
        for (String scheme : new String[] {"nhp", "nhps"})
        {
            if (Integer.getInteger("stubs.realm." + scheme) != null)
            {
                HttpListener http = new HttpListener(stub, Integer.getInteger("stubs.realm." + scheme), scheme.equals("nhps")).start();
                System.out.println("  and on " + http.getUrl(false) + " and " + http.getUrl(true));
            }
        }
        stub.run();
    }
}
