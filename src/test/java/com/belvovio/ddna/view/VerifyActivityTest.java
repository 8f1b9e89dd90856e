package com.belvovio.ddna.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.belvovio.bit4signtool.models.FileInfo;
import com.belvovio.bit4signtool.sign.SignatureEngine;
import com.belvovio.bit4signtool.sign.models.SignatureConfiguration;
import com.belvovio.bit4signtool.sign.models.SignatureConfiguration.SignatureType;
import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel;
import com.belvovio.ddna.BuildConfig;
import com.belvovio.ddna.HomeActivity;
import com.belvovio.ddna.HomeActivityTest;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.verifiers.VOLVerifier;
import com.belvovio.ddna.testsupport.Token;
import com.belvovio.standin.StandInServer;
import com.belvovio.standin.TsaHandler;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.spongycastle.jce.provider.BouncyCastleProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Map;

/** A signed file verified from Home's verify hand-over, through the VOL stand-in, to the report PDF. */
@RunWith(RobolectricTestRunner.class)
public class VerifyActivityTest {

    /**
     * Plain text used as CAdES content and as the unsigned input; its bytes are searched for
     * inside the p7m so that one of them can be changed.
     */
    private static final byte[] TEXT = "Contrato de prueba\n".getBytes(StandardCharsets.UTF_8);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by verifyFromHome on each call and read afterwards by result() and the tests, so it
     * always refers to the most recent verification.
     */
    private VerifyActivity screen;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // Registers the test provider under the authority verify.test, the same authority as the
        // content URIs built in verifyFromHome.
        Robolectric.setupContentProvider(SignFlowTest.Picked.class, "verify.test");
        // FileProvider keeps the roots of the first test's data folder; each test has its own
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @Test
    public void cadesPadesAndXadesAreReportedValidWithTheirSigner() throws Exception {
        String[][] files = {{"note.txt.p7m", "application/pkcs7-mime"}, {"doc.pdf", "application/pdf"}, {"factura.xml", "text/xml"}};
        byte[][] inputs = {TEXT, pdf(), "<factura><total>12.50</total></factura>".getBytes(StandardCharsets.UTF_8)};
        for (int i = 0; i < files.length; i++) {
            // SignatureType.values()[i] pairs each file with a type by declaration order, so the
            // enum's order must line up with the three rows of files and inputs.
            String report = verifyFromHome(files[i][0], files[i][1], sign(SignatureType.values()[i], inputs[i], null));
            // Each report must carry the signer name of the token certificate used in sign().
            assertTrue(report.contains("Mario Rossi"));
            // html() strips the markup from the string resource so it can be found in the
            // flattened PDF text.
            assertTrue(report.contains(html(R.string.sign_valid)));
            assertEquals(app.getString(R.string.verify_all_valid), result());
        }
    }

    @Test
    public void p7mWithOneContentByteChangedIsReportedNotValid() throws Exception {
        byte[] p7m = sign(SignatureType.CADES, TEXT, null);
        // Offset 9 of the content is the 'd' of 'de'; XOR with 0x20 turns it into 'D', so one
        // content byte changes while the p7m keeps its length. This relies on the content being
        // embedded in the p7m, where indexOf finds it.
        p7m[indexOf(p7m, TEXT) + 9] ^= 0x20;
        String report = verifyFromHome("note.txt.p7m", "application/pkcs7-mime", p7m);
        assertTrue(report.contains(html(R.string.sign_not_valid)));
        // The report must show the KO mark alongside the not-valid text.
        assertTrue(report.contains(app.getString(R.string.KO)));
        assertEquals(app.getString(R.string.verify_not_all_valid), result());
    }

    @Test
    public void signatureTimestampIsListedInTheTimestampsSection() throws Exception {
        TimestampProviderModel tsa = new TimestampProviderModel("TSA", StandInServer.start() + "/tsa", TsaHandler.USER, TsaHandler.PASSWORD);
        String report = verifyFromHome("note.txt.p7m", "application/pkcs7-mime", sign(SignatureType.CADES, TEXT, tsa));
        assertTrue(report.contains("1.3 Timestamps"));
        assertTrue(report.contains("1.3.1 Timestamp 1: Stand-in TSA"));
        assertTrue(report.contains(app.getString(R.string.eku_time_stamping)));
        assertEquals(app.getString(R.string.verify_all_valid), result());

        // two signatures by one signer, each with its timestamp
        report = verifyFromHome("twice.pdf", "application/pdf", sign(SignatureType.PADES, sign(SignatureType.PADES, pdf(), tsa), tsa));
        // Above, the PDF is PAdES-signed twice, the outer signing taking the already signed bytes,
        // each with a timestamp; the report must number the second signature, point it to the
        // second timestamp and list both timestamps before the certificates section.
        for (String part : new String[]{"1.2.2 Signature 2: Mario Rossi", "see 1.3.2", "1.3.1 Timestamp 1", "1.3.2 Timestamp 2", "1.4 Certificates"})
            assertTrue(part, report.contains(part));
        // Both signatures use the same certificate, so the report must not refer a signature to a
        // second certificate entry 1.4.2.
        assertFalse(report.contains("certificate in 1.4.2"));
    }

