package com.belvovio.bit4signtool.selectors;

import com.belvovio.bit4signtool.models.CryptokiCertificate;

import java.util.List;

/** Stand-in for the signing library's certificate selector: picks a certificate by its key usage. */
public class CertificateSelector {

    public enum CertificateUsage {
        FILESIGN
    }

    private final List<CryptokiCertificate> certificates;

    public CertificateSelector(List<CryptokiCertificate> certificates) {
        this.certificates = certificates;
    }

    /** The first certificate fit for the usage (signing files, the one the app asks for), or null. */
    public CryptokiCertificate getCertificate(CertificateUsage usage) {
        for (CryptokiCertificate certificate : certificates) {
            if (certificate.isForDigitalSignature())
                return certificate;
        }
        return null;
    }
}
