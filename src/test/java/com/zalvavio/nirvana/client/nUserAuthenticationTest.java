/*
 * Checks nUserAuthentication against one StubAuthService shared by the whole class, configured
 * with a single colon-separated user record. The first test reads every field of that record back
 * through the getters. A wrong password gives an invalid object rather than an exception, while
 * the type value 2 makes the constructor throw IOException.
 */
package com.zalvavio.nirvana.client;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.auth.StubAuthService;

import java.io.IOException;
import java.util.BitSet;

import static org.junit.jupiter.api.Assertions.*;

class nUserAuthenticationTest
{
	private static StubAuthService service;
	private static String url;

	@BeforeAll
	static void startService() throws IOException
	{
		// Record fields in order, as the asserts show: user, password, description, group names,
		// group descriptions, group ids, permission bits, home id.
		service = new StubAuthService(0, "alice:secret:Alice Smith:admins,users:Administrators,All users:1,2:1,3,5:home1");
		service.start();
		// The stub listens on the port it reports, and the servlet path is added here.
		url = "http://127.0.0.1:" + service.getPort() + "/servlet";
	}

	@AfterAll
	static void stopService()
	{
		service.stop();
	}

	@Test
	void authenticatesAndReadsUserDetails() throws IOException
	{
		// The five-argument form with true is the one whose token is asserted non-null.
		nUserAuthentication ua = new nUserAuthentication("alice", "secret", url, nUserAuthentication.TYPE_DEFAULT, true);
		assertTrue(ua.isValid());
		assertEquals("alice", ua.getAuthUser());
		assertEquals("Alice Smith", ua.getDescription());
		assertNotNull(ua.getToken());
		assertArrayEquals(new String[] {"admins", "users"}, ua.getGroupName());
		assertArrayEquals(new String[] {"Administrators", "All users"}, ua.getGroupDescription());
		assertArrayEquals(new int[] {1, 2}, ua.getGroupId());
		// Bits 1, 3 and 5 mirror the "1,3,5" field of the record.
		BitSet perms = new BitSet();
		perms.set(1);
		perms.set(3);
		perms.set(5);
		assertEquals(perms, ua.getPermissions());
		assertEquals("home1", ua.getHomeId());
		// No token is asked for without oboApplication.
		assertNull(new nUserAuthentication("alice", "secret", url).getToken());
	}

	@Test
	void refusesWrongPasswordAndUnknownType() throws IOException
	{
		assertFalse(new nUserAuthentication("alice", "wrong", url).isValid());
		assertThrows(IOException.class, () -> new nUserAuthentication("alice", "secret", url, 2));
	}
}
