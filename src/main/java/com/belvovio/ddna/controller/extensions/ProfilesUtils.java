/*
 * Builds the list a CertificateSelector searches for a profile: the certificate picked at
 * authentication comes first, then all of the profile's certificates in their own order.
 */
package com.belvovio.ddna.controller.extensions;

import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.bit4signtool.selectors.CertificateSelector;
import com.belvovio.ddna.model.Profile;

import java.util.ArrayList;
import java.util.List;

public class ProfilesUtils {

    /** A selector over the profile's certificates, the one picked at authentication first. */
    public static CertificateSelector getCertificateSelector(Profile profile) {
        List<CryptokiCertificate> certificates = new ArrayList<>();
        // Without a selection the list is just getCertificates(). Nothing is removed, so a
        // selected certificate that is also in that list appears twice.
        if (profile.getSelectedCertificate() != null)
            certificates.add(profile.getSelectedCertificate());
        certificates.addAll(profile.getCertificates());
        return new CertificateSelector(certificates);
    }
}
