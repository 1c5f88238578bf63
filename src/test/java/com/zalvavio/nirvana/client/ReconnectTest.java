/*
 * Tests how sessions recover when their connection fails, using stub realm servers started on
 * demand and a reconnect handler that counts its callbacks. The tests cover a dropped connection
 * that reconnects and keeps its subscription, retry counts for the first connection, a server list
 * handed to the session, the server moving the session elsewhere, failover to the next URL in a
 * list, and the handler's tryAgain answer. Stubs may also be started from inside handler
 * callbacks, so each one started is recorded and stopped after the test, once the session factory
 * has shut down.
 */
package com.zalvavio.nirvana.client;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import stubs.realm.ReconnectSupport;
import stubs.realm.StubRealmServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class ReconnectTest
{
    /**
     * Every stub that stub() starts is recorded here, including those started inside handler
     * callbacks, so AfterEach can stop each one.
     */
    final List<StubRealmServer> stubs = new ArrayList<>();

    @AfterEach
    void stop()
    {
        nSessionFactory.shutdown();
        stubs.forEach(StubRealmServer::stop);
    }

    /**
     * IOException is rethrown unchecked so this method can be called from the handler's Runnable
     * hooks, which can't throw checked exceptions.
     */
    StubRealmServer stub(int port, String name)
    {
        try
        {
            StubRealmServer s = new StubRealmServer(port, name).start();
            stubs.add(s);
            return s;
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The socket is closed on return, so the port is free and nothing listens on it until a stub
     * binds it.
     */
    static int freePort() throws IOException
    {
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    static String url(int port)
    {
        // No trailing "/"; sessions report their URLs with one added.
        return "nsp://127.0.0.1:" + port;
    }

    /** Counts the calls; onDisconnect and onTry run inside them, tryAgain answers again */
    static class Handler implements nReconnectHandler
    {
        /**
         * Each callback releases one permit, so availablePermits counts the calls made so far and
         * tryAcquire waits for the next.
         */
        final Semaphore disconnected = new Semaphore(0);
        final Semaphore reconnected = new Semaphore(0);
        final Semaphore tries = new Semaphore(0);
        /**
         * The hooks run before the permit is released, so inside onTry the tries count covers only
         * earlier calls.
         */
        Runnable onDisconnect = () -> {};
        Runnable onTry = () -> {};
        /**
         * Returned by tryAgain; false makes the session give up.
         */
        boolean again = true;

        public void disconnected(nSession session)
        {
            onDisconnect.run();
            disconnected.release();
        }

        public void reconnected(nSession session)
        {
            reconnected.release();
        }

        public boolean tryAgain(nSession session)
        {
            onTry.run();
            tries.release();
            return again;
        }
    }

    @Test
    void droppedSessionReconnectsAndKeepsItsSubscription() throws Exception
    {
        StubRealmServer stub = stub(0, "first");
        Handler h = new Handler();
        nSession s = nSessionFactory.create(new nSessionAttributes(stub.getUrl()), h);
        s.init();
        // This subscription is expected to survive the reconnect and receive "after".
        nChannel ch = s.createChannel(new nChannelAttributes("news", 10, 0, nChannelAttributes.SIMPLE_TYPE));
        BlockingQueue<nConsumeEvent> events = new ArrayBlockingQueue<>(10);
        ch.addSubscriber(events::add);
        ch.publish(new nConsumeEvent("before", new byte[] {1}));
        assertEquals("before", events.poll(5, TimeUnit.SECONDS).getEventTag());

        // the server is held while the request is on its way, so it is still waiting when the
        // connection goes
        CompletableFuture<Long> waiting;
        synchronized (stub)
        {
            waiting = CompletableFuture.supplyAsync(() -> {
                try
                {
                    return s.getServerTime();
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            });
            // The 200 ms pause lets the request go out before the connections are dropped while
            // the stub is still held.
            Thread.sleep(200);
            ReconnectSupport.dropConnections(stub);
        }
        // The failure is wrapped twice: ExecutionException from get, around the RuntimeException
        // from the supplier, around the session's nSessionNotConnectedException.
        ExecutionException failed = assertThrows(ExecutionException.class, () -> waiting.get(10, TimeUnit.SECONDS));
        assertInstanceOf(nSessionNotConnectedException.class, failed.getCause().getCause());
        assertTrue(h.disconnected.tryAcquire(5, TimeUnit.SECONDS));
        // Between disconnect and reconnect, requests fail at once instead of waiting.
        assertThrows(nSessionNotConnectedException.class, s::getServerTime);

        assertTrue(h.reconnected.tryAcquire(10, TimeUnit.SECONDS));
        assertTrue(s.isConnected());
        ch.publish(new nConsumeEvent("after", new byte[] {2}));
        assertEquals("after", events.poll(5, TimeUnit.SECONDS).getEventTag());
        assertTrue(s.getServerTime() > 0);
    }

    @Test
    void firstConnectionIsRetriedByCount() throws Exception
    {
        // Each count, 2 and then -1, must still connect once the server appears during the
        // retries.
        for (long count : new long[] {2, -1})
        {
            int port = freePort();
            Handler h = new Handler();
            // the first attempt has failed once the retries begin; the server comes up then
            h.onDisconnect = () -> stub(port, "late" + count);
            nSession s = nSessionFactory.create(new nSessionAttributes(url(port), count), h);
            s.init();
            assertEquals("late" + count, s.getServerRealmName());
        }

        Handler h = new Handler();
        // With a count of 0, init fails at once and the handler is never called: the disconnected
        // and tryAgain totals sum to 0.
        nSession none = nSessionFactory.create(new nSessionAttributes(url(freePort()), 0), h);
        assertThrows(nRealmUnreachableException.class, none::init);
        assertEquals(0, h.disconnected.availablePermits() + h.tries.availablePermits());
    }

    @Test
    void sessionAdoptsTheServerListItWasGiven() throws Exception
    {
        StubRealmServer second = stub(0, "second");
        StubRealmServer first = ReconnectSupport.setServerList(stub(0, "first"), "nsp://0.0.0.0:" + second.getPort());
        Handler h = new Handler();
        nSession s = nSessionFactory.create(new nSessionAttributes(first.getUrl()), h);
        s.init();
        // 0.0.0.0 stands for the host the session reached the first server on
        String list = s.getConnectionList();
        assertTrue(list.startsWith("nsp://") && list.endsWith(":" + second.getPort() + "/") && !list.contains("0.0.0.0"), list);

        s.updateConnectionListWithServerList();
        // After the update, the session's first connection detail is that adopted list.
        assertEquals(list, s.getAttrib().getConnectionDetail(0));
        // Stopping first makes the session reconnect through the list, which now points at second.
        first.stop();
        assertTrue(h.reconnected.tryAcquire(10, TimeUnit.SECONDS));
        assertEquals("second", s.getServerRealmName());
    }

    @Test
    void serverSendsTheSessionToAnotherServer() throws Exception
    {
        StubRealmServer first = stub(0, "first");
        StubRealmServer second = stub(0, "second");
        Handler h = new Handler();
        nSession s = nSessionFactory.create(new nSessionAttributes(first.getUrl()), h);
        s.init();

        // first tells the session to move to second's URL; the handler's reconnected call marks
        // the move.
        ReconnectSupport.switchServer(first, second.getUrl());
        assertTrue(h.reconnected.tryAcquire(10, TimeUnit.SECONDS));
        assertEquals("second", s.getServerRealmName());
        // A channel created after the move exists on second, checked through a separate session on
        // second.
        s.createChannel(new nChannelAttributes("moved", 10, 0, nChannelAttributes.SIMPLE_TYPE));
        nSession other = nSessionFactory.create(new nSessionAttributes(second.getUrl()));
        other.init();
        assertNotNull(other.findChannel(new nChannelAttributes("moved", 10, 0, nChannelAttributes.SIMPLE_TYPE)));
    }

    @Test
    void sessionConnectsToTheNextUrlWhenTheFirstIsDown() throws Exception
    {
        StubRealmServer live = stub(0, "live");
        // The first URL has nothing listening, so init moves on to the second.
        nSession s = nSessionFactory.create(new nSessionAttributes(new String[] {url(freePort()), live.getUrl()}));
        s.init();
        assertEquals("live", s.getServerRealmName());
    }

    /**
     * A failed attempt asks tryAgain: true tries again until the server is back, false gives up for
     * good; a first connection whose retries run out fails.
     */
    @Test
    void failedAttemptsAskTheHandlerAndRetriesRunOut() throws Exception
    {
        int port = freePort();
        // gone holds a known port so a replacement stub can later bind that same port.
        StubRealmServer gone = stub(port, "gone");
        Handler keeps = new Handler();
        keeps.onTry = () -> {
            // Zero permits means this is the first tryAgain, so "back" starts once and the next
            // retry succeeds.
            if (keeps.tries.availablePermits() == 0)
            {
                stub(port, "back");
            }
        };
        Handler quits = new Handler();
        quits.again = false;
        nSession kept = nSessionFactory.create(new nSessionAttributes(gone.getUrl()), keeps);
        StubRealmServer alone = stub(0, "alone");
        // quit is on its own stub so stopping it affects only the session whose handler answers
        // false.
        nSession quit = nSessionFactory.create(new nSessionAttributes(alone.getUrl()), quits);
        kept.init();
        quit.init();
        // With a count of 1 and no server, init is expected to fail; the exception is returned
        // instead of thrown so its type can be checked.
        CompletableFuture<Throwable> runOut = CompletableFuture.supplyAsync(() -> {
            try
            {
                nSessionFactory.create(new nSessionAttributes(url(freePort()), 1)).init();
                return null;
            }
            catch (Exception e)
            {
                return e;
            }
        });

        gone.stop();
        alone.stop();
        assertTrue(keeps.reconnected.tryAcquire(20, TimeUnit.SECONDS));
        assertEquals("back", kept.getServerRealmName());
        // At least one tryAgain call came before the reconnect.
        assertTrue(keeps.tries.availablePermits() >= 1);

        // A single false answer ends it: the session stays disconnected, never reconnects, and
        // requests fail.
        assertTrue(quits.tries.tryAcquire(5, TimeUnit.SECONDS));
        assertFalse(quit.isConnected());
        assertEquals(0, quits.reconnected.availablePermits());
        assertThrows(nSessionNotConnectedException.class, quit::getServerTime);

        // The first connection whose retries run out fails with nRealmUnreachableException.
        assertInstanceOf(nRealmUnreachableException.class, runOut.get(20, TimeUnit.SECONDS));
    }
}
