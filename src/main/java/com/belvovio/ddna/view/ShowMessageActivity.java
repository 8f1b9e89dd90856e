/*
 * Shows a success or error icon, coloured to match, above the "MESSAGE" text. The OK button and
 * the back key both go through close, which either returns RESULT_OK to the caller or jumps back
 * to HomeActivity.
 */
package com.belvovio.ddna.view;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.widget.TextView;

import com.belvovio.ddna.HomeActivity;
import com.belvovio.ddna.R;

/**
 * Shows the outcome of an operation (extras "MESSAGE", "ERROR"); OK closes it, or goes back to the
 * home browser when "backtohome" is set.
 */
public class ShowMessageActivity extends BaseActivity {

    private boolean backToHome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_message);
        boolean error = getIntent().getBooleanExtra("ERROR", false);
        backToHome = getIntent().getBooleanExtra("backtohome", false);

        TextView icon = findViewById(R.id.messageIcon);
        icon.setText(error ? R.string.message_icon_error : R.string.message_icon_ok);
        // An error gets the error icon and colour; anything else gets the OK icon and the
        // alternative colour.
        icon.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(error ? R.color.colorError : R.color.colorAlternative)));
        ((TextView) findViewById(R.id.messageText)).setText(getIntent().getStringExtra("MESSAGE"));
        findViewById(R.id.messageOk).setOnClickListener(v -> close());
    }

    /**
     * Back goes through close, so the "backtohome" choice applies to it as well.
     */
    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        // With backToHome, HomeActivity is brought forward with CLEAR_TOP and no result is set;
        // otherwise RESULT_OK goes to the caller. finish runs in both cases.
        if (backToHome) {
            startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else {
            setResult(RESULT_OK);
        }
        finish();
    }
}
