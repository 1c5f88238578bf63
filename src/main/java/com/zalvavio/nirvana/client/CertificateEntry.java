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
	public boolean lessThan(long arg0) {
		return (checksum < arg0);
	}

	@Override
	public boolean equals(long arg0) {
		return (checksum == arg0);
	}

	@Override
	public boolean lessThan(Object arg0) {
		if (arg0 instanceof CertificateEntry) {
			CertificateEntry ce = (CertificateEntry) arg0;
			return lessThan(ce.checksum);
		}
		return false;
	}

	@Override
	public boolean equals(Object arg0) {
		if (arg0 instanceof CertificateEntry) {
			CertificateEntry ce = (CertificateEntry) arg0;
			return equals(ce.checksum);
		}
		return false;
	}

	
}
