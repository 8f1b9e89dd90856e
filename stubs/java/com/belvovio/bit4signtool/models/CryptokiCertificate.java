package com.belvovio.bit4signtool.models;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;

import java.io.Serializable;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Stand-in for the signing library's certificate model: an X.509 certificate with the label and
 * CKA_ID it has on its token (or cloud account), and its names and usages.
 */
public class CryptokiCertificate implements Serializable {

    private static final String CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";

    private final String label;
    private final byte[] ckaId;
    private final X509Certificate certificate;

    public CryptokiCertificate(String label, byte[] ckaId, X509Certificate certificate) {
        this.label = label;
        this.ckaId = ckaId;
        this.certificate = certificate;
    }

    public CryptokiCertificate(X509Certificate certificate) {
        this(null, null, certificate);
    }

    public String getLabel() {
        return label;
    }

    public byte[] getCkaId() {
        return ckaId;
    }

    public X509Certificate getX509Certificate() {
        return certificate;
    }

    /** The subject's common name, or the whole subject when it has none. */
    public String getSubjectName() throws CertificateEncodingException {
        return commonName(new JcaX509CertificateHolder(certificate).getSubject());
    }

    public String getIssuerName() throws CertificateEncodingException {
        return commonName(new JcaX509CertificateHolder(certificate).getIssuer());
    }

    /** The subject's value for the attribute, "" when it has none. */
    public String getSubjectValue(ASN1ObjectIdentifier attribute) throws CertificateEncodingException {
        RDN[] rdns = new JcaX509CertificateHolder(certificate).getSubject().getRDNs(attribute);
        return rdns.length == 0 ? "" : IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }

    /** digitalSignature or nonRepudiation key usage (or no key usage at all). */
    public boolean isForDigitalSignature() {
        boolean[] usage = certificate.getKeyUsage();
        return usage == null || usage[0] || usage[1];
    }

    /** digitalSignature key usage and, when the certificate lists extended usages, clientAuth. */
    public boolean isForClientAuthentication() {
        boolean[] usage = certificate.getKeyUsage();
        if (usage != null && !usage[0]) return false;
        try {
            List<String> extended = certificate.getExtendedKeyUsage();
            return extended == null || extended.contains(CLIENT_AUTH);
        } catch (Exception e) {
            return false;
        }
    }

    private static String commonName(X500Name name) {
        RDN[] cn = name.getRDNs(BCStyle.CN);
        return cn.length == 0 ? name.toString() : IETFUtils.valueToString(cn[0].getFirst().getValue());
    }
}
