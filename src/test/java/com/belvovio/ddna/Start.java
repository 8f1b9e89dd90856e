/*
 * Runs the app's start once in Robolectric with native graphics and reports what it shows; main
 * runs the single test through JUnit instead of a test runner. The test takes the intent the
 * launcher started and opens HomeActivity with it. It reports the page as loaded, prints the
 * visible texts of the window and of any showing dialog, and draws both into a PNG.
 */
package com.belvovio.ddna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.belvovio.ddna.view.MainActivity;
import com.belvovio.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: boots Bit4Application and the launcher in Robolectric with the stand-in server
 * running, prints what the screen shows and saves a PNG of the window (-Dstart.png, default
 * target/start.png). Run through main(); not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        // Each failure's trace goes to standard error, and the exit status is 0 only when the test
        // passed.
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Prints whatever StandInServer.start returns, before any screen is built.
        System.out.println("Stand-in server: " + StandInServer.start());
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intent the launcher started is taken from its shadow and used to build HomeActivity,
        // as the system would.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        WebView web = home.findViewById(R.id.webView);
        // the page the app loaded has loaded (Robolectric's WebView loads nothing itself)
        shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        // Runs the main-looper work posted by the page callbacks before anything is printed or
        // drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View window = home.getWindow().getDecorView();
        System.out.println("== " + home.getClass().getSimpleName() + " (" + web.getUrl() + ")");
        printTexts(window);
        // Only the latest dialog is looked at, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
        }

        // The bitmap takes the decor view's laid-out size; the class's native graphics mode makes
        // draw put real pixels into it.
        Bitmap png = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(png);
        window.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            // The dialog window is laid out by hand: exactly nine tenths of the window's width,
            // e.g. 288 of 320 pixels, and at most its height, placed at the origin.
            d.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth() * 9 / 10, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.AT_MOST));
            d.layout(0, 0, d.getMeasuredWidth(), d.getMeasuredHeight());
            // A translucent black wash covers the drawn window, then the dialog is centred: a
            // 320-wide window and a 288-wide dialog give a shift of 16 pixels.
            canvas.drawColor(Color.argb(120, 0, 0, 0));
            canvas.translate((window.getWidth() - d.getWidth()) / 2f, (window.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        // The system property start.png picks the file. The absolute path keeps a bare file name
        // from having a null parent when the directory is made.
        File out = new File(System.getProperty("start.png", "target/start.png"));
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument has no effect.
            png.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Window saved to " + out.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Depth first: an invisible view is skipped with its whole subtree, and a TextView prints
        // only when its text is not empty.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
