package com.belvovio.bit4signtool.selectors;

import com.belvovio.bit4signtool.models.CryptokiCertificate;

import java.util.List;

/** Stand-in for the signing library's certificate selector: picks a certificate by its key usage. */
public class CertificateSelector {

    public enum CertificateUsage {
        FILESIGN, AUTHENTICATION
    }

    private final List<CryptokiCertificate> certificates;

    public CertificateSelector(List<CryptokiCertificate> certificates) {
        this.certificates = certificates;
    }

    /** The first certificate fit for the usage, or null when there is none. */
    public CryptokiCertificate getCertificate(CertificateUsage usage) {
        for (CryptokiCertificate certificate : certificates) {
            if (usage == CertificateUsage.FILESIGN ? certificate.isForDigitalSignature() : certificate.isForClientAuthentication())
                return certificate;
        }
        return null;
    }
}
