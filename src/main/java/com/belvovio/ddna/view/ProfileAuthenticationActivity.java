/*
 * login checks the two fields, builds a RemoteProfile and runs CertificateTask on it. The task's
 * listener passes the outcome to loginCompleted, which either turns the exception into an error
 * code or stores the profile and returns to HomeActivity. LAST_USERNAME, LAST_AUTH_METHOD and
 * LAST_PIN are read from encrypted preferences: the first fills in the name field, and the others
 * restore the earlier login method for the same account.
 */
package com.belvovio.ddna.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.belvovio.ddna.HomeActivity;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.exception.ErrorMessage;
import com.belvovio.ddna.controller.exception.InvalidCredentialsException;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.CertificateTask;
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.controller.utils.JSONParser;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.RemoteProfile;

/**
 * The login screen opened when the session has expired (its profiles were removed): the cloud
 * account's name and password are checked with the cloud service, which also gives the account's
 * certificates, and the profile is stored again.
 */
public class ProfileAuthenticationActivity extends BaseActivity {

    private EditText username;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_authentication);
        username = findViewById(R.id.login_username);
        password = findViewById(R.id.login_password);
        // the name saved when the session expired (Bit4Application.storeAuthenticationMethod)
        username.setText(PrefUtils.getStoredAndDecrypted("LAST_USERNAME", "", this));
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        // Only the name is trimmed; the password is used exactly as typed, including any spaces.
        String name = username.getText().toString().trim();
        String pass = password.getText().toString();
        // If either field is empty, an error is shown and no task is started.
        if (name.isEmpty() || pass.isEmpty()) {
            ErrorMessage.showErrorMessage(this, getString(R.string.login_credentials_required));
            return;
        }
        // Final so the anonymous listener can capture it and store it once the task has finished.
        final RemoteProfile profile = new RemoteProfile(name, pass);
        CertificateTask task = new CertificateTask(this, getString(R.string.reading_certificates));
        task.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener() {
            @Override
            public void taskCompleted(AsyncTaskResult result) {
                loginCompleted(profile, result.getException());
            }
        });
        // The certificate read runs asynchronously; loginCompleted runs later, from the listener.
        task.execute(profile);
    }

    private void loginCompleted(RemoteProfile profile, Exception error) {
        if (error != null) {
            // Invalid credentials get the cloud credentials code, parser errors carry their own
            // code, and anything else falls back to the generic error; the screen stays open so
            // the user can try again.
            int code = ErrorMessage.ERROR_GENERIC;
            if (error instanceof InvalidCredentialsException) {
                code = ErrorMessage.CLOUD_INVALID_CREDENTIALS;
            } else if (error instanceof JSONParser.JSONParserException) {
                code = ((JSONParser.JSONParserException) error).getCode();
            }
            ErrorMessage.showError(this, code);
            return;
        }
        // the same account as before the expiry gets back its fingerprint login
        if (profile.getName().equalsIgnoreCase(PrefUtils.getStoredAndDecrypted("LAST_USERNAME", "", this))) {
            String method = PrefUtils.getStoredAndDecrypted("LAST_AUTH_METHOD", "", this);
            // An empty stored method means none was saved, so the profile keeps its defaults; the
            // PIN defaults to null.
            if (!method.isEmpty()) {
                profile.setAuthMethod(method);
                profile.setPin(PrefUtils.getStoredAndDecrypted("LAST_PIN", null, this));
            }
        }
        PrefUtils.saveProfile(profile);
        setResult(RESULT_OK);
        // CLEAR_TOP removes the activities above an existing HomeActivity, and finish also closes
        // this screen.
        startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
}
