/*
 * Answers the HTTP client's authentication callbacks for server and proxy challenges by building
 * oaklandsw credentials and caching them in AbstractHttpHandler's static fields, so the first
 * stored answer is reused by every later challenge. Server credentials come from the handler's
 * requestPasswordAuthentication prompt. Proxy credentials come from that prompt when running as an
 * applet, otherwise from a CredentialAuthenticator named by the HAUTH system property. The scheme
 * code picks the credential class: Basic and Digest get a plain UserCredential, NTLM an
 * NtlmCredential.
 */
package com.zalvavio.foundation.drivers.jdk;

import com.oaklandsw.http.Credential;
import com.oaklandsw.http.HttpURLConnection;
import com.oaklandsw.http.HttpUserAgent;
import com.oaklandsw.http.NtlmCredential;
import com.oaklandsw.http.UserCredential;
import com.zalvavio.foundation.Logger;
import com.zalvavio.foundation.utils.fEnvironment;

import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;

public class CredentialProvider
implements HttpUserAgent {
    /**
     * The handler whose configureHttpClient installed this provider; it supplies the prompt for
     * both server and proxy credentials.
     */
    private final AbstractHttpHandler handler;

    public CredentialProvider(AbstractHttpHandler handler) {
        this.handler = handler;
    }

    /**
     * Once a credential is cached it is returned for any realm, URL and scheme, even when a new
     * challenge uses another scheme.
     */
    public Credential getCredential(String realm, String url, int scheme) {
        // Scheme codes 1, 2 and 3 mean Basic, Digest and NTLM. Any failure is logged, and null is
        // returned.
        if (AbstractHttpHandler.userCredential == null) {
            try {
                PasswordAuthentication pAuth;
                URL purl;
                String schemeStr = null;
                // An unknown scheme leaves userCredential null, so the setPassword call below
                // throws and the catch path returns null.
                switch (scheme) {
                    case 1: {
                        schemeStr = "BASIC";
                        AbstractHttpHandler.userCredential = new UserCredential();
                        break;
                    }
                    case 2: {
                        schemeStr = "DIGEST";
                        AbstractHttpHandler.userCredential = new UserCredential();
                        break;
                    }
                    case 3: {
                        schemeStr = "NTLM";
                        AbstractHttpHandler.userCredential = new NtlmCredential();
                        break;
                    }
                }
                InetAddress address = InetAddress.getByName((purl = new URL(url)).getHost());
                pAuth = this.handler.requestPasswordAuthentication(purl.getHost(), address, purl.getPort(), purl.getProtocol(), realm, schemeStr);
                // A null pAuth throws here and ends in the catch below.
                AbstractHttpHandler.userCredential.setPassword(new String(pAuth.getPassword()));
                AbstractHttpHandler.userCredential.setUser(pAuth.getUserName());
            }
            catch (Throwable t) {
                Logger.defaultLogger.writeEntry(Logger.FATAL, t);
                // nothing half-filled stays cached, so the next challenge asks again
                AbstractHttpHandler.userCredential = null;
            }
        }
        return AbstractHttpHandler.userCredential;
    }

    public Credential getProxyCredential(String realm, String url, int scheme) {
        // Failures are only logged; when no credential was stored, the next proxy challenge
        // repeats the lookup.
        if (AbstractHttpHandler.proxyCredential == null) {
            try {
                String password;
                String user;
                PasswordAuthentication pAuth;
                // Any scheme other than 2 or 3 is named BASIC for the prompt, but only schemes 1
                // to 3 produce a credential below.
                String schemeStr = "BASIC";
                if (scheme == 2) {
                    schemeStr = "DIGEST";
                } else if (scheme == 3) {
                    schemeStr = "NTLM";
                }
                // In an applet the proxy comes from the client's own proxy settings. For NTLM the
                // prompt gets no address, an empty realm and the target URL's protocol; other
                // schemes get the resolved proxy address, the protocol "https" and the challenge
                // realm.
                if (fEnvironment.isAnApplet()) {
                    String proxy = HttpURLConnection.getProxyHost();
                    int proxyPort = HttpURLConnection.getProxyPort();
                    String hack = "https";
                    InetAddress address = InetAddress.getByName(proxy);
                    pAuth = null;
                    if (scheme == 3) {
                        URL purl = new URL(url);
                        pAuth = this.handler.requestPasswordAuthentication(proxy, null, proxyPort, purl.getProtocol(), "", schemeStr);
                    } else {
                        pAuth = this.handler.requestPasswordAuthentication(proxy, address, proxyPort, hack, realm, schemeStr);
                    }
                    user = pAuth.getUserName();
                    password = new String(pAuth.getPassword());
                } else {
                    // Outside an applet nothing is prompted; the user name and password come from
                    // the authenticator named by the HAUTH system property.
                    CredentialAuthenticator auth = new CredentialAuthenticator(System.getProperty("HAUTH"));
                    user = auth.getUsername();
                    password = new String(auth.getPassword());
                }
                if (scheme == 1) {
                    AbstractHttpHandler.proxyCredential = new UserCredential();
                    AbstractHttpHandler.proxyCredential.setUser(user);
                    AbstractHttpHandler.proxyCredential.setPassword(password);
                } else if (scheme == 2) {
                    AbstractHttpHandler.proxyCredential = new UserCredential();
                    AbstractHttpHandler.proxyCredential.setUser(user);
                    AbstractHttpHandler.proxyCredential.setPassword(password);
                } else if (scheme == 3) {
                    NtlmCredential nc = new NtlmCredential();
                    String domain = "";
                    // A "DOMAIN\\user" name carries its own domain
                    int loc = user.indexOf("\\");
                    // For example CORP\alice yields domain "CORP" and user "alice", while a bare
                    // "alice" keeps the name and takes defaultDomain.
                    if (loc != -1) {
                        domain = user.substring(0, loc);
                        user = user.substring(loc + 1);
                    } else {
                        domain = AbstractHttpHandler.defaultDomain;
                    }
                    nc.setDomain(domain);
                    nc.setUser(user);
                    nc.setPassword(password);
                    // The host is set to the full target URL string, not just its host name.
                    nc.setHost(url);
                    AbstractHttpHandler.proxyCredential = nc;
                }
            }
            catch (Throwable t) {
                Logger.defaultLogger.writeEntry(Logger.FATAL, t);
            }
        }
        return AbstractHttpHandler.proxyCredential;
    }
}
