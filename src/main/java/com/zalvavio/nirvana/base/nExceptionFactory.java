/*
 * Maps each numeric error code from the server to its own exception subclass through a switch over
 * the constants declared here. The text is passed unchanged to each constructor. The constants and
 * the switch cases must stay in step, because a code with no case falls through to the generic
 * exception.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelAlreadyExistsException;
import com.zalvavio.nirvana.client.nChannelAlreadySubscribedException;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nDuplicateJoinException;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nNameAlreadyBoundException;
import com.zalvavio.nirvana.client.nNameDoesNotExistException;
import com.zalvavio.nirvana.client.nNameSpaceConflictException;
import com.zalvavio.nirvana.client.nRealmAlreadyBoundException;
import com.zalvavio.nirvana.client.nRealmInUseException;
import com.zalvavio.nirvana.client.nRealmNotFoundException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nTransactionNoSuchTXIDException;
import com.zalvavio.nirvana.client.nUnknownRemoteRealmException;

/**
 * Turns the code and text of a server error (TextCountMessage, type 75) into the client exception
 * that the callers test for. The codes are the error codes the realm server sends.
 */
public class nExceptionFactory
{
	/**
	 * The codes run from 1 to 16 with no gaps. They must match the values the server sends, so
	 * renumbering one makes every later error decode as the wrong exception.
	 */
	public static final int CHANNEL_NOT_FOUND = 1;
	public static final int CHANNEL_ALREADY_EXISTS = 2;
	public static final int UNKNOWN_REMOTE_REALM = 3;
	public static final int CHANNEL_ALREADY_SUBSCRIBED = 4;
	public static final int SELECTOR_PARSER = 5;
	public static final int NAME_ALREADY_BOUND = 6;
	public static final int NAME_DOES_NOT_EXIST = 7;
	public static final int DUPLICATE_JOIN = 8;
	public static final int REALM_NOT_FOUND = 9;
	public static final int REALM_ALREADY_BOUND = 10;
	public static final int REALM_UNREACHABLE = 11;
	public static final int NAMESPACE_CONFLICT = 12;
	public static final int REALM_IN_USE = 13;
	public static final int NO_SUCH_TXID = 14;
	public static final int SECURITY = 15;
	/**
	 * ILLEGAL_ARGUMENT is the highest code. A new code needs both a constant here and a case in
	 * createException.
	 */
	public static final int ILLEGAL_ARGUMENT = 16;

	/**
	 * Never returns null: an unknown code gives a plain nBaseClientException.
	 * @param code the error code
	 * @param text the error text
	 * @return the exception for the code
	 */
	public static nBaseClientException createException(int code, String text)
	{
		// Example: code 7 returns an nNameDoesNotExistException carrying the server's text, while
		// code 0 or 17 reaches default.
		switch (code)
		{
			case CHANNEL_NOT_FOUND:
				return new nChannelNotFoundException(text);
			case CHANNEL_ALREADY_EXISTS:
				return new nChannelAlreadyExistsException(text);
			case UNKNOWN_REMOTE_REALM:
				return new nUnknownRemoteRealmException(text);
			case CHANNEL_ALREADY_SUBSCRIBED:
				return new nChannelAlreadySubscribedException(text);
			case SELECTOR_PARSER:
				return new nSelectorParserException(text);
			case NAME_ALREADY_BOUND:
				return new nNameAlreadyBoundException(text);
			case NAME_DOES_NOT_EXIST:
				return new nNameDoesNotExistException(text);
			case DUPLICATE_JOIN:
				return new nDuplicateJoinException(text);
			case REALM_NOT_FOUND:
				return new nRealmNotFoundException(text);
			case REALM_ALREADY_BOUND:
				return new nRealmAlreadyBoundException(text);
			case REALM_UNREACHABLE:
				return new nRealmUnreachableException(text);
			case NAMESPACE_CONFLICT:
				return new nNameSpaceConflictException(text);
			case REALM_IN_USE:
				return new nRealmInUseException(text);
			case NO_SUCH_TXID:
				return new nTransactionNoSuchTXIDException(text);
			case SECURITY:
				return new nSecurityException(text);
			case ILLEGAL_ARGUMENT:
				return new nIllegalArgumentException(text);
			// Any code outside 1 to 16, including zero and negative values, lands here. Callers
			// that catch only a specific subclass will therefore not catch it, but a catch of
			// nBaseClientException will.
			default:
				return new nBaseClientException(text);
		}
	}
}
