/*
 * Integration tests that start one stub realm server with a TLS listener, a plain HTTP listener
 * and a secure HTTP listener for the whole class. Sessions, bare drivers, handlers and credential
 * lookups are then run against those listeners. The setup makes throwaway PKCS12 key stores with
 * the JDK keytool and publishes their paths through system properties. It then calls
 * fEnvironment.setSSLEnvironments before any listener starts, so the stub and the client share one
 * key and trust file. A few tests start listeners of their own to change a certificate or to end a
 * link. The channels counter gives each subscription a new channel name.
 */
package com.zalvavio.foundation.drivers;

import com.oaklandsw.http.UserCredential;
import com.zalvavio.foundation.EncodingOutputStream;
import com.zalvavio.foundation.base.FoundationException;
import com.zalvavio.foundation.drivers.jdk.AbstractHttpHandler;
import com.zalvavio.foundation.drivers.jdk.CredentialAuthenticator;
import com.zalvavio.foundation.drivers.jdk.CredentialProvider;
import com.zalvavio.foundation.drivers.jdk.PlainUrlHandler;
import com.zalvavio.foundation.drivers.jdk.v1_4_1.fOaklandURLHandler;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.realm.HttpListener;
import stubs.realm.StubRealmServer;
import stubs.realm.TlsListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Sessions and raw drivers over each scheme DriverFactory makes a driver for, against the stub
 * realm server's TLS and HTTP(S) listeners.
 */
class TransportTest
{
	@TempDir
	static File dir;

	static File keys;
	static File otherKeys;

	static StubRealmServer stub;
	static TlsListener tls;
	static HttpListener http;
	static HttpListener https;
	/**
	 * Counts the channels made so far; each call to subscribed raises it first, giving
	 * /transport/c1, then /transport/c2, and so on.
	 */
	static int channels;

