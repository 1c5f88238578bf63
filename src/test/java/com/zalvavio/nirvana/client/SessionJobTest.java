/*
 * Tests two layers. Against one stub realm, the first tests check the session life cycle: the four
 * factory create forms, user names, server time and traffic counters, pause and resume,
 * unsolicited errors sent to an async listener, rules for adding and removing queue listeners, and
 * how closing or shutting down changes the factory's count of vended sessions. The rest test
 * NetConnection directly over an in-memory ChannelDriver. A factory gives every message type 1,
 * and a proxy Message takes 200 ms to write. These check that each wait is reported against its
 * own limit, that a driver without streams refuses sends, and what an unthreaded send writes.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.ExternalFactory;
import com.zalvavio.foundation.FlowControlSettings;
import com.zalvavio.foundation.Message;
import com.zalvavio.foundation.NetConnection;
import com.zalvavio.foundation.QueueThresholdListener;
import com.zalvavio.foundation.drivers.ChannelDriver;
import com.zalvavio.foundation.drivers.Endpoint;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.realm.StubRealmServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class SessionJobTest
{
    StubRealmServer stub;

    @BeforeEach
    void start() throws Exception
    {
        stub = new StubRealmServer(0, "testrealm").start();
    }

    @AfterEach
    void stop()
    {
        nSessionFactory.shutdown();
        stub.stop();
    }

    /**
     * tryAgain answers false, so a session with this handler never retries.
     */
    static final nReconnectHandler RECON = new nReconnectHandler()
    {
        public void disconnected(nSession session) {}
        public void reconnected(nSession session) {}
        public boolean tryAgain(nSession session) { return false; }
    };

    /**
     * Does nothing; the same instance is added and removed twice to test the duplicate rules.
     */
    static final nConnectionQueueListener QUEUE = new nConnectionQueueListener()
    {
        public void reachedLWM(long lowWaterMark, int queueSize) {}
        public void reachedHWM(long highWaterMark, int queueSize) {}
        public void reachedAccessWaitLimit(long waitMillis, int queueSize, long sent, long received) {}
        public void reachedPushWaitLimit(long waitMillis, int queueSize, long sent, long received) {}
        public void reachedQueueBlockLimit(long blockedMillis, int queueSize, long sent, long received) {}
        public void queueUnBlocked(long blockedMillis, int queueSize, long sent, long received) {}
    };

    @Test
    void sessionConnectsReportsPausesListensAndCloses() throws Exception
    {
        nSessionAttributes sa = new nSessionAttributes(stub.getUrl());
        nSession plain = nSessionFactory.create(sa);
        nSession handled = nSessionFactory.create(sa, RECON);
        nSession named = nSessionFactory.create(sa, "alice");
        // The four create forms: plain, with a handler, with a user name, and with both.
        nSession both = nSessionFactory.create(sa, RECON, "bob");
        for (nSession s : new nSession[] {plain, handled, named, both})
        {
            s.init();
            assertTrue(s.isConnected());
            assertEquals("testrealm", s.getServerRealmName());
        }
        // Four sessions are vended and none is closed yet.
        assertEquals(4, nSessionFactory.getNoVended());
        assertNotEquals(plain.getId(), handled.getId());
        // Without a given name the subject's user is the JVM's user.name; with one, it is that
        // name.
        assertEquals(System.getProperty("user.name"), plain.getSubject()[0].getUser());
        assertEquals("alice", named.getSubject()[0].getUser());

        long before = System.currentTimeMillis();
        long time = plain.getServerTime();
        // The stub shares this clock, so its time must fall between the two local readings.
        assertTrue(time >= before && time <= System.currentTimeMillis(), "server time " + time);
        assertTrue(plain.getOutputByteCount() > 0 && plain.getInputByteCount() > 0);
        // One round trip is enough for every byte and event counter to be positive.
        assertTrue(plain.getSentEventCount() > 0 && plain.getReceivedEventCount() > 0);

        plain.pause(true);
        assertTrue(plain.isPaused());
        // While paused, requests fail with nSessionPausedException until resume.
        assertThrows(nSessionPausedException.class, plain::getServerTime);
        plain.resume();
        assertTrue(plain.getServerTime() > 0);

        // an error that no request asked for: publishing to a channel another session deleted
        BlockingQueue<nBaseClientException> errors = new ArrayBlockingQueue<>(5);
        // Errors that answer no request go to this listener.
        handled.addAsyncExceptionListener(errors::add);
        nChannelAttributes ca = new nChannelAttributes("async", 10, 0, nChannelAttributes.SIMPLE_TYPE);
        nChannel mine = handled.createChannel(ca);
        // plain deletes the channel that handled created, so handled's next publish fails on the
        // server.
        plain.deleteChannel(ca);
        mine.publish(new nConsumeEvent("tag", new byte[] {1}));
        assertInstanceOf(nChannelNotFoundException.class, errors.poll(5, TimeUnit.SECONDS));

        handled.addConnectionQueueListener(QUEUE);
        // Adding a listener already added, or removing one already removed, throws
        // nIllegalArgumentException.
        assertThrows(nIllegalArgumentException.class, () -> handled.addConnectionQueueListener(QUEUE));
        handled.removeConnectionQueueListener(QUEUE);
        assertThrows(nIllegalArgumentException.class, () -> handled.removeConnectionQueueListener(QUEUE));

        plain.close();
        assertFalse(plain.isConnected());
        nSessionFactory.close(named);
        // Closing plain and named through either route leaves 4 - 2 = 2 vended; shutdown then
        // closes the rest, both included.
        assertEquals(2, nSessionFactory.getNoVended());
        nSessionFactory.shutdown();
        assertEquals(0, nSessionFactory.getNoVended());
        assertFalse(both.isConnected());
    }

    @Test
    void unreachableRealmSecondInitAndClosedSession() throws Exception
    {
        // The socket is closed on leaving the block, so nothing listens on this port.
        int free;
        try (ServerSocket s = new ServerSocket(0))
        {
            free = s.getLocalPort();
        }
        nSession nowhere = nSessionFactory.create(new nSessionAttributes("nsp://127.0.0.1:" + free));
        assertThrows(nRealmUnreachableException.class, nowhere::init);

        nSession s = nSessionFactory.create(new nSessionAttributes(stub.getUrl()));
        s.init();
        // A second init on a connected session throws instead of reconnecting.
        assertThrows(nSessionAlreadyInitialisedException.class, s::init);
        s.close();
        // After close, both requests and getServerRealmName throw nSessionNotConnectedException.
        assertThrows(nSessionNotConnectedException.class, s::getServerTime);
        assertThrows(nSessionNotConnectedException.class, s::getServerRealmName);
    }

    /**
     * A driver that writes to the given stream, or whose streams can't be had when it is null.
     */
    static ChannelDriver driver(OutputStream wire)
    {
        // Input is always empty, so the connection never reads a message; output goes to the given
        // stream.
        return new ChannelDriver(null)
        {
            public InputStream getInputStream() throws IOException
            {
                if (wire == null) throw new IOException("no stream");
                return new ByteArrayInputStream(new byte[0]);
            }
            public OutputStream getOutputStream() throws IOException
            {
                if (wire == null) throw new IOException("no stream");
                return wire;
            }
            // The remaining methods return fixed values for an in-memory peer.
            public void setCapacity(int cap) {}
            public int getBufferSize() { return 0; }
            public boolean isOpen() { return true; }
            public String getHost() { return "memory"; }
            public String getLocalName() { return "memory"; }
            public int getRemotePort() { return 0; }
            public Endpoint getAddress() { return null; }
        };
    }

    static final ExternalFactory ONE_TYPE = new ExternalFactory()
    {
        // Every message reports type 1; create is never expected to build a message here.
        public int typeOf(Message obj) { return 1; }
        public Message create(int contentSize) { return null; }
    };

    /**
     * A message that takes 200 ms to write.
     */
    static Message slowMessage()
    {
        // writeTo sleeps 200 ms and writes nothing; the other methods return a value matching
        // their return type, because a null for a primitive return would throw
        // NullPointerException on unboxing.
        return (Message) Proxy.newProxyInstance(Message.class.getClassLoader(), new Class<?>[] {Message.class}, (p, m, a) -> {
            if (m.getName().equals("writeTo")) Thread.sleep(200);
            Class<?> r = m.getReturnType();
            return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
        });
    }

    /**
     * A 200 ms send passes a push wait limit of 50 ms, not an access wait limit of 60 s, whether the
     * limits are set on the flow control settings or through nConstants.
     */
    @Test
    void connectionReportsEachWaitAgainstItsOwnLimit() throws Exception
    {
        // Each wait report appends a word, so the final string shows which limits were reached and
        // how often.
        StringBuilder heard = new StringBuilder();
        QueueThresholdListener listener = new QueueThresholdListener()
        {
            public void reachedLWM(long queueId, int count) {}
            public void reachedHWM(long queueId, int count) {}
            public void reachedAccessWaitLimit(long waited, int size, long sent, long received) { heard.append("access "); }
            public void reachedPushWaitLimit(long waited, int size, long sent, long received) { heard.append("push "); }
            public void reachedQueueBlockLimit(long waited, int size, long sent, long received) {}
            public void queueUnBlocked(long waited, int size, long sent, long received) {}
        };
        try
        {
            FlowControlSettings.setPushWaitLimit(50);
            FlowControlSettings.setAccessWaitLimit(60000);
            // Each connection is built right after its limits are set, first through
            // FlowControlSettings and then through nConstants.
            NetConnection direct = new NetConnection(driver(new ByteArrayOutputStream()), ONE_TYPE, false);
            nConstants.setPushWaitLimit(50);
            nConstants.setAccessWaitLimit(60000);
            NetConnection viaConstants = new NetConnection(driver(new ByteArrayOutputStream()), ONE_TYPE, false);
            for (NetConnection c : new NetConnection[] {direct, viaConstants})
            {
                c.setOptions(listener);
                // The 200 ms write passes the 50 ms push limit but not the 60000 ms access limit,
                // so each connection adds just "push ".
                c.send(slowMessage(), true);
                c.forceClose();
            }
        }
        finally
        {
            // Both limits are set back to 200 ms even if an assertion fails, so later tests don't
            // inherit 50 and 60000.
            FlowControlSettings.setPushWaitLimit(200);
            FlowControlSettings.setAccessWaitLimit(200);
        }
        assertEquals("push push ", heard.toString());
    }

    @Test
    void connectionWhoseStreamsFailRefusesSends() throws Exception
    {
        NetConnection c = new NetConnection(driver(null), ONE_TYPE, false);
        // When the driver's streams can't be opened the connection is not connected, and send
        // throws IOException.
        assertFalse(c.isConnected());
        assertThrows(IOException.class, () -> c.send(slowMessage()));
    }

    /**
     * A connection without a queue thread writes each message out at once: its type id, then the
     * body.
     */
    @Test
    void unthreadedConnectionPutsEachMessageOnTheWire() throws Exception
    {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        NetConnection c = new NetConnection(driver(wire), ONE_TYPE, false);
        c.send(slowMessage());
        c.forceClose();
        // The proxy writes no body, so all 4 bytes are the type id.
        assertEquals(4, wire.size());
    }
}
