package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.SortedElementList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.zip.CRC32;

/**
 * The Client side implementation of the nCertificateValidator for Nirvana Event level security.
 * <p>  The Client side of the Certificate Validator for Nirvana Event Certification mode
 * loads up a set of Certificates to be used during the event verification stage.  Unlike the signer
 * this class will take a set of Certificates as a single parameter.
 * </p><p> Depending upon the requirements of the caller, this can be constructed
 * from either a set of X509Certificate objects or a java Keystore object which has
 * a set of trusted Certificates.
 * </p>
  */
public class nCertificateValidator implements nMessageValidator
{
    private SortedElementList entries = new SortedElementList();
    private CertificateEntry activeEntry = null;
    
    /**
     *  The Security Algorithm being used.
     */
    private static final String DEFAULT_ALGORITHM = "SHA1withRSA";

    /**
     *  Static method to return the Default signing algorithm being used.
     * @return The signing algorithm being used.
     */
    public static String getDefaultAlgorithm(){return DEFAULT_ALGORITHM;}
    
    /**
     * CertificateValidator which can use a set of X509 Certificates.
     * This method uses the default signing algorithm
     * 
     * @param certs					A Array of X.509 Certificates to be used for validation
     * @throws nIllegalArgumentException.
     * @throws NoSuchAlgorithmException.
     * @throws InvalidKeyException.
     */
    public nCertificateValidator(X509Certificate[] certs) throws nIllegalArgumentException,NoSuchAlgorithmException,InvalidKeyException
    {
        this(certs,DEFAULT_ALGORITHM);
    }

    /**
     * CertificateValidator which can use a set of X509 Certificates.
     * 
     * @param certs					A Array of X.509 Certificates to be used for validation
     * @param algorithm 	Allows the user to override the default certificate algorithm.
     * @throws nIllegalArgumentException.
     * @throws NoSuchAlgorithmException.
     * @throws InvalidKeyException.
     */
    public nCertificateValidator(X509Certificate[] certs, String algorithm) throws nIllegalArgumentException,NoSuchAlgorithmException,InvalidKeyException
    {
        super();
        
        if (certs == null) throw new nIllegalArgumentException("Supplied certificates can not be null");
        if (certs.length == 0) throw new nIllegalArgumentException("Must supply at least one certificate");
        if (algorithm == null) throw new nIllegalArgumentException("Signature algorithm can not be null");
        if (certs.length == 0) throw new nIllegalArgumentException("Must have at least one certificate");
        for (int i = 0; i < certs.length; i++)
        {
            if (certs[i] == null) throw new nIllegalArgumentException("Can not have NULL X509Certificate");
            addCertificate(certs[i],algorithm);
        }
    }
    
    /**
     * CertificateValidator which can use all Certificates loaded into a
     * Java KeyStore object.
     * This method uses the default signing algorithm
     * 
     * @param ks			The KeyStore object containing the CA Certificates
     * @throws nIllegalArgumentException.
     * @throws NoSuchAlgorithmException.
     * @throws InvalidKeyException.
     * @throws KeyStoreException.
     */
    public nCertificateValidator(KeyStore ks) throws nIllegalArgumentException,NoSuchAlgorithmException,InvalidKeyException,KeyStoreException
    {
        this(ks,DEFAULT_ALGORITHM);
    }

    /**
     * CertificateValidator which can use all Certificates loaded into a
     * Java KeyStore object
     * 
     * @param ks			The KeyStore object containing the CA Certificates
     * @param algorithm 	Allows the user to override the default certificate algorithm.
     * @throws nIllegalArgumentException.
     * @throws NoSuchAlgorithmException.
     * @throws InvalidKeyException.
     * @throws KeyStoreException.
     */
    public nCertificateValidator(KeyStore ks, String algorithm) throws nIllegalArgumentException,NoSuchAlgorithmException,InvalidKeyException,KeyStoreException
    {
        super();
        
        if (ks == null) throw new nIllegalArgumentException("Supplied keystore can not be null");
        if (algorithm == null) throw new nIllegalArgumentException("Signature algorithm can not be null");

        loadKeyStore(ks,algorithm);
    }

    /**
     * CertificateValidator which can use the CA Certificates loaded from 
     * a Java KeyStore file on the filesystem.
     * 
     * @param keystoreName		The filename for the Java KeyStore file.
     * @param keyStorePassword	The keystore password as supplied to KeyStore class.
     * @throws nIllegalArgumentException.
     * @throws NoSuchAlgorithmException.
     * @throws InvalidKeyException.
     * @throws KeyStoreException.
     * @throws FileNotFoundException.    
     * @throws FileNotFoundException.    
     * @throws CertificateException.    
     * @throws IOException.    
     */

