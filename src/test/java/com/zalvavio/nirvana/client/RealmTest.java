/*
 * Tests binding one realm into another's namespace, using two stub realm servers, alpha and beta,
 * started on free ports with one initialised session on each. Each test binds beta under alpha's
 * mount point "remote" as needed, then checks both sides: the realm lists, redirection of
 * "/remote/..." names to beta, joins that cross realms, unbinding, and the exceptions for bad
 * binds and joins. A second session on alpha shows that other clients learn of a bind or unbind
 * from a server notice rather than from a request. The sessions and stubs are fields that are
 * rebuilt before each test and torn down after it.
 */
package com.zalvavio.nirvana.client;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.realm.StubRealmServer;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class RealmTest
{
    /**
     * Port 0 asks the system for a free port, so getUrl reports the port the stub really bound.
     */
    StubRealmServer alpha;
    StubRealmServer beta;
    nSession a;
    nSession b;

    @BeforeEach
    void start() throws Exception
    {
        alpha = new StubRealmServer(0, "alpha").start();
        beta = new StubRealmServer(0, "beta").start();
        a = session(alpha);
        b = session(beta);
    }

    @AfterEach
    void stop()
    {
        // Sessions are shut down through the factory first, while their stubs are still running.
        nSessionFactory.shutdown();
        alpha.stop();
        beta.stop();
    }

    /**
     * init must run before any request; the returned session is already connected.
     */
    static nSession session(StubRealmServer stub) throws Exception
    {
        nSession s = nSessionFactory.create(new nSessionAttributes(stub.getUrl()));
        s.init();
        return s;
    }

    /**
     * Attributes with only the name set, enough for the create, find and delete calls below.
     */
    static nChannelAttributes named(String name) throws Exception
    {
        nChannelAttributes ca = new nChannelAttributes();
        ca.setName(name);
        return ca;
    }

    /** beta bound into alpha's namespace at /remote */
    nRealm betaAtRemote() throws Exception
    {
        // The mount point is given as "remote" without a slash, yet getMountPoint later reports
        // "/remote".
        nRealm r = new nRealm("beta", new String[] {beta.getUrl()});
        r.setMountPoint("remote");
        return r;
    }

    static String[] names(nRealm[] realms)
    {
        // Sorting makes the assertions independent of the order getRealms returns.
        return Arrays.stream(realms).map(nRealm::getName).sorted().toArray(String[]::new);
    }

    @Test
    void realmsAreLookedUp() throws Exception
    {
        nRealm own = a.getRealm("alpha");
        assertEquals("alpha", own.getName());
        assertEquals(alpha.getUrl() + "/", own.getConnections().get(0));
        assertArrayEquals(new String[] {"alpha"}, names(a.getRealms()));
    }

    @Test
    void realmsAreBoundBothWaysAndNoticed() throws Exception
    {
        // Opened before the bind, so this session can only learn of beta from the server's notice.
        nSession other = session(alpha);
        a.addRealm(betaAtRemote());

        assertArrayEquals(new String[] {"alpha", "beta"}, names(a.getRealms()));
        assertEquals("/remote", a.getRealm("beta").getMountPoint());
        assertEquals(beta.getUrl() + "/", a.getRealm("beta").getConnections().get(0));
        // The bind works both ways: b now lists alpha, but alpha has no mount point on beta's
        // side.
        assertArrayEquals(new String[] {"alpha", "beta"}, names(b.getRealms()));
        assertNull(b.getRealm("alpha").getMountPoint());

        // the notice came before this reply, so the realm is answered from the cache
        other.getServerTime();
        // An unchanged sent count after getRealm shows the lookup sent no request.
        long sent = other.getSentEventCount();
        assertEquals("/remote", other.getRealm("beta").getMountPoint());
        assertEquals(sent, other.getSentEventCount());
    }

    @Test
    void realmsAreBoundThroughAUtilitySession() throws Exception
    {
        // b acts as the utility session for the bind and stays connected afterwards.
        a.addRealm(betaAtRemote(), b);
        assertTrue(b.isConnected());
        assertEquals("/remote", a.getRealm("beta").getMountPoint());
        assertEquals("alpha", b.getRealm("alpha").getName());
    }

    @Test
    void namesUnderAMountPointAreRedirected() throws Exception
    {
        a.addRealm(betaAtRemote());

        // "/remote/chan" is created on beta and comes back under its local name "chan", without
        // the mount prefix.
        assertEquals("chan", a.createChannel(named("/remote/chan")).getName());
        assertEquals("chan", b.findChannel(named("chan")).getName());
        assertEquals("queue", a.createQueue(named("/remote/queue")).getName());
        assertEquals("queue", b.findQueue(named("queue")).getName());
        b.createChannel(named("made"));
        b.createQueue(named("madeq"));
        assertEquals("made", a.findChannel(named("/remote/made")).getName());
        assertEquals("madeq", a.findQueue(named("/remote/madeq")).getName());

        // starting at EID 5 there
        nChannel ranged = a.createChannel(new nChannelAttributes("/remote/ranged", 10, 0, nChannelAttributes.RELIABLE_TYPE), 5, 20);
        // The first event on the ranged channel gets event ID 5, which the subscriber at EID 0
        // sees.
        ranged.publish(new nConsumeEvent("tag", "data".getBytes()));
        BlockingQueue<nConsumeEvent> got = new LinkedBlockingQueue<>();
        b.findChannel(named("ranged")).addSubscriber(got::add, 0);
        assertEquals(5, got.poll(5, TimeUnit.SECONDS).getEventID());
        assertEquals("eidq", a.createQueue(named("/remote/eidq"), 7).getName());
        assertEquals("eidq", b.findQueue(named("eidq")).getName());

        // Deletes given through the mount point remove the objects on beta; a new session on beta
        // confirms this.
        a.deleteChannel(named("/remote/chan"));
        a.deleteQueue(named("/remote/madeq"));
        nSession fresh = session(beta);
        // A missing queue is also reported as nChannelNotFoundException.
        assertThrows(nChannelNotFoundException.class, () -> fresh.findChannel(named("chan")));
        assertThrows(nChannelNotFoundException.class, () -> fresh.findQueue(named("madeq")));
        assertThrows(nChannelNotFoundException.class, () -> a.findChannel(named("/remote/chan")));
    }

    @Test
    void joinsReachAnotherRealm() throws Exception
    {
        a.addRealm(betaAtRemote());
        nChannel source = a.createChannel(named("source"));
        nChannel there = a.createChannel(named("/remote/there"));
        b.createQueue(named("work"));
        // source on alpha joins a channel and a queue on beta; the queue join passes only events
        // matching "size > 1".
        source.joinChannel(there);
        source.joinChannel(b.findQueue(named("work")), "size > 1");

        BlockingQueue<nConsumeEvent> got = new LinkedBlockingQueue<>();
        b.findChannel(named("there")).addSubscriber(got::add, 0);
        nEventProperties props = new nEventProperties();
        props.put("size", 2);
        // "big" carries size=2 and passes the filter, while "small" has no size property, so both
        // reach "there" but only "big" reaches "work".
        source.publish(new nConsumeEvent(props, "big".getBytes()));
        source.publish(new nConsumeEvent("small", "small".getBytes()));

        nConsumeEvent e = got.poll(5, TimeUnit.SECONDS);
        assertArrayEquals("big".getBytes(), e.getEventData());
        assertEquals(2, e.getProperties().getInt("size"));
        assertEquals("small", got.poll(5, TimeUnit.SECONDS).getEventTag());
        nQueueSyncReader reader = session(beta).findQueue(named("work")).createReader(new nQueueReaderContext());
        // pop waits up to the given milliseconds; null after 200 ms shows "small" never entered
        // the queue.
        assertArrayEquals("big".getBytes(), reader.pop(5000).getEventData());
        assertNull(reader.pop(200));
    }

    @Test
    void realmsAreUnboundBothWaysAndNoticed() throws Exception
    {
        nSession other = session(alpha);
        a.addRealm(betaAtRemote());
        // Looking beta up puts it into other's cache before the unbind.
        other.getRealm("beta");

        // The unbind also works both ways: each server lists only itself afterwards.
        a.deleteRealm(a.getRealm("beta"));
        assertArrayEquals(new String[] {"alpha"}, names(a.getRealms()));
        assertArrayEquals(new String[] {"beta"}, names(b.getRealms()));
        assertThrows(nRealmNotFoundException.class, () -> a.getRealm("beta"));
        assertThrows(nRealmNotFoundException.class, () -> session(beta).getRealm("alpha"));
        // gone from the cache too
        other.getServerTime();
        assertThrows(nRealmNotFoundException.class, () -> other.getRealm("beta"));
        // and bound again
        a.addRealm(betaAtRemote());
        assertEquals("/remote", a.getRealm("beta").getMountPoint());
    }

    @Test
    void realmErrors() throws Exception
    {
        assertThrows(nRealmNotFoundException.class, () -> a.getRealm("nosuch"));
        // Deleting a realm that was never bound fails with nRealmNotFoundException.
        assertThrows(nRealmNotFoundException.class, () -> a.deleteRealm(new nRealm("nosuch", new String[] {beta.getUrl()})));
        nChannel source = a.createChannel(named("source"));
        nChannel unbound = b.createChannel(named("unbound"));
        // A join to a channel on a realm not bound into alpha fails with nRealmNotFoundException.
        assertThrows(nRealmNotFoundException.class, () -> source.joinChannel(unbound));

        a.addRealm(betaAtRemote());
        // Binding the same realm twice fails with nRealmAlreadyBoundException.
        assertThrows(nRealmAlreadyBoundException.class, () -> a.addRealm(betaAtRemote()));
        nChannel there = a.createChannel(named("/remote/there"));
        source.joinChannel(there);
        assertThrows(nDuplicateJoinException.class, () -> source.joinChannel(there));

        // a realm bound into its own namespace
        assertThrows(nNameSpaceConflictException.class, () -> a.addRealm(new nRealm("self", new String[] {alpha.getUrl()})));

        // Binding and closing a socket on port 0 yields a port with nothing listening, so binding
        // to it fails as unreachable.
        int closed;
        try (ServerSocket free = new ServerSocket(0))
        {
            closed = free.getLocalPort();
        }
        nRealm gone = new nRealm("gone", new String[] {"nsp://127.0.0.1:" + closed});
        assertThrows(nRealmUnreachableException.class, () -> a.addRealm(gone));
    }
}
