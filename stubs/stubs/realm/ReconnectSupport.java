/*
 * Part of the stand-in for the realm server (see StubRealmServer), which can't be had: what the
 * server does to its clients' connections. It drops them, lists other servers in the handshake,
 * and sends the type-47 notice that moves clients to another server.
 */
package stubs.realm;

import com.zalvavio.nirvana.base.NameRecord;

import java.util.ArrayList;

public final class ReconnectSupport
{
    private ReconnectSupport()
    {
    }

    /**
     * Closes every session's connection while the server goes on listening; channels and their
     * events stay, so clients that come back find them by uniqueId.
     */
    public static void dropConnections(StubRealmServer srv)
    {
        synchronized (srv)
        {
            for (StubRealmServer.Session s : new ArrayList<>(srv.sessions))
            {
                s.close();
            }
        }
    }

    /**
     * Sets the servers (comma-separated URLs) that each later handshake lists; a host of 0.0.0.0
     * stands for the host the client connected to.
     */
    public static StubRealmServer setServerList(StubRealmServer srv, String urls)
    {
        synchronized (srv)
        {
            srv.serverList = urls;
        }
        return srv;
    }

    /**
     * Tells every session to move to the servers in urls (comma-separated); an empty string makes
     * each client rotate its own list.
     */
    public static void switchServer(StubRealmServer srv, String urls)
    {
        NameRecord notice = new NameRecord();
        notice.setValue(urls);
        synchronized (srv)
        {
            for (StubRealmServer.Session s : srv.sessions)
            {
                s.send(notice);
            }
        }
    }
}
