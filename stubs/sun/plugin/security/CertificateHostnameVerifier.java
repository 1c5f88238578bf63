/*
 * Stand-in for the old browser Java plug-in's certificate hostname verifier; not the real
 * plug-in. Written from its callers in com.zalvavio.foundation.drivers.jdk.v1_4 and v1_4_1
 * (fOaklandURLHandler.fHostnameVerifier). It accepts a host that the server certificate names.
 */
package sun.plugin.security;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class CertificateHostnameVerifier implements HostnameVerifier
{
    public CertificateHostnameVerifier()
    {
    }

    /**
     * True when host matches a DNS or IP subject alternative name of the server certificate, or,
     * when it has no DNS names, its subject CN. A leading "*." matches one label.
     */
    public boolean verify(String host, SSLSession session)
    {
        try
        {
            Certificate[] chain = session.getPeerCertificates();
            if (chain.length == 0 || !(chain[0] instanceof X509Certificate))
                return false;
            X509Certificate cert = (X509Certificate) chain[0];
            boolean hasDns = false;
            Collection names = cert.getSubjectAlternativeNames();
            if (names != null)
            {
                for (Iterator i = names.iterator(); i.hasNext();)
                {
                    List entry = (List) i.next();
                    int type = ((Integer) entry.get(0)).intValue();
                    if (type == 2)
                    {
                        hasDns = true;
                        if (matches(host, (String) entry.get(1)))
                            return true;
                    } else if (type == 7 && host.equalsIgnoreCase((String) entry.get(1)))
                        return true;
                }
            }
            if (hasDns)
                return false;
            List rdns = new LdapName(cert.getSubjectX500Principal().getName()).getRdns();
            for (int i = rdns.size() - 1; i >= 0; i--)
            {
                Rdn rdn = (Rdn) rdns.get(i);
                if ("CN".equalsIgnoreCase(rdn.getType()))
                    return matches(host, String.valueOf(rdn.getValue()));
            }
            return false;
        } catch (Exception e)
        {
            return false;
        }
    }

    private static boolean matches(String host, String name)
    {
        host = host.toLowerCase(Locale.ROOT);
        name = name.toLowerCase(Locale.ROOT);
        if (name.startsWith("*."))
        {
            int dot = host.indexOf('.');
            return dot > 0 && host.substring(dot).equals(name.substring(1));
        }
        return host.equals(name);
    }
}
