/*
 * Checks that createException turns each server error code into an exception of exactly the listed
 * class, and that the message keeps the text it was given. Each named code constant comes
 * statically from nExceptionFactory. Codes 0 and 999 have no entry of their own, so both must come
 * back as the base nBaseClientException. One loop runs the whole table, and each failure message
 * names the code that failed.
 */
package com.zalvavio.nirvana.base;

import static com.zalvavio.nirvana.base.nExceptionFactory.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zalvavio.nirvana.client.*;
import java.util.Map;
import org.junit.jupiter.api.Test;

class nExceptionFactoryTest
{
    /** Each server error code gives the exception its callers test for; other codes the base one. */
    @Test
    void codesMapToTheirExceptions()
    {
        // Map.ofEntries rejects duplicate keys, so two constants sharing a value would fail here
        // before any assertion runs. The map's iteration order is unspecified, which does no harm
        // because each entry is checked on its own.
        Map<Integer, Class<?>> expected = Map.ofEntries(
                Map.entry(CHANNEL_NOT_FOUND, nChannelNotFoundException.class),
                Map.entry(CHANNEL_ALREADY_EXISTS, nChannelAlreadyExistsException.class),
                Map.entry(UNKNOWN_REMOTE_REALM, nUnknownRemoteRealmException.class),
                Map.entry(CHANNEL_ALREADY_SUBSCRIBED, nChannelAlreadySubscribedException.class),
                Map.entry(SELECTOR_PARSER, nSelectorParserException.class),
                Map.entry(NAME_ALREADY_BOUND, nNameAlreadyBoundException.class),
                Map.entry(NAME_DOES_NOT_EXIST, nNameDoesNotExistException.class),
                Map.entry(DUPLICATE_JOIN, nDuplicateJoinException.class),
                Map.entry(REALM_NOT_FOUND, nRealmNotFoundException.class),
                Map.entry(REALM_ALREADY_BOUND, nRealmAlreadyBoundException.class),
                Map.entry(REALM_UNREACHABLE, nRealmUnreachableException.class),
                Map.entry(NAMESPACE_CONFLICT, nNameSpaceConflictException.class),
                Map.entry(REALM_IN_USE, nRealmInUseException.class),
                Map.entry(NO_SUCH_TXID, nTransactionNoSuchTXIDException.class),
                Map.entry(SECURITY, nSecurityException.class),
                Map.entry(ILLEGAL_ARGUMENT, nIllegalArgumentException.class),
                Map.entry(0, nBaseClientException.class),
                Map.entry(999, nBaseClientException.class));
        for (Map.Entry<Integer, Class<?>> e : expected.entrySet())
        {
            nBaseClientException ex = createException(e.getKey(), "text " + e.getKey());
            // assertSame on the class, not an instanceof check, so a subclass returned where the
            // base class or a different subclass is expected still fails.
            assertSame(e.getValue(), ex.getClass(), "code " + e.getKey());
            // The message only has to contain the text, so the factory may add words around it
            // without failing the test.
            assertTrue(ex.getMessage().contains("text " + e.getKey()), ex.getMessage());
        }
    }
}
