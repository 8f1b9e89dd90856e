/*
 * Checks signing and verifying requests end to end against HomeActivity in Robolectric, with
 * StandInServer answering network calls and AsyncTask work run inline. A page request goes through
 * the JavaScript interface registered as app, and a PIN is typed into AuthActivity. AuthActivity's
 * result is handed back to HomeActivity, and the answer is read from the last script the WebView
 * evaluated. A request by custom-scheme URL ends with the signed file posted to the storage
 * servlet named in the URL, which stored polls. Each signature is parsed with Spongy Castle and
 * verified against the certificate of the profile saved in setUp.
 */
package com.belvovio.ddna.controller.intent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.belvovio.ddna.HomeActivity;
import com.belvovio.ddna.HomeActivityTest;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.testsupport.Token;
import com.belvovio.ddna.view.ShowMessageActivity;
import com.belvovio.ddna.view.auth.AuthActivity;
import com.belvovio.bit4signtool.sign.SignatureEngine;
import com.belvovio.standin.StandInServer;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

/** Signing and verifying asked by a page (JS bridge) or another app (afirma://). */
@RunWith(RobolectricTestRunner.class)
public class SigningRequestsTest {

    /**
     * The document signed throughout; its text also locates the byte flipped in the verify test.
     */
    private static final byte[] TEXT = "Contrato de prueba\n".getBytes(StandardCharsets.UTF_8);

    private final Application app = ApplicationProvider.getApplicationContext();
    private Profile token;
    /**
     * The storage servlet URL on the running server, used both inside request URLs and for polling
     * results.
     */
    private String storage;
    /**
     * The last script callback parsed, so each call waits for a newer one.
     */
    private String answered;

    @Before
    public void setUp() throws Exception {
        storage = StandInServer.start() + "/afirma/storage";
        // AsyncTask work runs directly on the thread that starts it, so no background executor has
        // to be drained.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Earlier profiles are removed so the token profile is the only one saved.
        PrefUtils.removeAllProfiles();
        token = Token.profile();
        PrefUtils.saveProfile(token);
    }