    @Test
    public void wrongCredentialsAndUnsignedFileEndInTheirMessages() throws Exception {
        try {
            // The verifier is called directly with the build's VOL address and user but a bad
            // password; it must fail with an IOException whose message is the unauthorized string.
            new VOLVerifier(BuildConfig.VOL_URL, BuildConfig.VOL_USERNAME, "wrong").verify(app, sign(SignatureType.CADES, TEXT, null), "note.txt.p7m");
            fail();
        } catch (IOException e) {
            assertEquals(app.getString(R.string.vol_unauthorized), e.getMessage());
        }
        // An unsigned text file: no report is opened, so the helper's return value is ignored and
        // the started screen is read instead.
        verifyFromHome("note.txt", "text/plain", TEXT);
        // verifyFromHome only peeked at this intent, so it is still queued here.
        Intent message = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShowMessageActivity.class.getName(), message.getComponent().getClassName());
        assertEquals(app.getString(R.string.vol_no_signatures), message.getStringExtra("MESSAGE"));
    }

    /** Home's verify → picker → VerifyActivity; the text of the report PDF it opens ("" when none). */
    private String verifyFromHome(String name, String mime, byte[] data) throws Exception {
        SignFlowTest.Picked.add(app, name, mime, data);
        // read without a ParcelFileDescriptor, whose close needs java.io opened to Robolectric
        shadowOf(app.getContentResolver()).registerInputStream(Uri.parse("content://verify.test/" + name), new ByteArrayInputStream(data));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeActivityTest.pageLoaded(home);
        // The page's JavaScript interface registered as app; its method is reached by reflection,
        // and setAccessible allows the call even when the bridge's class is not public.
        Object bridge = shadowOf((WebView) home.findViewById(R.id.webView)).getJavascriptInterface("app");
        Method verify = bridge.getClass().getMethod("verify");
        verify.setAccessible(true);
        verify.invoke(bridge);
        // Calling verify must have started a picker for result; it is answered as if the user
        // chose the file.
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://verify.test/" + name)));
        Intent started = null;
        // Drains every activity started through the application and keeps the last one aimed at
        // VerifyActivity; if none is, started stays null.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
            if (next.getComponent() != null && next.getComponent().getClassName().equals(VerifyActivity.class.getName()))
                started = next;
        screen = Robolectric.buildActivity(VerifyActivity.class, started).setup().get();
        // Waits until the screen starts something, either the report viewer or a message screen;
        // peek leaves that intent queued for the caller.
        Token.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent view = shadowOf(screen).peekNextStartedActivity();
        // Any other started intent, such as a message screen, means there is no report to read.
        if (!Intent.ACTION_VIEW.equals(view.getAction()))
            return "";
        try (PDDocument pdf = PDDocument.load(app.getContentResolver().openInputStream(view.getData()))) {
            // Runs of whitespace, line breaks included, become one space so multi-word phrases
            // match however the PDF text was laid out.
            return new PDFTextStripper().getText(pdf).replaceAll("\\s+", " ");
        }
    }

    private String result() {
        // Text of the on-screen overall verdict from the last verification.
        return ((TextView) screen.findViewById(R.id.verify_result)).getText().toString();
    }

    private String html(int id) {
        // String resources may hold HTML; rendering them in legacy mode and keeping the plain text
        // gives the visible wording to search for in the report.
        return Html.fromHtml(app.getString(id), Html.FROM_HTML_MODE_LEGACY).toString();
    }

    /** The input signed by the signing engine with the token's key and certificate. */
    private static byte[] sign(SignatureType type, byte[] data, TimestampProviderModel tsa) throws Exception {
        // Key material sits in the folder holding the SoftHSM configuration named by
        // SOFTHSM2_CONF, so that variable must be set; cert.der is a DER certificate and key.der a
        // PKCS#8 RSA key.
        File token = new File(System.getenv("SOFTHSM2_CONF")).getParentFile();
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new FileInputStream(new File(token, "cert.der")));
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(new File(token, "key.der").toPath())));
        // The signed output goes next to the temporary input, with .signed appended to its path,
        // and is read back at the end.
        File in = File.createTempFile("input", ".bin"), out = new File(in.getPath() + ".signed");
        Files.write(in.toPath(), data);
        SignatureConfiguration configuration = new SignatureConfiguration();
        configuration.setType(type);
        configuration.setFileToSignPath(new FileInfo(in.getPath(), in.getName(), null, data.length));
        configuration.setSignedFilePath(out.getPath());
        // A null provider is what the untimestamped cases pass.
        configuration.setTimestampProvider(tsa);
        // The engine hands the callback the bytes to sign; NONEwithRSA pads and signs them as
        // given, with no hashing of its own, and checked exceptions are wrapped because the
        // callback cannot throw them.
        SignatureEngine.sign(configuration, certificate, digestInfo -> {
            try {
                Signature rsa = Signature.getInstance("NONEwithRSA", new BouncyCastleProvider());
                rsa.initSign(key);
                rsa.update(digestInfo);
                return rsa.sign();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return Files.readAllBytes(out.toPath());
    }

    /**
     * An empty one-page PDF, serialized to bytes, used as the PAdES input.
     */
    private static byte[] pdf() throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.addPage(new PDPage());
            doc.save(out);
            return out.toByteArray();
        }
    }

    /**
     * Naive search for the first start of part in data, or -1 when absent; for example data
     * {1,2,3,2,3} and part {2,3} give 1. An empty part matches at 0.
     */
    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j])
                j++;
            if (j == part.length)
                return i;
        }
        return -1;
    }
}
