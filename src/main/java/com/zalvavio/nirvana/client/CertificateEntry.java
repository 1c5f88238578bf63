/*
 * Holds one certificate together with its verification Signature, keyed by a checksum so that
 * nCertificateValidator can keep entries in a sorted list and find the one named by the first four
 * bytes of incoming signature data. Ordering and equality compare only the checksum.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.Keyed;

import java.security.Signature;
import java.security.cert.Certificate;

class CertificateEntry implements Keyed 
{
	long checksum;
	Certificate certificate;
	Signature signature;
	private final nCertificateValidator owner;

	public CertificateEntry(nCertificateValidator validator, Certificate cert,
			Signature sig, long checksum) {
		super();
		this.owner = validator;
		this.signature = sig;
		this.checksum = checksum;
		this.certificate = cert;
	}

	@Override
	public boolean lessThan(long key) {
		return (checksum < key);
	}

	@Override
	public boolean equals(long key) {
		return (checksum == key);
	}

	/**
	 * Any argument that is not an entry is never less than this entry.
	 */
	@Override
	public boolean lessThan(Object other) {
		if (other instanceof CertificateEntry) {
			CertificateEntry ce = (CertificateEntry) other;
			return lessThan(ce.checksum);
		}
		return false;
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof CertificateEntry) {
			CertificateEntry ce = (CertificateEntry) other;
			return equals(ce.checksum);
		}
		return false;
	}

	
}