	/**
	 * Runs keytool from the running JDK to make a PKCS12 store holding one 2048-bit RSA key pair
	 * under alias stub. The store uses the given subject and subject alternative names, is valid
	 * for two days, and has stubpass as its password.
	 */
	private static File keyStore(String name, String dname, String san) throws Exception
	{
		File f = new File(dir, name);
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", dname, "-ext", san, "-validity", "2", "-storetype", "PKCS12",
				"-keystore", f.getPath(), "-storepass", "stubpass", "-keypass", "stubpass").redirectErrorStream(true).start();
		// Draining the merged output keeps keytool from blocking on a full pipe; a nonzero exit
		// code fails the setup.
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		return f;
	}

	/**
	 * A key store made now serves the stub's TLS and is the client's trust store. The client also
	 * trusts the certificate of a second key store, made out to another host name.
	 */
	@BeforeAll
	static void start() throws Exception
	{
		keys = keyStore("stub.p12", "CN=localhost", "SAN=dns:localhost,ip:127.0.0.1");
		otherKeys = keyStore("other.p12", "CN=otherhost", "SAN=dns:otherhost");
		KeyStore trust = KeyStore.getInstance("PKCS12");
		KeyStore other = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keys); InputStream otherIn = new FileInputStream(otherKeys))
		{
			trust.load(in, "stubpass".toCharArray());
			other.load(otherIn, "stubpass".toCharArray());
		}
		// The other store's certificate becomes a trusted entry, and the store is written back
		// over the same file, so one file holds both the server key and the client's trust.
		trust.setCertificateEntry("other", other.getCertificate("stub"));
		try (OutputStream out = new FileOutputStream(keys))
		{
			trust.store(out, "stubpass".toCharArray());
		}
		// The stub reads its key store from the first two properties, and the client reads its CA
		// store from the last two; all four name the same file.
		System.setProperty("stubs.realm.keyStore", keys.getPath());
		System.setProperty("stubs.realm.keyStorePassword", "stubpass");
		System.setProperty("CAKEYSTORE", keys.getPath());
		System.setProperty("CAKEYSTOREPASSWD", "stubpass");
		fEnvironment.setSSLEnvironments();

		// Port 0 lets each listener take a free port; getUrl then gives the address it actually
		// bound.
		stub = new StubRealmServer(0, "transports").start();
		tls = new TlsListener(stub, 0).start();
		http = new HttpListener(stub, 0, false).start();
		https = new HttpListener(stub, 0, true).start();
	}

	@AfterAll
	static void stop()
	{
		// Listeners stop before the stub server they were built on.
		https.stop();
		http.stop();
		tls.stop();
		stub.stop();
	}

	private static nChannel subscribed(nSession s, BlockingQueue<nConsumeEvent> got) throws Exception
	{
		nChannel c = s.createChannel(new nChannelAttributes("/transport/c" + ++channels, 0, 0, nChannelAttributes.RELIABLE_TYPE));
		c.addSubscriber(got::add);
		return c;
	}

	/**
	 * Publishes the URL's own bytes on a new channel that the same session subscribes to, then
	 * waits up to ten seconds for the event. The session is closed before the asserts so that a
	 * failed check still leaves nothing open. After the close the session must report that it is
	 * disconnected.
	 */
	private static void publishAndReceive(String url) throws Exception
	{
		nSession s = nSessionFactory.create(new nSessionAttributes(url));
		s.init();
		BlockingQueue<nConsumeEvent> got = new LinkedBlockingQueue<>();
		subscribed(s, got).publish(new nConsumeEvent("tag", url.getBytes()));
		nConsumeEvent e = got.poll(10, TimeUnit.SECONDS);
		nSessionFactory.close(s);
		assertNotNull(e, url);
		assertArrayEquals(url.getBytes(), e.getEventData());
		assertFalse(s.isConnected());
	}

	@Test
	void sessionOverTls() throws Exception
	{
		publishAndReceive(tls.getUrl());
	}

	@Test
	void sessionOverHttpAndHttps() throws Exception
	{
		// false picks the non-multiplexed form of each HTTP URL, and true picks the multiplexed
		// form.
		publishAndReceive(http.getUrl(false));
		publishAndReceive(https.getUrl(false));
		// the requests turn caching off for themselves, not for every later connection in the JVM
		assertTrue(new URL("http://127.0.0.1/").openConnection().getDefaultUseCaches());
	}

	@Test
	void sessionOverMultiplexedHttpAndHttps() throws Exception
	{
		publishAndReceive(http.getUrl(true));
		publishAndReceive(https.getUrl(true));
	}

	@Test
	void twoSessionsOverOneMultiplexedLinkEachGetTheirOwnEvents() throws Exception
	{
		nSession one = nSessionFactory.create(new nSessionAttributes(http.getUrl(true)));
		one.init();
		nSession two = nSessionFactory.create(new nSessionAttributes(http.getUrl(true)));
		two.init();
		// Two sessions to the same multiplexed URL must share a single driver.
		assertEquals(1, UrlMultiplexDriver.getDrivers().size());
		BlockingQueue<nConsumeEvent> toOne = new LinkedBlockingQueue<>();
		BlockingQueue<nConsumeEvent> toTwo = new LinkedBlockingQueue<>();
		nChannel first = subscribed(one, toOne);
		nChannel second = subscribed(two, toTwo);
		first.publish(new nConsumeEvent("tag", "first".getBytes()));
		second.publish(new nConsumeEvent("tag", "second".getBytes()));

		assertArrayEquals("first".getBytes(), toOne.poll(10, TimeUnit.SECONDS).getEventData());
		assertArrayEquals("second".getBytes(), toTwo.poll(10, TimeUnit.SECONDS).getEventData());
		// A short extra wait checks that the second session's event never reached the first
		// subscriber.
		assertNull(toOne.poll(200, TimeUnit.MILLISECONDS));
		assertTrue(toTwo.isEmpty());
		nSessionFactory.close(one);
		// Closing one session must leave the shared link up for the other.
		assertTrue(two.isConnected());
		nSessionFactory.close(two);
		// the link's own reader may end the driver, just after the close has returned
		for (int i = 0; i < 200 && UrlMultiplexDriver.getDrivers().size() != 0; i++)
		{
			Thread.sleep(10);
		}
		assertEquals(0, UrlMultiplexDriver.getDrivers().size());
	}

	/**
	 * Each driver reports the scheme it runs and is open until released.
	 */
	@Test
	void rawDriverAuthenticatesOverEachSecureScheme() throws Exception
	{
		// Expected protocol types, in the same order as urls; both HTTPS forms report NHPS.
		int[] types = {Endpoint.NSPS, Endpoint.NHPS, Endpoint.NHPS};
		String[] urls = {tls.getUrl(), https.getUrl(false), https.getUrl(true)};
		for (int i = 0; i < urls.length; i++)
		{
			DriverFactory factory = new DriverFactory();
			factory.addEndpoint(urls[i]);
			ChannelDriver d = factory.connectWithRetry(2);
			assertTrue(d.isOpen(), urls[i]);
			assertEquals(types[i], d.getAddress().getProtocolType(), urls[i]);
			d.release();
			assertFalse(d.isOpen(), urls[i]);
		}
	}

	/**
	 * A trusted certificate that names another host is refused over TLS.
	 */
	@Test
	void rawDriverRefusesACertificateForAnotherHost() throws Exception
	{
		// The property points at the other store only while this listener starts. Its certificate
		// is trusted but names otherhost, so the host check must refuse it.
		System.setProperty("stubs.realm.keyStore", otherKeys.getPath());
		TlsListener other = new TlsListener(stub, 0).start();
		System.setProperty("stubs.realm.keyStore", keys.getPath());
		DriverFactory factory = new DriverFactory();
		factory.addEndpoint(other.getUrl());
		assertThrows(FoundationException.class, () -> factory.connectWithRetry(1));
		other.stop();
	}

	@Test
	void rawDriverFailsAfterItsRetriesWhenNothingListens() throws Exception
	{
		int port;
		// Binding port 0 and closing the socket at once gives a port number that most likely has
		// no listener.
		try (ServerSocket gone = new ServerSocket(0))
		{
			port = gone.getLocalPort();
		}
		DriverFactory factory = new DriverFactory();
		factory.addEndpoint("nsp://127.0.0.1:" + port);
		assertThrows(FoundationException.class, () -> factory.connectWithRetry(2));
	}

	/**
	 * The driver learns that the server ended the long stream, so the next session to that host
	 * gets a new link instead of the dead one.
	 */
	@Test
	void multiplexedDriverClosesWhenTheServerEndsItsLink() throws Exception
	{
		HttpListener first = new HttpListener(stub, 0, false).start();
		DriverFactory factory = new DriverFactory();
		factory.addEndpoint(first.getUrl(true));
		ChannelDriver d = factory.connectWithRetry(1);
		// Stopping the listener ends the long stream; the loop then polls up to 100 times at 50
		// ms, about five seconds, for the driver to notice.
		first.stop();
		for (int i = 0; i < 100 && d.isOpen(); i++)
		{
			Thread.sleep(50);
		}
		assertFalse(d.isOpen());

		HttpListener second = new HttpListener(stub, 0, false).start();
		factory = new DriverFactory();
		factory.addEndpoint(second.getUrl(true));
		d = factory.connectWithRetry(1);
		assertTrue(d.isOpen());
		d.release();
		second.stop();
	}

	/**
	 * The plain handler's stream ends when its source ends, or when the source fails.
	 */
	@Test
	void plainHandlerStreamEndsWhenItsSourceEndsOrFails() throws Exception
	{
		File file = new File(dir, "body.txt");
		Files.writeString(file.toPath(), "hello");
		PlainUrlHandler plain = new PlainUrlHandler(file.toURI().toURL());
		// assertTimeoutPreemptively runs the read on another thread and fails after ten seconds,
		// so a stream that never ends fails the test instead of hanging it.
		assertEquals("hello", assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new String(plain.getInputStream().readAllBytes())));

		// A URL with its own handler whose stream throws on every read models a source that fails
		// partway.
		URL reset = new URL(null, "reset:source", new URLStreamHandler()
		{
			protected URLConnection openConnection(URL u)
			{
				return new URLConnection(u)
				{
					public void connect()
					{
					}

					public InputStream getInputStream()
					{
						return new InputStream()
						{
							public int read() throws IOException
							{
								throw new IOException("connection reset");
							}

							public int read(byte[] b, int off, int len) throws IOException
							{
								// Bulk reads throw too, because they call the single-byte read.
								return read();
							}
						};
					}
				};
			}
		});
		PlainUrlHandler failing = new PlainUrlHandler(reset);
		// The handler's stream must report end of stream, -1, instead of passing the IOException
		// on.
		assertEquals(-1, assertTimeoutPreemptively(Duration.ofSeconds(10), () -> failing.getInputStream().read()));
	}

	/**
	 * The plain handler's reply gives an error status too, and leaves the body to be read.
	 */
	@Test
	void plainHandlerReplyGivesTheStatusAndLeavesTheBody() throws Exception
	{
		String base = "http" + http.getUrl(false).substring(3);
		PlainUrlHandler missing = new PlainUrlHandler(new URL(base + "/nothing"));
		// flush sends the request so that getReply has a status to return, 404 for this unknown
		// path.
		missing.flush();
		assertEquals(404, missing.getReply().getStatusCode());

		PlainUrlHandler link = new PlainUrlHandler(new URL(base + "/com.zalvavio.foundation.drivers.servlets.fServletProxy"));
		// The proxy path with this header opens a multiplexed link, whose reply stays open after
		// the status arrives.
		link.setHeader("Connection-Type", "Connect-Multi");
		link.flush();
		assertEquals(200, link.getReply().getStatusCode());
		// the link's filler byte
		assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(10), () -> link.getInputStream().read()));
		link.disconnect();
	}

	/**
	 * A challenge that got no credential is asked again at the next one; "user:password"
	 * settings keep the whole password, colons and all, or an empty one.
	 */
	@Test
	void credentialsAreAskedForAgainAfterAnUnansweredChallenge() throws Exception
	{
		CredentialProvider agent = new CredentialProvider(new fOaklandURLHandler());
		Authenticator old = Authenticator.getDefault();
		try
		{
			// With no default Authenticator the lookup gives null; the next call must ask again
			// instead of keeping that null.
			Authenticator.setDefault(null);
			assertNull(agent.getCredential("realm", "http://127.0.0.1/", 1));
			// Only the first colon separates the user from the password, so user:pa:ss gives the
			// password pa:ss.
			Authenticator.setDefault(new CredentialAuthenticator("user:pa:ss"));
			UserCredential user = (UserCredential) agent.getCredential("realm", "http://127.0.0.1/", 1);
			assertEquals("user", user.getUser());
			assertEquals("pa:ss", user.getPassword());
			// The HAUTH property supplies the proxy credential; a trailing colon gives an empty
			// password.
			System.setProperty("HAUTH", "proxyuser:");
			assertEquals("", ((UserCredential) agent.getProxyCredential("realm", "http://127.0.0.1/", 1)).getPassword());
		}
		finally
		{
			System.clearProperty("HAUTH");
			Authenticator.setDefault(old);
			// The handler holds the credentials in static fields, so clearing them keeps this
			// test's users out of later tests.
			AbstractHttpHandler.userCredential = null;
			AbstractHttpHandler.proxyCredential = null;
		}
	}

	@Test
	void endpointSizeCountsEveryByteItWrites() throws Exception
	{
		Endpoint e = new Endpoint("nhpm://localhost:9000/nirvana");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		EncodingOutputStream out = new EncodingOutputStream(bytes, false);
		e.writeTo(out);
		out.flush();
		// serializedSize must equal the number of bytes that writeTo actually produced.
		assertEquals(bytes.size(), e.serializedSize());
	}
}