    public nCertificateValidator(String keystoreName,String keyStorePassword) throws nIllegalArgumentException,KeyStoreException,FileNotFoundException,CertificateException,NoSuchAlgorithmException,IOException,NoSuchAlgorithmException,InvalidKeyException
    {
        this(keystoreName,keyStorePassword,DEFAULT_ALGORITHM);
    }
    
    /**
     * CertificateValidator which can use the CA Certificates loaded from 
     * a Java KeyStore file on the filesystem.
     * 
     * @param keystoreName		The filename for the Java KeyStore file.
     * @param keyStorePassword	The keystore password as supplied to KeyStore class.
     * @param algorithm 	Allows the user to override the default certificate algorithm.
     * @throws nIllegalArgumentException.
     * @throws NoSuchAlgorithmException.
     * @throws InvalidKeyException.
     * @throws KeyStoreException.
     * @throws FileNotFoundException.    
     * @throws FileNotFoundException.    
     * @throws CertificateException.    
     * @throws IOException.    
     */
    public nCertificateValidator(String keystoreName,String keyStorePassword,String algorithm) throws nIllegalArgumentException,KeyStoreException,FileNotFoundException,CertificateException,NoSuchAlgorithmException,IOException,NoSuchAlgorithmException,InvalidKeyException
    {
        super();
        
        if (keystoreName == null) throw new nIllegalArgumentException("Supplied keystoreName can not be null");
        if (keyStorePassword == null) throw new nIllegalArgumentException("Supplied keyStorePasswd can not be null");
        if (algorithm == null) throw new nIllegalArgumentException("Signature algorithm can not be null");

        File f = new File(keystoreName);
        if (!f.exists()) throw new FileNotFoundException("Suppplied KeyStore filename does not exist:"+keystoreName);
        
		KeyStore ks = KeyStore.getInstance("JKS");
        FileInputStream fis = new FileInputStream(f);
		ks.load(fis,keyStorePassword.toCharArray());
        fis.close();
        loadKeyStore(ks,algorithm);
    }
    
    public Certificate[] getLoadedCertificates()
    {
        Certificate[] certs = new Certificate[entries.size()];
        for (int i =0; i < entries.size();i++)
        {
            certs[i] = ((CertificateEntry)entries.elementAt(i)).certificate;
        }
        return certs;
    }
    

    public Provider getProvider()
    {
        return (((CertificateEntry)entries.elementAt(0))).signature.getProvider();
    }
    
    public void start(byte[] authData)
    {
        long key = readKeyId(authData);
        activeEntry = (CertificateEntry)entries.findByKey(key);
    }

    public void stop()
    {
        activeEntry = null;
    }
    
    public void update(byte[] data) throws Exception
    {
        if (activeEntry != null){
            activeEntry.signature.update( data);
        }
    }

    public Object check(byte[] auth) throws Exception
    {
        if (activeEntry == null){
            throw new Exception("Unable to locate signing certificate to validate");
        }
        
        byte[] sig = new byte[auth.length - 4];        
        System.arraycopy(auth, 4, sig, 0, sig.length);

        if (!activeEntry.signature.verify(sig))
        {
            throw new Exception ("Signatures do not match");
        }
        
        // Re-init and return the Certificate tha we verified 
        activeEntry.signature.initVerify(activeEntry.certificate.getPublicKey());
        return activeEntry.certificate;
    }

    private void addCertificate(X509Certificate cert, String algorithm) throws NoSuchAlgorithmException, InvalidKeyException
    {
        // Use a CRC32 checksum over the Certificate Signature and serial number
        // as out 'key' to the Certificate entry
        CRC32 checksum = new CRC32();
        checksum.update(cert.getSignature());
        checksum.update(cert.getSerialNumber().toByteArray());
        int key = (int)checksum.getValue();


        Signature signature = Signature.getInstance(algorithm);
        signature.initVerify(cert.getPublicKey());
        
        CertificateEntry entry = new CertificateEntry(this,cert,signature,key);
        try{
            entries.insertSorted(entry);
        }catch(Exception e)
        {
            // Ignored, the entry is simply not added
        }

    }
    
    private long readKeyId(byte[] auth)
    {
        int id =0;
        int shift = 24;
        for (int i=0; i < 4;i++)
        {
            int b = (auth[i] & 0xFF);
            b = b << shift;
            id |= b;
            shift-=8;
        }
        
        return id;
    }
    
    private void loadKeyStore(KeyStore ks, String algorithm) throws KeyStoreException, NoSuchAlgorithmException, InvalidKeyException
    {
        for (Enumeration enumeration=ks.aliases();enumeration.hasMoreElements();)
        {
            String alias = enumeration.nextElement().toString();
            X509Certificate cert = (X509Certificate)ks.getCertificate(alias);
            addCertificate(cert,algorithm);
          
        }
    }
	
}
