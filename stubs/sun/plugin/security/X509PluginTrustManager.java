/*
 * Stand-in for the old browser Java plug-in's X.509 trust manager; not the real plug-in. Written
 * from its callers in com.zalvavio.foundation.drivers.jdk.v1_4 and v1_4_1
 * (fOaklandURLHandler.fHostnameVerifier). It trusts what the JDK's default trust store trusts.
 */
package sun.plugin.security;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class X509PluginTrustManager implements X509TrustManager
{
    private final X509TrustManager delegate;

    public X509PluginTrustManager() throws GeneralSecurityException
    {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        X509TrustManager found = null;
        TrustManager[] managers = factory.getTrustManagers();
        for (int i = 0; i < managers.length && found == null; i++)
        {
            if (managers[i] instanceof X509TrustManager)
                found = (X509TrustManager) managers[i];
        }
        if (found == null)
            throw new GeneralSecurityException("No X509TrustManager in the default trust store");
        delegate = found;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        delegate.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        delegate.checkServerTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers()
    {
        return delegate.getAcceptedIssuers();
    }
}
