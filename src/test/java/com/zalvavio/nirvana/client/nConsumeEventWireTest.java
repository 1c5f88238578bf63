/*
 * Round-trips nConsumeEvents through the client encoding with no server involved. buildMessage
 * makes a publish packet and overTheWire writes and re-reads it with the default EventType. The
 * re-read publish is then wrapped in a SequencedEvent numbered 42, sent through the same
 * serialization, and turned back by buildConsumeEvent. The tests check that typed and nested
 * properties survive, and that passphrase and certificate signatures made on the way out validate
 * on receipt but fail for a wrong key or a changed payload. The session is constructed but never
 * init()-ed; it only builds and parses packets.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;
import com.zalvavio.nirvana.base.EventType;
import com.zalvavio.nirvana.base.Packet;
import com.zalvavio.nirvana.base.SequencedEvent;
import com.zalvavio.nirvana.base.BasicPublishEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import static org.junit.jupiter.api.Assertions.*;

/**
 * An event goes out as the session builds it (buildMessage), crosses the wire as a publish and
 * comes back as a pushed sequenced event, which the session turns into a consume event again.
 */
class nConsumeEventWireTest
{
	private final nSession session;

	nConsumeEventWireTest() throws Exception
	{
		session = new nSession(new nSessionAttributes("nsp://127.0.0.1:9000"));
	}

	/**
	 * Writes the packet into memory and reads it back with a BinaryReader on the same EventType
	 * instance. The flush comes before toByteArray so that anything the encoder still holds is
	 * included.
	 */
	private static Packet overTheWire(Packet p) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		EncodingOutputStream out = new EncodingOutputStream(bytes, EventType.getDefaultInstance());
		out.writeEvent(p);
		out.flush();
		BinaryReader in = new BinaryReader(new ByteArrayInputStream(bytes.toByteArray()), EventType.getDefaultInstance());
		return (Packet) in.readObject();
	}

	private nConsumeEvent publishAndReceive(nConsumeEvent evt, nMessageSigner signer) throws Exception
	{
		// The cast asserts that buildMessage's output reads back as a BasicPublishEvent; anything
		// else fails with ClassCastException.
		BasicPublishEvent sent = (BasicPublishEvent) overTheWire(session.buildMessage(evt, signer, 7L));
		SequencedEvent pushed = new SequencedEvent(sent);
		// The sequence number becomes the consume event's ID, which is asserted as 42 in the first
		// test.
		pushed.setSequenceNumber(42);
		return session.buildConsumeEvent((SequencedEvent) overTheWire(pushed));
	}

	/**
	 * Covers string, int, long, double, boolean, int array, nested dictionary and dictionary
	 * array. inner is used both as address and as items[1].
	 */
	private static nConsumeEvent sampleEvent()
	{
		nEventProperties inner = new nEventProperties();
		inner.put("city", "Paris");
		inner.put("zip", 75001);
		nEventProperties leaf = new nEventProperties();
		leaf.put("flag", true);
		nEventProperties props = new nEventProperties();
		props.put("name", "order");
		props.put("count", 3);
		props.put("total", 123456789012L);
		props.put("price", 9.75);
		props.put("ok", true);
		props.put("codes", new int[] {4, 5, 6});
		props.put("address", inner);
		props.put("items", new nEventProperties[] {leaf, inner});
		return new nConsumeEvent(props, "payload".getBytes());
	}

	/**
	 * Signing covers each property value's toString, so the signed events carry no arrays.
	 */
	private static nConsumeEvent eventToSign()
	{
		nEventProperties inner = new nEventProperties();
		inner.put("city", "Paris");
		nEventProperties props = new nEventProperties();
		props.put("name", "order");
		props.put("count", 3);
		props.put("address", inner);
		return new nConsumeEvent(props, "payload".getBytes());
	}

	@Test
	void propertiesSurviveThePublishAndThePush() throws Exception
	{
		nConsumeEvent got = publishAndReceive(sampleEvent(), null);

		assertEquals(42, got.getEventID());
		assertArrayEquals("payload".getBytes(), got.getEventData());
		nEventProperties p = got.getProperties();
		assertEquals("order", p.getString("name"));
		assertEquals(3, p.getInt("count"));
		assertEquals(123456789012L, p.getLong("total"));
		assertEquals(9.75, p.getDouble("price"));
		assertTrue(p.getBoolean("ok"));
		assertArrayEquals(new int[] {4, 5, 6}, p.getIntArray("codes"));
		assertEquals("Paris", p.getDictionary("address").getString("city"));
		assertEquals(75001, p.getDictionary("address").getInt("zip"));
		nEventProperties[] items = p.getDictionaryArray("items");
		assertEquals(2, items.length);
		assertTrue(items[0].getBoolean("flag"));
		assertEquals("Paris", items[1].getString("city"));
	}

	@Test
	void passphraseSignatureIsCheckedOnReceipt() throws Exception
	{
		nConsumeEvent got = publishAndReceive(eventToSign(), new nPassphraseSigner("open sesame"));

		assertNotNull(got.getSignature());
		// A passphrase validator returns the signature bytes when they match and throws with this
		// message when they do not.
		assertArrayEquals(got.getSignature(), (byte[]) got.validate(new nPassphraseValidator("open sesame")));
		Exception e = assertThrows(Exception.class, () -> got.validate(new nPassphraseValidator("close sesame")));
		assertEquals("Signatures do not match", e.getMessage());
	}

	@Test
	void certificateSignatureIsCheckedOnReceipt(@TempDir File dir) throws Exception
	{
		File ks = new File(dir, "keys.jks");
		makeKey(ks, "signer");
		makeKey(ks, "other");

		// Keystore path and store password, then alias and key password. makeKey uses "storepass"
		// for both passwords.
		nCertificateSigner signer = new nCertificateSigner(ks.getPath(), "storepass", "signer", "storepass");
		nConsumeEvent got = publishAndReceive(eventToSign(), signer);

		KeyStore store = KeyStore.getInstance("JKS");
		try (java.io.FileInputStream in = new java.io.FileInputStream(ks))
		{
			store.load(in, "storepass".toCharArray());
		}
		X509Certificate mine = (X509Certificate) store.getCertificate("signer");
		// A validator loaded from the whole keystore, which holds both keys, returns the signer's
		// own certificate.
		assertEquals(mine, got.validate(new nCertificateValidator(ks.getPath(), "storepass")));

		// A validator trusting only the other certificate rejects the event.
		nCertificateValidator others = new nCertificateValidator(new X509Certificate[] {(X509Certificate) store.getCertificate("other")});
		assertThrows(Exception.class, () -> got.validate(others));

		// Same properties and signature but a different payload: validation fails, so the
		// signature covers the payload as well as the properties.
		nConsumeEvent forged = new nConsumeEvent(got.getProperties(), "another payload".getBytes());
		forged.setSignature(got.getSignature());
		Exception e = assertThrows(Exception.class, () -> forged.validate(new nCertificateValidator(store)));
		assertEquals("Signatures do not match", e.getMessage());
	}

	static void makeKey(File ks, String alias) throws Exception
	{
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		// Runs the keytool of the running JDK to add an RSA key pair, valid for 2 days, to the JKS
		// file, creating the file on first use.
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=" + alias, "-validity", "2", "-storetype", "JKS", "-keystore", ks.getPath(),
				"-storepass", "storepass", "-keypass", "storepass").redirectErrorStream(true).start();
		// Output, with stderr merged in, is drained before waitFor so the process cannot stall on
		// a full pipe.
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
	}
}
