/*
 * Stands in for the HTTP(S) front of the realm server, which can't be had: the servlet proxy at
 * <path>/com.zalvavio.foundation.drivers.servlets.fServletProxy that the nhp/nhps and nhpm/nhpsm
 * drivers talk to, served on loopback by the JDK's own HTTP server. The session of a link (nhp),
 * or of each channel of a multiplexed link (nhpm), runs as a session of the stub realm server,
 * with the same byte stream as nsp. HTTPS takes its key store from the settings TlsListener reads.
 */
package stubs.realm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpListener implements HttpHandler
{
    static final String SERVLET = "/com.zalvavio.foundation.drivers.servlets.fServletProxy";

    final StubRealmServer srv;
    final boolean secure;
    final HttpServer server;
    /** Threads that never die, since a pipe's reader fails once the thread that last wrote it has died */
    final ExecutorService pool = Executors.newFixedThreadPool(16, r -> {
        Thread t = new Thread(r, "StubRealmHttp");
        t.setDaemon(true);
        return t;
    });
    /** Links by cookie; also the lock for each link's channels */
    final Map<String, Link> links = new HashMap<>();
    int lastLink;

    /**
     * Binds 127.0.0.1 at once; port 0 takes a free port.
     */
    public HttpListener(StubRealmServer srv, int port, boolean secure) throws IOException, GeneralSecurityException
    {
        this.srv = srv;
        this.secure = secure;
        InetSocketAddress at = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (secure)
        {
            HttpsServer https = HttpsServer.create(at, 50);
            https.setHttpsConfigurator(new HttpsConfigurator(TlsListener.context()));
            server = https;
        }
        else
        {
            server = HttpServer.create(at, 50);
        }
        server.createContext("/", this);
        server.setExecutor(pool);
    }

    /**
     * The nhp or nhps URL, or its multiplexed form (nhpm, nhpsm).
     */
    public String getUrl(boolean multiplexed)
    {
        return (secure ? "nhps" : "nhp") + (multiplexed ? "m" : "") + "://127.0.0.1:" + server.getAddress().getPort();
    }

    public HttpListener start()
    {
        server.start();
        return this;
    }

    public void stop()
    {
        server.stop(0);
        List<Link> open;
        synchronized (links)
        {
            open = new ArrayList<>(links.values());
        }
        for (Link l : open)
        {
            l.end();
        }
        pool.shutdownNow();
    }

    public void handle(HttpExchange x) throws IOException
    {
        String type = x.getRequestHeaders().getFirst("Connection-Type");
        String command = x.getRequestHeaders().getFirst("Command-Data");
        if (type == null || !x.getRequestURI().getPath().endsWith(SERVLET))
        {
            reply(x, 404);
        }
        else if (type.equals("Connect") || type.equals("Connect-Multi"))
        {
            connect(x, type.equals("Connect-Multi"));
        }
        else if (!type.startsWith("Request:"))
        {
            reply(x, 404);
        }
        else if (command != null)
        {
            command(x, type.substring(8), command);
        }
        else
        {
            post(x, type.substring(8));
        }
    }

    /**
     * The long GET: a cookie, one filler byte, then the link's downstream for as long as it lives.
     */
    void connect(HttpExchange x, boolean multiplexed) throws IOException
    {
        Link l;
        synchronized (links)
        {
            l = new Link("S" + ++lastLink, x, multiplexed);
            links.put(l.cookie, l);
        }
        x.getResponseHeaders().set("SessionId", l.cookie);
        x.sendResponseHeaders(200, 0);
        l.body.write(0);
        l.body.flush();
        if (!multiplexed)
        {
            l.open(0);
        }
    }

    /**
     * The client's bytes for a session: "cookie" on a link of its own, "cookie-id" on a
     * multiplexed one.
     */
    void post(HttpExchange x, String target) throws IOException
    {
        byte[] bytes = x.getRequestBody().readAllBytes();
        int dash = target.lastIndexOf('-');
        Channel c;
        synchronized (links)
        {
            Link l = links.get(dash < 0 ? target : target.substring(0, dash));
            c = l == null ? null : l.channels.get(dash < 0 ? 0 : Long.parseLong(target.substring(dash + 1)));
        }
        if (c == null)
        {
            reply(x, 404);
            return;
        }
        c.up.write(bytes);
        c.up.flush();
        reply(x, 200);
    }

    /**
     * 0,id opens a channel, 1,id closes one (the last one ends the link), 2,0 is a keep-alive.
     * Always 200: the client retries any other answer for a long time.
     */
    void command(HttpExchange x, String cookie, String command) throws IOException
    {
        Link l;
        synchronized (links)
        {
            l = links.get(cookie);
        }
        int comma = command.indexOf(',');
        int op = Integer.parseInt(command.substring(0, comma).trim());
        long id = Long.parseLong(command.substring(comma + 1).trim());
        if (l != null && op == 0)
        {
            l.open(id);
        }
        reply(x, 200);
        if (l != null && op == 1)
        {
            Channel c;
            synchronized (links)
            {
                c = l.channels.get(id);
            }
            if (c != null)
            {
                c.close();
            }
            synchronized (links)
            {
                if (!l.channels.isEmpty())
                {
                    return;
                }
            }
            l.end();
        }
    }

    static void reply(HttpExchange x, int status) throws IOException
    {
        x.sendResponseHeaders(status, -1);
        x.close();
    }

    class Link
    {
        final String cookie;
        final HttpExchange down;
        final OutputStream body;
        final boolean multiplexed;
        final Map<Long, Channel> channels = new HashMap<>();

        Link(String cookie, HttpExchange down, boolean multiplexed)
        {
            this.cookie = cookie;
            this.down = down;
            this.body = down.getResponseBody();
            this.multiplexed = multiplexed;
        }

        void open(long id) throws IOException
        {
            Channel c = new Channel(this, id);
            PipedInputStream in = new PipedInputStream(c.up, 65536);
            synchronized (links)
            {
                channels.put(id, c);
            }
            srv.serve(srv.new Session(in, c, c, down.getRemoteAddress().getAddress().getHostAddress(),
                                      down.getLocalAddress().getAddress().getHostAddress()),
                      "StubRealmHttpSession-" + cookie + "-" + id);
        }

        /**
         * Raw on a link of its own; a frame [int id][int length][bytes] on a multiplexed one.
         */
        synchronized void send(long id, byte[] bytes) throws IOException
        {
            if (multiplexed)
            {
                byte[] head = new byte[8];
                for (int i = 0; i < 4; i++)
                {
                    head[i] = (byte) (id >> (24 - 8 * i));
                    head[i + 4] = (byte) (bytes.length >> (24 - 8 * i));
                }
                body.write(head);
            }
            body.write(bytes);
            body.flush();
        }

        /**
         * Closes the channels still open, then ends the long GET.
         */
        void end()
        {
            List<Channel> open;
            synchronized (links)
            {
                if (links.remove(cookie) == null)
                {
                    return;
                }
                open = new ArrayList<>(channels.values());
            }
            for (Channel c : open)
            {
                c.close();
            }
            down.close();
        }
    }

    /**
     * One session's streams: the client's bytes arrive on up; what the session writes goes out
     * on the link at each flush.
     */
    class Channel extends OutputStream
    {
        final Link link;
        final long id;
        final PipedOutputStream up = new PipedOutputStream();
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        Channel(Link link, long id)
        {
            this.link = link;
            this.id = id;
        }

        public void write(int b)
        {
            pending.write(b);
        }

        public void write(byte[] b, int off, int len)
        {
            pending.write(b, off, len);
        }

        public void flush() throws IOException
        {
            if (pending.size() > 0)
            {
                link.send(id, pending.toByteArray());
                pending.reset();
            }
        }

        /**
         * Ends the session's upstream and tells the client: a close frame on a multiplexed link,
         * the end of the link otherwise.
         */
        public void close()
        {
            synchronized (links)
            {
                if (link.channels.remove(id) == null)
                {
                    return;
                }
            }
            try
            {
                up.close();
                if (link.multiplexed)
                {
                    link.send(-id, new byte[0]);
                }
            }
            catch (IOException e)
            {
                // the link has gone already
            }
            if (!link.multiplexed)
            {
                link.end();
            }
        }
    }
}
