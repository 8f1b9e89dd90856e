/*
 * Returns the authentication certificate of the profile that PrefUtils reports as current.
 */
package com.belvovio.ddna.controller.security;

import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ddna.controller.exception.CryptokiException;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.Profile;

/**
 * Picks the certificate of the current profile for client authentication.
 */
public final class CertificateSelector {

    public enum CertificateUsage { AUTHENTICATION }

    private CertificateSelector() {
    }

    public static CryptokiCertificate select(CertificateUsage usage) throws CryptokiException {
        Profile profile = PrefUtils.getCurrentProfile();
        // With no current profile the result is null rather than an exception, so callers must
        // handle a missing certificate.
        return profile == null ? null : profile.getAuthCertificate();
    }
}
