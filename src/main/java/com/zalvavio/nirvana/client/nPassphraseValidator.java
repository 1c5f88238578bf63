package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.ProtocolConstants;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

/**
 * Validates an event signature using a message digest.
 * 
 * The message digest retrieved from the MessageDigest  is combined with the passphrase 
 * and the result is rehashed.
 * 
 * Note: nPassphraseValidator needs to be associated with a nMessageSigner. 
 *
 *
 */
public class nPassphraseValidator implements nMessageValidator {

	private byte[] passphraseBytes; //must always be stored as bytes else multi-byte characters will be converted to multiple bytes
	
	protected MessageDigest digest;
	private static String defaultAlgorithm = "SHA";

	/**
	 * @return The default algorithm used if none is specified in the constructor call.
	 */
	public static String getDefaultAlgorithm(){
		return defaultAlgorithm;
	}

	/**
	 * Construct a nPassphraseValidator using the default algorithm 
	 * 
	 * @param passphrase User supplied passphrase
	 * @throws NoSuchAlgorithmException
	 * @throws nIllegalArgumentException
	 */
	public nPassphraseValidator(String passphrase) throws NoSuchAlgorithmException,
			nIllegalArgumentException {

		this(passphrase,defaultAlgorithm);
	}
	
	/**
	 * Construct a nPassphraseValidator using a specific algorithm
	 * @param passphrase User supplied passphrase
	 * @param algorithm The Message Digest algorithm to use, @see java.security.MessageDigest
	 * @throws NoSuchAlgorithmException
	 * @throws nIllegalArgumentException
	 */
	public nPassphraseValidator(String passphrase, String algorithm) throws NoSuchAlgorithmException,
	nIllegalArgumentException {

		if (passphrase == null ){
			throw new nIllegalArgumentException("Supplied passphrase can not be null");
		}
		if (algorithm == null){
			throw new nIllegalArgumentException("Supplied algorithm can not be null");
		}
		if (passphrase.length() == 0){
			throw new nIllegalArgumentException("Passphrase must be at least one character");
		}

		digest = MessageDigest.getInstance(algorithm);
		try{
			passphraseBytes = passphrase.getBytes(ProtocolConstants.ENCODING);
		} catch (UnsupportedEncodingException e){
			passphraseBytes = passphrase.getBytes();
		}
		digest.update(passphraseBytes);
	}

	/**
	 * @return The provider used for this instance (@see java.security.Provider)
	 */
	public Provider getProvider() {
		return digest.getProvider();
	}

	/**
	 * Update the hMAC computation of a split message
	 * 
	 * @param buf The byte array to append to the hMAC computation
	 */
	public void update(byte[] buf) throws Exception {
		digest.update(buf);
	}

	public void start(byte[] challenge) {
		//none required
	}

	public void stop() {
		// none required
	}

	/** 
	 * @param buf byte array containing the message digest
	 * @return buf if the validation was successful
	 */
	public Object check(byte[] buf) throws Exception {
		byte[] intermediateDigest = digest.digest();

		// Reset for next revision
		digest.update(passphraseBytes);
		digest.update(intermediateDigest);

		byte[] rv = digest.digest();
		digest.update(passphraseBytes);

		if (MessageDigest.isEqual(rv, buf)){
			return buf;
		}
		
		throw new Exception("Signatures do not match");

	}
}
