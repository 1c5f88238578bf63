package com.zalvavio.nirvana.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.zip.CRC32;

/**
 * Nirvana Client side Certificate Signed implementation.
 * <p>  The Client side Certificate Signed implementation for the Nirvana Certification Security
 * mode, allows clients to sign events with an X.509 certificate.
 * </p><p> The X.509 certificate and its associated private keys can be passed in 
 * one of three ways depending on the configuration of the application.
 * </p><ul>
 * <li> X509Certificate and PrivateKey objects passed through constructor</li>
 * <li> X509Certificate object retrieved from KeyStore object passed through constructor</li>
 * <li> X509Certificate object retrieved from KeyStore file passed through constructor</li>
 * </ul>
 */

public class nCertificateSigner implements nMessageSigner
{
    /**
     *  The Security Algorithm being used.
     */
	private static final String DEFAULT_ALGORITHM = "SHA1withRSA";

	/**
     *  Static method to return the Default signing algorithm being used.
     * @return The signing algorithm being used.
     */
	public static String getDefaultAlgorithm(){return DEFAULT_ALGORITHM;}

    private Signature signature;
    private byte[] keyPrefix;
    private PrivateKey privateKey;
    
	/** 
	 * CertificateSigner which can use a supplied Certificate and Private Key Object.
	 * 
	 * @param cert			A valid X.509 Certificate.
	 * @param privateKey	The corresponding private key for the supplied Certificate object.
	 * @throws nIllegalArgumentException.
	 * @throws CertificateExpiredException.
	 * @throws CertificateNotYetValidException.
	 * @throws NoSuchAlgorithmException.
	 * @throws InvalidKeyException.
	 */
	public nCertificateSigner(X509Certificate cert, PrivateKey privateKey) throws nIllegalArgumentException, CertificateExpiredException, CertificateNotYetValidException, NoSuchAlgorithmException,InvalidKeyException
	{
		this(cert, privateKey, DEFAULT_ALGORITHM);
	}

	/** 
	 * CertificateSigner which can use a supplied Certificate and Private Key Object.
	 * 
	 * @param cert			A valid X.509 Certificate.
	 * @param privateKey	The corresponding private key for the supplied Certificate object.
	 * @param algorithm 	Allows the user to override the default certificate algorithm.
	 * @throws nIllegalArgumentException.
	 * @throws CertificateExpiredException.
	 * @throws CertificateNotYetValidException.
	 * @throws NoSuchAlgorithmException.
	 * @throws InvalidKeyException.
	 */
	public nCertificateSigner(X509Certificate cert, PrivateKey privateKey, String algorithm) throws nIllegalArgumentException, CertificateExpiredException, CertificateNotYetValidException, NoSuchAlgorithmException, InvalidKeyException
	{
		super();
        if (cert == null) throw new nIllegalArgumentException("Supplied certificate can not be null");
        if (privateKey == null) throw new nIllegalArgumentException("Supplied Private Key can not be null");
        if (algorithm == null) throw new nIllegalArgumentException("Supplied Algorithm can not be null");
        
		init(cert,privateKey,algorithm);
	}

	/** 
	 * CertificateSigner which can use a supplied Private Key Object and Keystore object.
	 * 
	 * @param ks			The KeyStore object containing the suppied Certificate
	 * @param alias			The alias of the required X.509 Certificate
	 * @param password		The password for the private key
	 * @throws nIllegalArgumentException.
	 * @throws CertificateExpiredException.
	 * @throws CertificateNotYetValidException.
	 * @throws NoSuchAlgorithmException.
	 * @throws InvalidKeyException.
	 * @throws KeyStoreException
	 * @throws UnrecoverableKeyException
	 */
	public nCertificateSigner(KeyStore ks, String alias, String password) throws nIllegalArgumentException, CertificateExpiredException, CertificateNotYetValidException, NoSuchAlgorithmException,InvalidKeyException,KeyStoreException,UnrecoverableKeyException
	{
		this(ks, alias, password, DEFAULT_ALGORITHM);
	}

	/** 
	 * CertificateSigner which can use a supplied Private Key Object and Keystore object.
	 * 
	 * @param ks			The KeyStore object containing the suppied Certificate
	 * @param alias			The alias of the required X.509 Certificate
	 * @param privKeyPassword		The password for the private key
	 * @param algorithm 	Allows the user to override the default certificate algorithm.
	 * @throws nIllegalArgumentException.
	 * @throws CertificateExpiredException.
	 * @throws CertificateNotYetValidException.
	 * @throws NoSuchAlgorithmException.
	 * @throws InvalidKeyException.
	 * @throws KeyStoreException
	 * @throws UnrecoverableKeyException
	 */
	public nCertificateSigner(KeyStore ks, String alias,String privKeyPassword, String algorithm) throws nIllegalArgumentException, CertificateExpiredException, CertificateNotYetValidException, NoSuchAlgorithmException, InvalidKeyException, KeyStoreException, UnrecoverableKeyException
	{
		super();
        if (ks == null) throw new nIllegalArgumentException("Supplied KeyStore can not be null");
        if (alias == null) throw new nIllegalArgumentException("Supplied alias can not be null");
        if (privKeyPassword == null) throw new nIllegalArgumentException("Supplied privKeyPassword can not be null");
        if (algorithm == null) throw new nIllegalArgumentException("Supplied algorithm can not be null");
        
        X509Certificate cert = (X509Certificate)ks.getCertificate(alias);
        if (cert == null) throw new nIllegalArgumentException("Supplied alias can not be found in keystore");
        PrivateKey  prKey =(PrivateKey)ks.getKey(alias,privKeyPassword.toCharArray());
        if (prKey == null) throw new nIllegalArgumentException("Supplied password can not get private key");
        init(cert,prKey,algorithm);
	}

