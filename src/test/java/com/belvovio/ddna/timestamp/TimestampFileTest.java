/*
 * Drives the timestamp screens end to end against a local TSA started by StandInServer, then
 * checks the files the app saves. Helpers save a provider through the app's repository, write
 * input files into the cache directory, build the intent that TimestampTypeSelectionActivity takes
 * and click through bottom-sheet menus. timestamp() picks a format, presses the button and idles
 * the main looper until the background work starts ShowMessageActivity, then returns the file
 * named in that message. assertStamps matches a token's imprint to the SHA-256 of the content and
 * verifies its signature with the TSA certificate. Several helpers are package-visible because
 * TimestampProvidersTest reuses them.
 */
package com.belvovio.ddna.timestamp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.HomeActivity;
import com.belvovio.ddna.HomeActivityTest;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.timestamp.data.datasource.TimestampProviderDataSourceImpl;
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepository;
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepositoryImpl;
import com.belvovio.ddna.timestamp.ui.settings.SettingsTimestampActivity;
import com.belvovio.ddna.timestamp.ui.timestamping.TimestampTypeSelectionActivity;
import com.belvovio.ddna.view.ShowMessageActivity;
import com.belvovio.standin.StandInServer;
import com.belvovio.standin.TsaHandler;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.tsp.TimeStampResponse;
import org.spongycastle.tsp.TimeStampToken;
import org.spongycastle.tsp.cms.CMSTimeStampedData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

/** Timestamping a picked file with the provider's TSA. */
@RunWith(RobolectricTestRunner.class)
public class TimestampFileTest {

    /**
     * A new repository over the application context on each call; the tests rely on what one
     * instance saves being seen by later ones and by the screens.
     */
    static TimestampProviderRepository repository() {
        return new TimestampProviderRepositoryImpl(new TimestampProviderDataSourceImpl(RuntimeEnvironment.getApplication()));
    }

    static TimestampProviderModel provider(String name, String password) throws Exception {
        // The server's base URL with the TSA path appended; the user is fixed while the password
        // varies, so a test can send wrong credentials.
        return new TimestampProviderModel(name, StandInServer.start() + "/tsa", TsaHandler.USER, password);
    }

    static File write(String name, byte[] content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    /** Clicks the row of the latest bottom sheet's menu that shows the text. */
    static void clickOption(String text) {
        // Only the first ListView under the latest dialog's decor view is searched, so the latest
        // dialog must be the menu meant.
        ListView menu = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < menu.getCount(); i++) {
            // Rows come straight from the adapter, so no layout pass is needed. The loop doesn't
            // stop at a match, so every row showing the text is clicked.
            TextView row = (TextView) menu.getAdapter().getView(i, null, menu);
            if (text.equals(row.getText().toString())) row.performClick();
        }
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Depth-first: the view itself, then each child in order. The first match wins, and null
        // means none was found below.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Waits for the background work to start the next screen. */
    static Intent awaitStarted(Activity activity) throws Exception {
        // Up to 500 rounds of 20 ms, about ten seconds. Each round idles the main looper so that
        // posted results run before the check.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity consumes the intent, so a later call sees only screens
            // started after this one.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(20);
        }
        throw new AssertionError("nothing started");
    }

    private static Intent selection(File file, String mime) {
        return new Intent(RuntimeEnvironment.getApplication(), TimestampTypeSelectionActivity.class)
                .putExtra("mime_type", mime).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    }

    /** Timestamps the file in the format; the message names the saved file. */
    private static File timestamp(Intent selection, int format, String savedName) throws Exception {
        Activity activity = Robolectric.buildActivity(TimestampTypeSelectionActivity.class, selection).setup().get();
        activity.findViewById(format).performClick();
        activity.findViewById(R.id.buttonTimestamp).performClick();
        Intent message = awaitStarted(activity);
        assertEquals(ShowMessageActivity.class.getName(), message.getComponent().getClassName());
        // ERROR defaults to true here, so an intent without the flag fails. The message text
        // doubles as the failure's explanation.
        assertFalse(message.getStringExtra("MESSAGE"), message.getBooleanExtra("ERROR", true));
        // The saved file is expected in the app's timestamps folder under savedName, and the
        // message must end with its absolute path.
        File saved = new File(FileUtils.getDocumentFilePath(Constants.TIMESTAMPS_FOLDER_NAME, activity), savedName);
        assertTrue(message.getStringExtra("MESSAGE").endsWith(saved.getAbsolutePath()));
        return saved;
    }

