/*
 * Chooses the reset-PIN server from the environment the account name selects and posts the
 * account's username and password to it. The reply becomes a Boolean result, or an exception
 * carrying the server's error message.
 */
package com.belvovio.ddna.controller.task;

import android.app.Activity;
import android.content.Context;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.networking.CustomHttpClient;
import com.belvovio.ddna.controller.networking.EnvironmentSelector;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.RemoteProfile;
import com.belvovio.ddna.view.resetpin.model.ApiResetPinCustomResult;
import com.belvovio.ddna.view.resetpin.network.requests.SendOTPBodyRequest;
import com.google.gson.Gson;

import retrofit2.Response;

/**
 * Asks the reset-PIN service whether the cloud account may reset its PIN with an OTP (web unlock).
 */
public class GetWebUnlockTask extends CryptokiAsyncTask<Profile, Boolean> {

    public GetWebUnlockTask(Activity caller, String message) {
        super(caller, message);
    }

    @Override
    protected AsyncTaskResult<Boolean> doInBackground(Profile... profiles) {
        RemoteProfile profile = (RemoteProfile) profiles[0];
        Context context = getContext();
        EnvironmentSelector env = new EnvironmentSelector(profile.getName());
        // "dev" and "loc" each pick their own base URL; any other value, null included, falls back
        // to production.
        int baseUrl = "dev".equals(env.getEnv()) ? R.string.base_url_reset_pin_dev
                : "loc".equals(env.getEnv()) ? R.string.base_url_reset_pin_loc : R.string.base_url_reset_pin_prod;
        // Removes the first "loc:" and the first "dev:" wherever they occur, so "dev:user1"
        // becomes "user1".
        String username = profile.getName().replaceFirst("loc:", "").replaceFirst("dev:", "");
        try {
            Response<String> response = CustomHttpClient.INSTANCE
                    .getResetPinApiService(context, env, context.getString(baseUrl), false)
                    .getWebUnlock(new SendOTPBodyRequest(username, profile.getPassword())).execute();
            // Only a body equal to "true" (case ignored) gives true; any other body, null
            // included, gives false.
            if (response.isSuccessful()) return new AsyncTaskResult<>(Boolean.parseBoolean(response.body()));
            String error = response.errorBody() == null ? null : response.errorBody().string();
            // Without an error body the HTTP status message is used; otherwise the body is parsed
            // as an ApiResetPinCustomResult and its message becomes the exception's message.
            return new AsyncTaskResult<>(new Exception(error == null ? response.message()
                    : new Gson().fromJson(error, ApiResetPinCustomResult.class).getMessage()));
        } catch (Exception e) {
            return new AsyncTaskResult<>(e);
        }
    }
}
