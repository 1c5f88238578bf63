package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.ProtocolConstants;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

/**
 * Generates a message digest signature from the given passphrase and message using the
 * Message Digest Algorithm. 
 * 
 * The message digest retrieved from the MessageDigest  is combined with the passphrase 
 * and the result is rehashed.
 *
 */
public class nPassphraseSigner implements nMessageSigner {

	private byte[] passphraseBytes; // must always be stored as bytes else
									// multi-byte characters will be converted
									// to multiple bytes

	private MessageDigest digest;

	private static String defaultAlgorithm = "SHA";

	/**
	 * @return The default algorithm used if none is specified in the constructor call.
	 */
	public static String getDefaultAlgorithm(){
		return defaultAlgorithm;
	}

	/**
	 * Construct a nPassphraseSigner using the default algorithm (@see #getDefaultAlgorithm()) 
	 * 
	 * @param passphrase User supplied passphrase
	 * @throws NoSuchAlgorithmException
	 * @throws nIllegalArgumentException
	 */
	public nPassphraseSigner(String passphrase)	throws NoSuchAlgorithmException, nIllegalArgumentException {
		this(passphrase,defaultAlgorithm);
	}	
	
	/**
	 * Construct nPassphraseSigner using the specific algorithm
	 * 
	 * @param passphrase User supplied passphrase
	 * @param algorithm Specific algorithm to use for this instance
	 * @throws NoSuchAlgorithmException
	 * @throws nIllegalArgumentException
	 */
	public nPassphraseSigner(String passphrase, String algorithm)
				throws NoSuchAlgorithmException, nIllegalArgumentException {

		if (passphrase == null) {
			throw new nIllegalArgumentException("Supplied passphrase can not be null");
		}
		if (algorithm == null) {
			throw new nIllegalArgumentException("Supplied algorithm can not be null");
		}
		if (passphrase.length() == 0) {
			throw new nIllegalArgumentException("Passphrase must be at least one character");
		}

		digest = MessageDigest.getInstance(algorithm);
		
		try {
			//As this passphrase is used by both validator and signer, it's 
			//	safest to use this technique for converting to bytes. 
			// This also ensures that multi-byte characters produce the same outbound byte
			//	sequence
			passphraseBytes = passphrase.getBytes(ProtocolConstants.ENCODING);
		} catch (Exception e) {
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

	/**
	 * Calculate a modified message digest signature using the selected algorithm
	 * @return The byte array signature
	 */
	public byte[] sign() throws Exception {
		byte[] intermediateDigest = digest.digest();

		// Reset for next revision
		digest.update(passphraseBytes);
		digest.update(intermediateDigest);

		byte[] rv = digest.digest();

		// Reset for next sign
		digest.update(passphraseBytes);

		return rv;
	}
}
