/*
 * Part of the stub realm server (stands in for the real realm server, which can't be had): the
 * other realms bound into its namespace, the Redirection it answers for names under their mount
 * points, and the connections it opens to them, as a client does, to forward joined events.
 */
package stubs.realm;

import com.zalvavio.foundation.CompositeName;
import com.zalvavio.foundation.EncodingOutputStream;
import com.zalvavio.foundation.RangeVector;
import com.zalvavio.foundation.drivers.Endpoint;
import com.zalvavio.nirvana.base.*;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

class RealmRequests
{
    /** Bound realms by name */
    final Map<String, nRealm> realms = new TreeMap<>();

    /** Open connections to bound realms, by name, that joined events go out on */
    final Map<String, Socket> peers = new HashMap<>();

    final Map<String, EncodingOutputStream> peerOut = new HashMap<>();

    static nRealm own(StubRealmServer srv)
    {
        try
        {
            return new nRealm(srv.realmName, new String[] {srv.getUrl()});
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** One realm by name, this one or a bound one; or, when recursive, all of them */
    static void get(StubRealmServer srv, StubRealmServer.Session s, GetRealm req)
    {
        if (req.isRecursive())
        {
            RangeVector list = new RangeVector();
            list.add(own(srv));
            list.addAll(srv.realms.realms.values());
            req.addRealms(list);
            s.send(req);
            return;
        }
        nRealm r = srv.realmName.equals(req.getRealmName()) ? own(srv) : srv.realms.realms.get(req.getRealmName());
        if (r == null)
        {
            srv.error(s, req, nExceptionFactory.REALM_NOT_FOUND, "Realm not found: " + req.getRealmName());
            return;
        }
        req.setRealm(r);
        s.send(req);
    }

    static void add(StubRealmServer srv, StubRealmServer.Session s, RealmUser req)
    {
        nRealm r = req.getRealm();
        Map<String, nRealm> realms = srv.realms.realms;
        if (realms.containsKey(r.getName()))
        {
            srv.error(s, req, nExceptionFactory.REALM_ALREADY_BOUND, "Realm already bound: " + r.getName());
            return;
        }
        boolean conflict = r.getName().equals(srv.realmName);
        for (nRealm other : realms.values())
        {
            conflict |= r.getMountPoint() != null && r.getMountPoint().equals(other.getMountPoint());
        }
        if (conflict)
        {
            srv.error(s, req, nExceptionFactory.NAMESPACE_CONFLICT, "Name space conflict: " + r.getName());
            return;
        }
        realms.put(r.getName(), r);
        RealmUser notice = new RealmUser(r);
        notice.setId(0);
        notifyAll(srv, notice);
        s.send(req);
    }

    static void delete(StubRealmServer srv, StubRealmServer.Session s, StringMessage req)
    {
        if (srv.realms.realms.remove(req.getText()) == null)
        {
            srv.error(s, req, nExceptionFactory.REALM_NOT_FOUND, "Realm not found: " + req.getText());
            return;
        }
        srv.realms.closePeer(req.getText());
        StringMessage notice = new StringMessage(req.getText());
        notice.setId(0);
        notifyAll(srv, notice);
        s.send(req);
    }

    /** Realm notices go to every session, the requester's before its reply */
    static void notifyAll(StubRealmServer srv, Packet notice)
    {
        for (StubRealmServer.Session other : srv.sessions)
        {
            other.send(notice);
        }
    }

    /** A join to a channel or queue of a bound realm; its events are forwarded there */
    static void join(StubRealmServer srv, StubRealmServer.Session s, JoinRequestEvent req, StubRealmServer.Channel c, Selector.Test selector)
    {
        nChannelAttributes to = req.getDestination();
        String realm = to.getRealm().getName();
        if (!srv.realms.realms.containsKey(realm))
        {
            srv.error(s, req, nExceptionFactory.REALM_NOT_FOUND, "Realm not found: " + realm);
            return;
        }
        for (ChannelRequests.Join j : c.joins)
        {
            if (realm.equals(j.realm) && j.destination == to.getUniqueId())
            {
                srv.error(s, req, nExceptionFactory.DUPLICATE_JOIN, "Already joined: " + c.attrs.getName() + " to " + to.getName());
                return;
            }
        }
        ChannelRequests.Join j = new ChannelRequests.Join(srv.new Channel(to, to.getUniqueId(), 0), req.getPriority(), req.getKey(), selector);
        j.realm = realm;
        c.joins.add(j);
        s.send(req);
    }

    /**
     * Answers a request for a name under a bound realm's mount point with a Redirection to that
     * realm, naming what is left of the name there; returns whether it did.
     */
    static boolean redirect(StubRealmServer srv, StubRealmServer.Session s, SequencedMessage req, String name)
    {
        for (nRealm r : srv.realms.realms.values())
        {
            String mount = r.getMountPoint();
            if (mount != null && name.startsWith(mount + "/"))
            {
                try
                {
                    s.send(new Redirection(r, req.getMessageId(), name.substring(mount.length())));
                }
                catch (Exception e)
                {
                    srv.error(s, req, -1, e.toString());
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Publishes a copy of the event to a channel or queue on a bound realm, over a connection
     * opened as a client opens one: the subject, the server's accept byte, the factory slot.
     */
    void forward(StubRealmServer srv, String realm, long uniqueId, BasicPublishEvent evt)
    {
        nRealm r = realms.get(realm);
        if (r == null)
        {
            return;
        }
        long source = evt.getEventId();
        try
        {
            EncodingOutputStream out = peerOut.get(realm);
            if (out == null)
            {
                out = open(srv, r);
            }
            // the event names the channel it is published to
            evt.setEventId(uniqueId);
            out.writeEvent(evt);
            out.flush();
        }
        catch (IOException e)
        {
            closePeer(realm);
        }
        evt.setEventId(source);
    }

    EncodingOutputStream open(StubRealmServer srv, nRealm r) throws IOException
    {
        IOException failed = new IOException("Realm unreachable: " + r.getName());
        for (Object o : r.getDrivers())
        {
            Endpoint ep = (Endpoint) o;
            try
            {
                Socket sock = new Socket(ep.getHost(), ep.getPort());
                EncodingOutputStream pre = new EncodingOutputStream(sock.getOutputStream());
                new CompositeName(srv.realmName + "@" + sock.getLocalAddress().getHostAddress()).writeTo(pre);
                pre.flush();
                if (sock.getInputStream().read() != 1)
                {
                    sock.close();
                    continue;
                }
                EncodingOutputStream out = new EncodingOutputStream(sock.getOutputStream(), srv.factory, true);
                out.writeByte((byte) EventType.slotC);
                peers.put(r.getName(), sock);
                peerOut.put(r.getName(), out);
                return out;
            }
            catch (IOException e)
            {
                failed = e;
            }
        }
        throw failed;
    }

    void closePeer(String realm)
    {
        Socket sock = peers.remove(realm);
        peerOut.remove(realm);
        try
        {
            if (sock != null)
            {
                sock.close();
            }
        }
        catch (IOException e)
        {
        }
    }
}