    private static void assertStamps(TimeStampToken token, byte[] content) throws Exception {
        // The imprint must be the SHA-256 of exactly these bytes; validate then checks the token's
        // signature against the TSA handler's certificate.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(content),
                token.getTimeStampInfo().getMessageImprintDigest());
        token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(TsaHandler.certificate()));
    }

    @Test
    public void galleryPictureIsTimestampedAsTsrAndAsTsd() throws Exception {
        repository().save(provider("Stand-in TSA", TsaHandler.PASSWORD), null);
        byte[] content = "a picture from the gallery".getBytes(StandardCharsets.UTF_8);
        File picture = write("photo.jpg", content);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeActivityTest.pageLoaded(home);
        ((HomeActivity.WebViewJavaScriptInterface) shadowOf((WebView) home.findViewById(R.id.webView))
                .getJavascriptInterface("app")).timestamp();
        // Picking from the gallery starts a picker; answering it with the picture's Uri makes the
        // home screen start the type selection, whose intent is reused for both formats.
        clickOption(home.getString(R.string.pick_picture_from_gallery));
        Intent gallery = shadowOf(home).getNextStartedActivity();
        shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent selection = shadowOf(home).getNextStartedActivity();
        assertEquals(TimestampTypeSelectionActivity.class.getName(), selection.getComponent().getClassName());

        // The same selection intent runs twice, each time in a fresh activity. A .tsr file holds a
        // bare TimeStampResponse.
        byte[] tsr = Files.readAllBytes(timestamp(selection, R.id.radioTsr, "photo.jpg.tsr").toPath());
        assertStamps(new TimeStampResponse(tsr).getTimeStampToken(), content);
        // A .tsd file wraps the content together with its tokens, so both the original bytes and
        // the first token are checked.
        CMSTimeStampedData tsd = new CMSTimeStampedData(
                Files.readAllBytes(timestamp(selection, R.id.radioTsd, "photo.jpg.tsd").toPath()));
        assertArrayEquals(content, tsd.getContent());
        assertStamps(tsd.getTimeStampTokens()[0], content);
    }

    @Test
    public void p7mIsTimestampedAsM7mHoldingItAndItsResponse() throws Exception {
        repository().save(provider("Stand-in TSA", TsaHandler.PASSWORD), null);
        byte[] p7m = "signed content standing for a .p7m".getBytes(StandardCharsets.UTF_8);
        File saved = timestamp(selection(write("contract.pdf.p7m", p7m), "application/pkcs7-mime"),
                R.id.radioM7m, "contract.pdf.m7m");
        // The .m7m file is MIME text, so it is read as ASCII and split by part() into the p7m and
        // the timestamp reply.
        String mime = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.US_ASCII);
        assertArrayEquals(p7m, part(mime, "application/pkcs7-mime"));
        assertStamps(new TimeStampResponse(part(mime, "application/timestamp-reply")).getTimeStampToken(), p7m);
    }

    private static byte[] part(String mime, String type) {
        // The body runs from the blank line after the part's Content-Type header to the next CRLF
        // followed by "--". The MIME decoder skips the line breaks inside it.
        int start = mime.indexOf("\r\n\r\n", mime.indexOf("Content-Type: " + type)) + 4;
        return Base64.getMimeDecoder().decode(mime.substring(start, mime.indexOf("\r\n--", start)));
    }

    @Test
    public void wrongTsaPasswordEndsInItsMessage() throws Exception {
        repository().save(provider("Stand-in TSA", "not-the-password"), null);
        Activity activity = Robolectric.buildActivity(TimestampTypeSelectionActivity.class,
                selection(write("note.txt", new byte[]{1, 2, 3}), "text/plain")).setup().get();
        // For a text/plain file the M7M choice is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.radioM7m).getVisibility());
        activity.findViewById(R.id.buttonTimestamp).performClick();
        Intent message = awaitStarted(activity);
        assertTrue(message.getBooleanExtra("ERROR", false));
        // A rejected password must end in the app's wrong-credentials text rather than some other
        // error.
        assertEquals(activity.getString(R.string.timestamp_wrong_credentials), message.getStringExtra("MESSAGE"));
    }

    @Test
    public void withNoProviderTheSettingsOpenOnTheAddChoices() throws Exception {
        ActivityController<TimestampTypeSelectionActivity> controller = Robolectric.buildActivity(
                TimestampTypeSelectionActivity.class, selection(write("note.txt", new byte[]{1}), "text/plain")).setup();
        // With no provider saved, setting up the selection screen starts the settings at once.
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SettingsTimestampActivity.class.getName(), settings.getComponent().getClassName());
        Robolectric.buildActivity(SettingsTimestampActivity.class, settings).setup();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        ListView menu = find(sheet.getWindow().getDecorView(), ListView.class);
        // The sheet's second item carries the id of the manual-entry string.
        assertEquals(R.string.manual, menu.getAdapter().getItemId(1));

        // Coming back with still no provider saved makes the selection screen finish.
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
    }
}
