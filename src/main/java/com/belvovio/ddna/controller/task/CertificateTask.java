/*
 * Reloads a profile's certificates on the background thread of CryptokiAsyncTask and, for a cloud
 * account, also refreshes whether OTP is enabled. The listener gets true, or the exception that
 * stopped either step.
 */
package com.belvovio.ddna.controller.task;

import android.app.Activity;

import com.belvovio.ddna.controller.utils.SignCloudServerUtils;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.RemoteProfile;

/**
 * Reads the profile's certificates again (from the token or the cloud account) into the profile.
 */
public class CertificateTask extends CryptokiAsyncTask<Profile, Boolean> {

    public CertificateTask(Activity caller, String message) {
        super(caller, message);
    }

    @Override
    protected AsyncTaskResult<Boolean> doInBackground(Profile... profiles) {
        try {
            // Only the first profile is used; a call with no profiles throws
            // ArrayIndexOutOfBoundsException, which the catch below turns into an error result.
            Profile profile = profiles[0];
            profile.reloadCertificates();
            if (profile instanceof RemoteProfile) {
                RemoteProfile remote = (RemoteProfile) profile;
                remote.setHasOtpEnabled(SignCloudServerUtils.isOtpEnabled(getContext(), remote.getName(), remote.getPassword()));
            }
            return new AsyncTaskResult<>(true);
        } catch (Exception e) {
            return new AsyncTaskResult<>(e);
        }
    }
}
