/*
 * Stand-in for the platform's javax.security.cert implementation, which Android has and JDK 17 lacks:
 * javax.security.cert.X509Certificate.getInstance loads it by this name through the boot class path.
 * It wraps the java.security.cert certificate built from the encoded bytes.
 */
package com.sun.security.cert.internal.x509;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.util.Date;
import javax.security.cert.CertificateEncodingException;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

@SuppressWarnings("removal")
public class X509V1CertImpl extends X509Certificate {
    private final java.security.cert.X509Certificate cert;

    public X509V1CertImpl(byte[] encoded) throws CertificateException {
        try {
            cert = (java.security.cert.X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(encoded));
        } catch (java.security.cert.CertificateException e) {
            throw new CertificateException(e.getMessage());
        }
    }

    public byte[] getEncoded() throws CertificateEncodingException {
        try {
            return cert.getEncoded();
        } catch (java.security.cert.CertificateEncodingException e) {
            throw new CertificateEncodingException(e.getMessage());
        }
    }

    public void verify(PublicKey key) throws CertificateException {
        verify(key, null);
    }

    public void verify(PublicKey key, String sigProvider) throws CertificateException {
        try {
            if (sigProvider == null) cert.verify(key); else cert.verify(key, sigProvider);
        } catch (Exception e) {
            throw new CertificateException(e.getMessage());
        }
    }

    public String toString() {
        return cert.toString();
    }

    public PublicKey getPublicKey() {
        return cert.getPublicKey();
    }

    public void checkValidity() throws javax.security.cert.CertificateExpiredException, javax.security.cert.CertificateNotYetValidException {
        checkValidity(new Date());
    }

    public void checkValidity(Date date) throws javax.security.cert.CertificateExpiredException, javax.security.cert.CertificateNotYetValidException {
        try {
            cert.checkValidity(date);
        } catch (java.security.cert.CertificateExpiredException e) {
            throw new javax.security.cert.CertificateExpiredException(e.getMessage());
        } catch (java.security.cert.CertificateNotYetValidException e) {
            throw new javax.security.cert.CertificateNotYetValidException(e.getMessage());
        }
    }

    public int getVersion() {
        return cert.getVersion() - 1;
    }

    public BigInteger getSerialNumber() {
        return cert.getSerialNumber();
    }

    public Principal getIssuerDN() {
        return cert.getIssuerX500Principal();
    }

    public Principal getSubjectDN() {
        return cert.getSubjectX500Principal();
    }

    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    public Date getNotAfter() {
        return cert.getNotAfter();
    }

    public String getSigAlgName() {
        return cert.getSigAlgName();
    }

    public String getSigAlgOID() {
        return cert.getSigAlgOID();
    }

    public byte[] getSigAlgParams() {
        return cert.getSigAlgParams();
    }
}
