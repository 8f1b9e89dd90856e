package com.belvovio.ddna.controller.task;

import android.app.Activity;
import android.content.Context;

import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.bit4signtool.selectors.CertificateSelector;
import com.belvovio.bit4signtool.sign.ExternalSigner;
import com.belvovio.bit4signtool.sign.SignatureEngine;
import com.belvovio.bit4signtool.sign.models.SignatureConfiguration;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.exception.ErrorMessage;
import com.belvovio.ddna.controller.extensions.ProfilesUtils;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.HistoryElement;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.RemoteProfile;
import com.belvovio.digitsign.Utils;

import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Signs the configuration's file with the profile's signing certificate: the engine builds the
 * CAdES/PAdES/XAdES signature and the profile's key (token or cloud) makes the raw signature.
 * Result: 0 when signed, the token's error code when it refused (wrong PIN, ...), or the exception
 * (a cloud refusal too, with the cloud's message).
 */
public class SignFileTask extends CryptokiAsyncTask<Object, Long> {

    public SignFileTask(Activity caller, String message) {
        super(caller, message);
    }

    @Override
    protected AsyncTaskResult<Long> doInBackground(Object... params) {
        SignatureConfiguration configuration = (SignatureConfiguration) params[0];
        try {
            sign(getContext(), configuration, (Profile) params[1]);
            // PAdES is recorded as PDF, XAdES as XML, and anything else (CAdES) as P7M.
            Constants.Type type = configuration.getType() == SignatureConfiguration.SignatureType.PADES ? Constants.Type.PDF
                    : configuration.getType() == SignatureConfiguration.SignatureType.XADES ? Constants.Type.XML : Constants.Type.P7M;
            // The history entry is saved only after the signature succeeded.
            PrefUtils.saveHistoryElement(new HistoryElement(type, configuration.getSignedFilePath(), new Date()));
            return new AsyncTaskResult<>(0L);
        } catch (ExternalSigner.SignerException e) {
            // A token refusal is returned as its error code, not as an exception, so the listener
            // must tell 0 apart from other codes.
            return new AsyncTaskResult<>(e.getCode());
        } catch (Exception e) {
            return new AsyncTaskResult<>(e);
        }
    }

    /**
     * The signature itself; SignIntent signs what a page or another app asks for through it too.
     * A token's refusal is thrown as its SignerException (a CKR code); a cloud code is no token
     * code, so a cloud refusal is thrown as an exception with the cloud's message.
     */
    public static void sign(Context context, SignatureConfiguration configuration, final Profile profile) throws Exception {
        // Only a certificate meant for file signing is used.
        CryptokiCertificate certificate = ProfilesUtils.getCertificateSelector(profile)
                .getCertificate(CertificateSelector.CertificateUsage.FILESIGN);
        if (certificate == null)
            throw new IllegalStateException(context.getString(R.string.DigitalSignatureCertificateNotFound));
        // The file's name is sent with each digest. For example, "a.pdf" becomes 5 bytes.
        final byte[] transaction = configuration.getFileToSignPath().getName().getBytes(StandardCharsets.UTF_8);
        try {
            SignatureEngine.sign(configuration, certificate.getX509Certificate(), new ExternalSigner() {
                @Override
                public byte[] sign(byte[] digestInfo) throws SignerException {
                    Utils.SignCallbackResult result = profile.signBuffer(digestInfo, transaction);
                    // A success code with no signature is reported as code 1, so a SignerException
                    // never carries 0, which doInBackground would read as success.
                    if (result.getReturnCode() != 0 || result.getSignature() == null)
                        throw new SignerException(result.getReturnCode() != 0 ? result.getReturnCode() : 1);
                    return result.getSignature();
                }
            });
        } catch (ExternalSigner.SignerException e) {
            if (profile instanceof RemoteProfile)
                throw new Exception(ErrorMessage.getMessage(context, (int) e.getCode()), e);
            throw e;
        }
    }
}