	/** 
	 * CertificateSigner which can use X.509 Certificate and Private Key loaded from 
	 * a Java KeyStore file on the filesystem.
	 * 
	 * @param keystoreName		The filename for the Java KeyStore file.
	 * @param keyStorePassword	The keystore password as supplied to KeyStore class.
	 * @param alias				The alias of the required X.509 Certificate within the Java KeyStore.
	 * @param privKeyPassword	The Java KeyStore password to be used to access the private key.
	 * @throws nIllegalArgumentException.
	 * @throws CertificateExpiredException.
	 * @throws CertificateNotYetValidException.
	 * @throws NoSuchAlgorithmException.
	 * @throws InvalidKeyException.
	 * @throws KeyStoreException
	 * @throws UnrecoverableKeyException
	 */
	public nCertificateSigner(String keystoreName, String keyStorePassword, String alias,String privKeyPassword ) 
	throws nIllegalArgumentException, CertificateExpiredException, CertificateNotYetValidException, NoSuchAlgorithmException,InvalidKeyException,KeyStoreException,FileNotFoundException,IOException,CertificateException,UnrecoverableKeyException    
	{
		this(keystoreName, keyStorePassword, alias, privKeyPassword, DEFAULT_ALGORITHM);
	}

	/** 
	 * CertificateSigner which can use X.509 Certificate and Private Key loaded from 
	 * a Java KeyStore file on the filesystem.
	 * 
	 * @param keystoreName		The filename for the Java KeyStore file.
	 * @param keyStorePassword	The keystore password as supplied to KeyStore class.
	 * @param alias				The alias of the required X.509 Certificate within the Java KeyStore.
	 * @param privKeyPassword	The Java KeyStore password to be used to access the private key.
	 * @param algorithm 	Allows the user to override the default certificate algorithm.
	 * @throws nIllegalArgumentException.
	 * @throws CertificateExpiredException.
	 * @throws CertificateNotYetValidException.
	 * @throws NoSuchAlgorithmException.
	 * @throws InvalidKeyException.
	 * @throws KeyStoreException
	 * @throws UnrecoverableKeyException
	 */
	public nCertificateSigner(String keystoreName, String keyStorePassword, String alias,String privKeyPassword,String algorithm ) throws nIllegalArgumentException, CertificateExpiredException, CertificateNotYetValidException, NoSuchAlgorithmException,InvalidKeyException,KeyStoreException,FileNotFoundException,CertificateException,IOException,UnrecoverableKeyException
	{
		super();
        if (keystoreName == null) throw new nIllegalArgumentException("Supplied keystoreName can not be null");
        if (keyStorePassword == null) throw new nIllegalArgumentException("Supplied keyStorePasswd can not be null");
        if (alias == null) throw new nIllegalArgumentException("Supplied alias can not be null");
        if (privKeyPassword == null) throw new nIllegalArgumentException("Supplied privKeyPassword can not be null");
        if (algorithm == null) throw new nIllegalArgumentException("Supplied algorithm can not be null");

        File f = new File(keystoreName);
        if (!f.exists()) throw new nIllegalArgumentException("Supplied keystoreName does not exist:"+keystoreName);
                
		KeyStore ks = KeyStore.getInstance("JKS");
        FileInputStream fis = new FileInputStream(f);
		ks.load(fis,keyStorePassword.toCharArray());
        fis.close();

        X509Certificate cert = (X509Certificate)ks.getCertificate(alias);
        if (cert == null) throw new nIllegalArgumentException("Supplied alias can not be found in keystore");
        PrivateKey  prKey =(PrivateKey)ks.getKey(alias,privKeyPassword.toCharArray());
        if (prKey == null) throw new nIllegalArgumentException("Supplied password can not get private key");
        
        init(cert,prKey,algorithm);        
	}

	public Provider getProvider()
	{
        return signature.getProvider();
	}

	public void update(byte[] data) throws Exception
	{
        // Just hand it off to the JCE
        signature.update(data);
	}

	public byte[] sign() throws Exception
	{
        // The 4 byte key prefix is placed before the signature
        byte[] sig;

        sig = signature.sign();
        
        byte[] ret  = new byte[sig.length+4];
        
        // First copy over the raw key
        System.arraycopy(keyPrefix, 0, ret, 0, 4);
        
        // Now copy in the signature
        System.arraycopy(sig, 0, ret, 4, sig.length);
        
        // And now reset the JCE signatures
        signature.initSign(privateKey);
        
        return ret;
	}

	private void init(X509Certificate cert, PrivateKey pk, String algorithm) throws CertificateExpiredException, CertificateNotYetValidException, NoSuchAlgorithmException, InvalidKeyException, nIllegalArgumentException
	{
		// Make sure we're in the valid date range 
		cert.checkValidity();

		CRC32 crc32 = new CRC32();
	    crc32.update(cert.getSignature());
	    crc32.update(cert.getSerialNumber().toByteArray());
	    int key = (int)crc32.getValue();
	    
        keyPrefix = new byte[4];
        
        int shift = 24;
        
        for (int i=0;i<keyPrefix.length;i++)
        {
            keyPrefix[i] = (byte) ((key >> shift) & 0xFF);
            shift-=8;
        }
        
        // Get us set for signing
        signature = Signature.getInstance(algorithm);
        if (signature == null) throw new nIllegalArgumentException("Signature class for "+algorithm+" not found");

        privateKey=pk;
        signature.initSign(privateKey);
        
	}
	
}
