package com.belvovio.ddna.controller.extensions;

import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.RemoteProfile;

/**
 * Rules on the profile models.
 */
public final class ModelsUtils {

    private ModelsUtils() {
    }

    /** A cloud account with SMS OTP needs a one-time code for each signature. */
    public static boolean needOtp(Profile profile) {
        // Local profiles never need an OTP. The instanceof check also makes a null profile give
        // false.
        return profile instanceof RemoteProfile && ((RemoteProfile) profile).isOtpEnabled();
    }
}
