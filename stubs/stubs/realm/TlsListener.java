/*
 * Stands in for the TLS (nsps) listener of the realm server, which can't be had: it accepts TLS
 * connections on loopback and runs each as a session of the stub realm server, with the same
 * byte stream as nsp. Its key store is a setting: stubs.realm.keyStore (path) and
 * stubs.realm.keyStorePassword.
 */
package stubs.realm;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TlsListener implements Runnable
{
    final StubRealmServer srv;
    final ServerSocket server;

    /**
     * Binds 127.0.0.1 at once; port 0 takes a free port.
     */
    public TlsListener(StubRealmServer srv, int port) throws IOException, GeneralSecurityException
    {
        this.srv = srv;
        this.server = context().getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public String getUrl()
    {
        return "nsps://127.0.0.1:" + server.getLocalPort();
    }

    public TlsListener start()
    {
        Thread t = new Thread(this, "StubRealmTls-" + server.getLocalPort());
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
    }

    public void run()
    {
        srv.accept(server);
    }

    /**
     * The server's key and certificate, from the key store the settings name.
     */
    static SSLContext context() throws IOException, GeneralSecurityException
    {
        char[] password = System.getProperty("stubs.realm.keyStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(System.getProperty("stubs.realm.keyStore")))
        {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}
