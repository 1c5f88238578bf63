/*
 * Stand-in for the commercial HTTP client library's credential base type; not the real library.
 * Written from its callers in com.zalvavio.foundation.drivers.jdk (CredentialProvider).
 */
package com.oaklandsw.http;

/**
 * What an HttpUserAgent hands back on an authentication challenge.
 */
public abstract class Credential
{
}
