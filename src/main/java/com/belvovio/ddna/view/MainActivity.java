/*
 * Starts the home screen and finishes at once, so going back from home does not return to this
 * screen.
 */
package com.belvovio.ddna.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belvovio.ddna.HomeActivity;

/**
 * The launcher: hands on to the home browser.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }
}