    private static HomeActivity home(Intent intent) {
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    private static HomeActivity.WebViewJavaScriptInterface bridge(HomeActivity home) {
        // The interface the page calls is the one registered on the WebView under the name app,
        // taken once HomeActivityTest.pageLoaded has run.
        HomeActivityTest.pageLoaded(home);
        return (HomeActivity.WebViewJavaScriptInterface) shadowOf((WebView) home.findViewById(R.id.webView)).getJavascriptInterface("app");
    }

    /** AuthActivity as Home started it, the PIN typed and submitted; its result is fed back to Home. */
    private static Intent authenticate(HomeActivity home, String pin) throws Exception {
        // The next started-for-result intent must target AuthActivity, and it is consumed here.
        IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(AuthActivity.class.getName(), request.intent.getComponent().getClassName());
        ActivityController<AuthActivity> controller = Robolectric.buildActivity(AuthActivity.class, request.intent);
        // The calling activity is set before setup, so AuthActivity already has HomeActivity as
        // its caller while it is created.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(home, HomeActivity.class));
        AuthActivity auth = controller.setup().get();
        ((TextView) auth.findViewById(R.id.pin)).setText(pin);
        auth.findViewById(R.id.submit_pin).performClick();
        Token.await(auth::isFinishing);
        // Robolectric does not pass results between activities by itself, so the code and intent
        // AuthActivity set are handed to HomeActivity for the same request.
        shadowOf(home).receiveResult(request.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        return request.intent;
    }

    /** The payload ({error, data}) of the page's next call of the callback "done". */
    private JSONObject callback(HomeActivity home) throws Exception {
        WebView web = home.findViewById(R.id.webView);
        String previous = answered;
        // The != compares references, so a later evaluation counts as new even when its text
        // equals the previous one.
        Token.await(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("var callback = done;")
                && shadowOf(web).getLastEvaluatedJavascript() != previous);
        String js = answered = shadowOf(web).getLastEvaluatedJavascript();
        // Skipping the 9 characters of callback( leaves the payload as a JSON string literal,
        // which nextValue unescapes and the result is parsed as an object. E.g. a script ending
        // callback("{\"error\":\"\"}") yields an object with an empty error.
        return new JSONObject((String) new JSONTokener(js.substring(js.indexOf("callback(") + 9)).nextValue());
    }

    private X509Certificate certificate() throws Exception {
        // The first certificate of the token profile, used both to build and to check signatures
        // here.
        return token.getCertificates().get(0).getX509Certificate();
    }

    /** A .p7m holding content, signed by the content's signer and verified against the token's certificate. */
    private void assertSignedByToken(byte[] p7m, byte[] content) throws Exception {
        CMSSignedData cms = new CMSSignedData(p7m);
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        // Writing out the encapsulated content needs the signature to carry the document itself,
        // and it must equal content byte for byte.
        cms.getSignedContent().write(signed);
        assertArrayEquals(content, signed.toByteArray());
        // Only the first signer is verified, against the token's certificate.
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate())));
    }

    private String afirmaUrl(String id, boolean withDat) throws Exception {
        // Asks for CAdES with SHA256withRSA and the batch flag. When asked, dat carries the
        // document as URL-safe Base64 without line breaks. Uri.encode escapes the storage URL's
        // ':' and '/' so it stays one query value.
        return "afirma://sign?op=sign&id=" + id + "&format=CAdES&algorithm=SHA256withRSA&batch"
                + (withDat ? "&dat=" + Base64.encodeToString(TEXT, Base64.URL_SAFE | Base64.NO_WRAP) : "")
                + "&stservlet=" + Uri.encode(storage);
    }

    /** What the stand-in storage servlet holds under id, once it holds something. */
    private byte[] stored(String id) throws Exception {
        // Polls the servlet with op=get every 50 ms, and the test fails once 30 seconds pass; a
        // 200 body is URL-safe Base64 of the stored bytes.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            Token.await(() -> true);
            HttpURLConnection get = (HttpURLConnection) new URL(storage + "?op=get&id=" + id).openConnection();
            if (get.getResponseCode() == 200) {
                try (InputStream in = get.getInputStream()) {
                    return Base64.decode(new String(in.readAllBytes(), StandardCharsets.UTF_8), Base64.URL_SAFE);
                }
            }
            assertTrue("nothing stored under " + id, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void pageSignDocumentGetsSignatureThatVerifies() throws Exception {
        HomeActivity home = home(new Intent(app, HomeActivity.class));
        // The document goes in as standard Base64 with the CAdES format; done is the page callback
        // the answer must reach.
        bridge(home).signDocument(new JSONObject().put("document", Base64.encodeToString(TEXT, Base64.NO_WRAP))
                .put("format", "CAdES").toString(), "done");
        authenticate(home, Token.PIN);
        JSONObject answer = callback(home);
        // An empty error string marks success, and data is the Base64 of the .p7m.
        assertEquals("", answer.getString("error"));
        assertSignedByToken(Base64.decode(answer.getString("data"), Base64.DEFAULT), TEXT);
    }

    @Test
    public void pageVerifyDocumentGetsVerdict() throws Exception {
        token.setPin(Token.PIN);
        // The .p7m is made directly with the token after its PIN is set, so only the verifying
        // goes through the app.
        byte[] p7m = SignatureEngine.cms(new CMSProcessableByteArray(TEXT), true, certificate(),
                digestInfo -> token.signBuffer(digestInfo, new byte[0]).getSignature(), null).getEncoded();
        HomeActivity home = home(new Intent(app, HomeActivity.class));
        bridge(home).verifyDocument(new JSONObject().put("document", Base64.encodeToString(p7m, Base64.NO_WRAP))
                .put("filename", "note.txt.p7m").toString(), "done");
        JSONObject verdict = new JSONObject(callback(home).getString("data"));
        assertTrue(verdict.getBoolean("valid"));
        assertEquals("Mario Rossi", verdict.getJSONArray("signers").getString(0));

        // ISO-8859-1 maps each byte to one char, so the string index is the byte offset of the
        // text. Flipping its low bit turns C into B, so the signed content no longer matches.
        p7m[new String(p7m, StandardCharsets.ISO_8859_1).indexOf("Contrato")] ^= 1;
        bridge(home).verifyDocument(new JSONObject().put("document", Base64.encodeToString(p7m, Base64.NO_WRAP))
                .put("filename", "note.txt.p7m").toString(), "done");
        assertFalse(new JSONObject(callback(home).getString("data")).getBoolean("valid"));
    }

    @Test
    public void afirmaWithDatStoresP7mOfThoseBytes() throws Exception {
        // The URL arrives as a VIEW intent on HomeActivity; with dat present, the PIN screen is
        // the next thing started for a result.
        HomeActivity home = home(new Intent(Intent.ACTION_VIEW, Uri.parse(afirmaUrl("with-dat", true))));
        authenticate(home, Token.PIN);
        assertSignedByToken(stored("with-dat"), TEXT);
    }

    @Test
    public void afirmaWithoutDatSignsThePickedFile() throws Exception {
        HomeActivity home = home(new Intent(Intent.ACTION_VIEW, Uri.parse(afirmaUrl("picked", false))));
        // Without dat, HomeActivity first asks for a file of any type.
        IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("*/*", picker.intent.getType());
        File file = new File(app.getFilesDir(), "contrato.txt");
        Files.write(file.toPath(), TEXT);
        // The picked file comes back as a file URI with RESULT_OK before the PIN screen is looked
        // for.
        shadowOf(home).receiveResult(picker.intent, HomeActivity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Token.await(() -> true);
        authenticate(home, Token.PIN);
        assertSignedByToken(stored("picked"), TEXT);
    }

    @Test
    public void afirmaWithWrongPinShowsTheError() throws Exception {
        HomeActivity home = home(new Intent(Intent.ACTION_VIEW, Uri.parse(afirmaUrl("wrong-pin", true))));
        // A wrong eight-digit PIN; the error must reach a ShowMessageActivity as its MESSAGE
        // extra.
        authenticate(home, "00000000");
        Intent[] message = new Intent[1];
        // Each round drains every started intent and keeps any message screen that went by; the
        // one-element array lets the lambda set it.
        Token.await(() -> {
            for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null; )
                if (new ComponentName(app, ShowMessageActivity.class).equals(next.getComponent())) message[0] = next;
            return message[0] != null;
        });
        assertEquals(app.getString(R.string.pin_incorrect), message[0].getStringExtra("MESSAGE"));
    }
}
