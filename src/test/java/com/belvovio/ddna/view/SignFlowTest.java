/*
 * End-to-end tests of file signing. HomeActivity's JavaScript bridge method "sign" opens a picker,
 * whose result is a content URI served by Picked. That leads to the SignActivity settings, then
 * the FileSignerActivity preview, then the AuthActivity result with the profile and PIN, and
 * finally SignedActivity or a message screen. PAdES output is checked with PDFBox and Spongy
 * Castle CMS, CAdES output with CMS and XAdES output with the JDK's XML signature API, each
 * against the profile's certificate. AddressBook and Storage are Robolectric shadows for Geocoder
 * and FileUtils; Storage.free is static and is reset after each test. The helpers record the
 * settings screen and the signature box's text in fields for the location test.
 */
package com.belvovio.ddna.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.OpenableColumns;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;

import com.belvovio.ddna.HomeActivity;
import com.belvovio.ddna.HomeActivityTest;
import com.belvovio.ddna.controller.PreferencesManager;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.FetchAddressIntentService;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.RemoteProfile;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.testsupport.Token;
import com.belvovio.standin.StandInServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.w3c.dom.Node;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.KeySelector;
import javax.xml.parsers.DocumentBuilderFactory;

/** Signing a file, with the graphic signature and location, from Home's sign hand-over. */
@RunWith(RobolectricTestRunner.class)
public class SignFlowTest {

    /**
     * Set in setUp from the Robolectric environment, before the provider and profile are prepared.
     */
    private Application app;
    /**
     * The token's profile, saved as the stored profile before each test.
     */
    private Profile token;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps the roots of the first test's data folder; each test has its own
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Makes AsyncTasks run at once on the calling thread, so work they do is done when the
        // click that starts it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(Picked.class, "sign.test");
        token = Token.profile();
        PrefUtils.saveProfile(token);
    }

    @After
    public void tearDown() {
        // Restores the default free space, because Storage.free is static and would otherwise
        // carry over to later tests.
        Storage.free = 1L << 40;
    }

    @Test
    public void padesOnSecondPageVerifiesWithTokenCertificate() throws Exception {
        // A two-page PDF in PAdES with a graphic box, signed by the token with its PIN.
        Intent signed = sign("two-pages.pdf", "application/pdf", pdf(2), R.id.radioPades, true, token, Token.PIN);
        File out = (File) signed.getSerializableExtra("file");
        // The signed PDF is named after the input with a -signed suffix before the extension.
        assertTrue(out.getName().endsWith("two-pages-signed.pdf"));
        // signer() checked the tutorial switch, so the tutorial is not shown again.
        assertFalse(PrefUtils.tutorialIsToBeShown());
        try (PDDocument doc = PDDocument.load(out)) {
            // After the helper presses next, the box goes on the second page: the first has no
            // annotations and the second has a signature field (FT Sig).
            assertEquals(0, doc.getPage(0).getAnnotations().size());
            assertEquals("Sig", doc.getPage(1).getAnnotations().get(0).getCOSObject().getNameAsString("FT"));
            verifyPades(doc, out, certificate(token));
        }
        // The completion screen is built from the intent the flow ended on.
        SignedActivity done = Robolectric.buildActivity(SignedActivity.class, signed).setup().get();
        done.findViewById(R.id.buttonOpen).performClick();
        // The open button starts an intent that wraps the view intent under EXTRA_INTENT.
        Intent view = shadowOf(done).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        // The signed file is offered through a content URI with the PDF type.
        assertEquals("content", view.getData().getScheme());
    }

    @Test
    public void padesWithCloudProfileVerifiesWithItsCertificate() throws Exception {
        StandInServer.start();
        RemoteProfile cloud = new RemoteProfile("mario.rossi", "cloud-secret");
        // The certificates are loaded from the server first, so that certificate(cloud) has a
        // certificate to verify against.
        cloud.reloadCertificates();
        File out = (File) sign("two-pages.pdf", "application/pdf", pdf(2), R.id.radioPades, true, cloud, "123456").getSerializableExtra("file");
        try (PDDocument doc = PDDocument.load(out)) {
            verifyPades(doc, out, certificate(cloud));
        }
    }

    @Test
    public void cadesOfTextKeepsContentAndVerifies() throws Exception {
        // Signs a small UTF-8 text without a graphic box.
        byte[] text = "Contrato de prueba\n".getBytes(StandardCharsets.UTF_8);
        // Clears the flag HomeActivityTest.RecordingWebView keeps, so the check after signing
        // covers only this run.
        HomeActivityTest.RecordingWebView.debugged = false;
        File out = (File) sign("note.txt", "text/plain", text, R.id.radioCades, false, token, Token.PIN).getSerializableExtra("file");
        assertFalse(HomeActivityTest.RecordingWebView.debugged);
        // CAdES output is the input name plus .p7m.
        assertEquals("note.txt.p7m", out.getName());
        CMSSignedData cms = new CMSSignedData(Files.readAllBytes(out.toPath()));
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // The content is embedded in the CMS structure and must come back byte for byte.
        cms.getSignedContent().write(content);
        assertArrayEquals(text, content.toByteArray());
        verify(cms, certificate(token));
    }

    @Test
    public void xadesOfXmlVerifiesWithJdk() throws Exception {
        byte[] xml = "<factura><total>12.50</total></factura>".getBytes(StandardCharsets.UTF_8);
        // Signs a small XML invoice in XAdES.
        File out = (File) sign("factura.xml", "text/xml", xml, R.id.radioXades, false, token, Token.PIN).getSerializableExtra("file");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getElementsByTagNameNS to find the ds:Signature
        // element.
        factory.setNamespaceAware(true);
        org.w3c.dom.Document doc = factory.newDocumentBuilder().parse(out);
        Node signature = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        // Validation uses the token certificate's public key directly instead of any key inside
        // the signature.
        DOMValidateContext context = new DOMValidateContext(KeySelector.singletonKeySelector(certificate(token).getPublicKey()), signature);
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
        // The signed XML still holds the original data.
        assertEquals("12.50", doc.getElementsByTagName("total").item(0).getTextContent());
    }

    @Test
    public void wrongPinEndsInSigningFailedMessage() throws Exception {
        // A wrong PIN ends on ShowMessageActivity instead of the signed screen.
        Intent message = sign("note.txt", "text/plain", new byte[]{1, 2, 3}, R.id.radioCades, false, token, "00000000");
        assertEquals(ShowMessageActivity.class.getName(), message.getComponent().getClassName());
        // The message joins the failure text and pin_incorrect with " - ".
        String wrongPin = app.getString(R.string.file_signing_failed) + " - " + app.getString(R.string.pin_incorrect);
        assertEquals(wrongPin, message.getStringExtra("MESSAGE"));

        StandInServer.start();
        RemoteProfile cloud = new RemoteProfile("mario.rossi", "cloud-secret");
        cloud.reloadCertificates();
        try {
            // The cloud profile with a wrong PIN gives the same message.
            assertEquals(wrongPin, sign("note.txt", "text/plain", new byte[]{1, 2, 3}, R.id.radioCades, false, cloud, "000000").getStringExtra("MESSAGE"));
        } finally {
            // the stand-in's account is shared by the other classes: its wrong-PIN count goes back
            cloud.unlockPin("654321", "123456");
        }
    }

    @Test
    public void fileWithoutExtensionOpensInAViewerWithoutType() throws Exception {
        // A name with no extension gives no MIME type for the viewer intent.
        FileSignerActivity signer = signer("contrato", "application/octet-stream", new byte[]{1, 2, 3}, R.id.radioCades, false);
        // The preview is opened directly, with null for the argument.
        signer.openPreview(null);
        Intent view = shadowOf(signer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(null, view.getType());
    }

    @Test
    public void unreadablePdfEndsInItsMessage() throws Exception {
        // Bytes that are not a PDF under a .pdf name end in unable_to_read_file.
        Intent message = sign("broken.pdf", "application/pdf", "not a pdf".getBytes(StandardCharsets.UTF_8), R.id.radioPades, false, token, Token.PIN);
        assertEquals(app.getString(R.string.unable_to_read_file), message.getStringExtra("MESSAGE"));
    }

    @Test
    public void fileTooLargeForFreeSpaceEndsInLowSpaceMessage() throws Exception {
        byte[] file = pdf(1);
        // Free space is set to exactly 200 MiB (209,715,200 bytes) plus the file's length, which
        // the flow still rejects with low_free_space.
        Storage.free = 200L * 1024 * 1024 + file.length;
        // The flow ends before signing; sign() skips the signing steps when the preview has
        // already finished.
        Intent message = sign("big.pdf", "application/pdf", file, R.id.radioPades, false, token, Token.PIN);
        assertEquals(app.getString(R.string.low_free_space), message.getStringExtra("MESSAGE"));
    }

    @Test
    public void locationAddressGoesInTheBoxAndTheSignature() throws Exception {
        // The location permission and a last known GPS fix let the settings and preview screens
        // start address lookups.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-0.18);
        here.setLongitude(-78.47);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Intent signed = sign("two-pages.pdf", "application/pdf", pdf(2), R.id.radioPades, true, token, Token.PIN);
        // The expected address uses the same formula the Geocoder shadow answers with: here Av.
        // -0.18, Quito -78.47.
        String address = AddressBook.addressOf(here);
        // The settings screen's location label ends with the address.
        assertTrue(((TextView) signActivity.findViewById(R.id.LocationLabel)).getText().toString().endsWith(address));
        // One of the box's lines is the location label, a space, then the address.
        assertTrue(boxLines.contains(app.getString(R.string.location_Label) + " " + address));
        try (PDDocument doc = PDDocument.load((File) signed.getSerializableExtra("file"))) {
            // The address is also written as the location of the PDF signature.
            assertEquals(address, doc.getLastSignatureDictionary().getLocation());
        }
    }

    @Test
    public void geocodingSwitchWithNoProfileStoredIsKept() throws Exception {
        // With nothing stored, there is no current profile for the switch to write into.
        PrefUtils.removeAllProfiles();
        SignActivity settings = settings("one-page.pdf", "application/pdf", pdf(1));
        settings.findViewById(R.id.radioPades).performClick();
        ((SwitchCompat) settings.findViewById(R.id.pades_switch)).setChecked(true);
        assertEquals(null, PrefUtils.getCurrentProfile());
        ((CompoundButton) settings.findViewById(R.id.geocoding_switch)).setChecked(true);
        // The geocoding switch is still kept, in PreferencesManager.
        assertTrue(PreferencesManager.getGraphicSignatureShowLocation());
    }

    /** What the job-21 test looks at on the way: the settings screen and the box's lines. */
    private Activity signActivity;
    /**
     * The five lines of the signature box, each followed by a newline; they are captured while the
     * preview is open.
     */
    private String boxLines;

    /** Home → picker → SignActivity, the settings screen of the picked file. */
    private SignActivity settings(String name, String mime, byte[] data) throws Exception {
        // Writes the file and its MIME type where Picked will serve them.
        Picked.add(app, name, mime, data);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The bridge is only read after HomeActivityTest reports the page as loaded.
        HomeActivityTest.pageLoaded(home);
        // The bridge object is the JavaScript interface registered under the name app.
        Object bridge = shadowOf((WebView) home.findViewById(R.id.webView)).getJavascriptInterface("app");
        Method sign = bridge.getClass().getMethod("sign");
        // setAccessible lets the reflective call work even if the bridge's class is not public.
        sign.setAccessible(true);
        sign.invoke(bridge);
        // Home starts the picker for a result; answering it with a sign.test URI plays the user's
        // choice.
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://sign.test/" + name)));
        // The SignActivity that Home started next is built from its intent.
        return Robolectric.buildActivity(SignActivity.class, next(home, SignActivity.class)).setup().get();
    }

    /** Settings → FileSignerActivity → (AuthActivity's result) → the next screen. */
    private Intent sign(String name, String mime, byte[] data, int format, boolean graphic, Profile profile, String pin) throws Exception {
        // Reaches the preview, with the box placed when graphic is true.
        FileSignerActivity signer = signer(name, mime, data, format, graphic);
        // Gives the preview 300 ms to load; a file it cannot use finishes the screen in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Signing is only attempted while the preview is still open; otherwise the message screen
        // is taken as the result.
        if (!signer.isFinishing()) {
            runAddressLookups(signer);
            signer.findViewById(R.id.buttonSign).performClick();
            // Pressing sign starts the authentication screen for a result; its intent is reused
            // when replying.
            Intent auth = shadowOf(signer).getNextStartedActivityForResult().intent;
            if (graphic)
                boxLines = lines(signer);
            // The PIN travels inside the profile returned as the authentication result.
            profile.setPin(pin);
            // The result is fed back with code 666 and the profile under "profile".
            shadowOf(signer).receiveResult(auth, 666, new Intent().putExtra("profile", profile));
            // Idling lets signing and the start of the next screen complete.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Any app screen the preview started next: the signed screen or a message.
        return next(signer, null);
    }

    /** The file's preview, with the signature box placed when graphic. */
    private FileSignerActivity signer(String name, String mime, byte[] data, int format, boolean graphic) throws Exception {
        // The settings screen is also recorded in signActivity for the location test.
        SignActivity settings = settings(name, mime, data);
        signActivity = settings;
        // The format radio and the graphic switch are set before the address lookups run and
        // continue is pressed.
        settings.findViewById(format).performClick();
        ((SwitchCompat) settings.findViewById(R.id.pades_switch)).setChecked(graphic);
        runAddressLookups(settings);
        settings.findViewById(R.id.buttonContinue).performClick();

        FileSignerActivity signer = Robolectric.buildActivity(FileSignerActivity.class, next(settings, FileSignerActivity.class)).setup().get();
        // Idling lets the preview post its dialogs, including the tutorial when the box is
        // graphic.
        shadowOf(Looper.getMainLooper()).idle();
        if (graphic) {
            Dialog tutorial = ShadowDialog.getLatestDialog();
            ((SwitchCompat) tutorial.findViewById(R.id.switchTutorial)).setChecked(true);
            tutorial.findViewById(R.id.confirmSignTutorial).performClick();
            // Pressing next moves the box to the second page, where the PAdES test expects it.
            signer.findViewById(R.id.next).performClick();
        }
        return signer;
    }

    /** Runs the address service as Android would for each start the screen made. */
    private static void runAddressLookups(Activity activity) {
        // Handles only starts of FetchAddressIntentService; implicit starts with no component are
        // skipped.
        for (Intent started; (started = shadowOf(activity).getNextStartedService()) != null; )
            if (started.getComponent() != null && started.getComponent().getClassName().equals(FetchAddressIntentService.class.getName()))
                Robolectric.buildIntentService(FetchAddressIntentService.class, started).create().handleIntent();
        // Delivers the lookup results posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lines(Activity signer) {
        StringBuilder text = new StringBuilder();
        // Reads lines one to five from inside the box's placeholder view, where the same ids may
        // also occur elsewhere on screen.
        for (int id : new int[]{R.id.line1, R.id.line2, R.id.line3, R.id.line4, R.id.line5})
            text.append(((TextView) signer.findViewById(com.belvovio.firmafacil.ecuador.R.id.snapshot_logo_sign_placeholder).findViewById(id)).getText()).append('\n');
        return text.toString();
    }

    /** The next screen of the app started (of this class, unless null), past system requests. */
    private static Intent next(Activity from, Class<?> screen) {
        ShadowActivity shadow = shadowOf(from);
        // Starts with no component (system requests such as pickers) are skipped; so are other app
        // screens when a class is asked for.
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; )
            if (intent.getComponent() != null && (screen == null || intent.getComponent().getClassName().equals(screen.getName())))
                return intent;
        // Fails the test when the queue ends without a match.
        throw new AssertionError("not started: " + screen);
    }

    private static X509Certificate certificate(Profile profile) throws Exception {
        return profile.getSignCertificate().getX509Certificate();
    }

    private static byte[] pdf(int pages) throws Exception {
        // A PDF of the given number of blank pages, saved to bytes for the picker.
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < pages; i++)
                doc.addPage(new PDPage());
            doc.save(out);
            return out.toByteArray();
        }
    }

    static void verifyPades(PDDocument doc, File file, X509Certificate certificate) throws Exception {
        // Uses the last signature, the one the flow just added.
        PDSignature signature = doc.getLastSignatureDictionary();
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The CMS signature is detached, so it is rebuilt with the signed byte ranges of the file
        // as its content.
        verify(new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(bytes)), signature.getContents(bytes)), certificate);
    }

    private static void verify(CMSSignedData cms, X509Certificate certificate) throws Exception {
        // Only the first signer is checked; it must verify against the given certificate.
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
    }

    /** The picked documents, as a documents provider serves them. */
    public static class Picked extends ContentProvider {

        /**
         * The MIME type goes in a sidecar file with a .mime suffix next to the data.
         */
        static void add(Context context, String name, String mime, byte[] data) throws Exception {
            File file = new File(context.getFilesDir(), "picked/" + name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
            Files.write(new File(file.getPath() + ".mime").toPath(), mime.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Maps a URI to its file by the last path segment, the name given to add.
         */
        private File file(Uri uri) {
            return new File(getContext().getFilesDir(), "picked/" + uri.getLastPathSegment());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = file(uri);
            // The cursor reports the name, MIME type and size, whatever projection was asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, Document.COLUMN_MIME_TYPE, OpenableColumns.SIZE});
            try {
                // The MIME type is read back from the sidecar file.
                cursor.addRow(new Object[]{file.getName(), new String(Files.readAllBytes(new File(file.getPath() + ".mime").toPath())), file.length()});
            } catch (Exception e) {
                // A missing sidecar or read error surfaces as an unchecked exception, since query
                // cannot throw checked ones.
                throw new IllegalStateException(e);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens read-only whatever mode is asked for.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The geocoder's answers: a street made from the coordinates. */
    @Implements(Geocoder.class)
    public static class AddressBook {

        /**
         * Formats latitude and longitude with two decimals in the root locale, so -0.18 and -78.47
         * give Av. -0.18, Quito -78.47.
         */
        static String addressOf(Location location) {
            return String.format(Locale.ROOT, "Av. %.2f, Quito %.2f", location.getLatitude(), location.getLongitude());
        }

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Location location = new Location("");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            Address address = new Address(Locale.ROOT);
            address.setAddressLine(0, addressOf(location));
            return Collections.singletonList(address);
        }
    }

    /** The device's free storage: plenty, unless a test leaves little room. */
    @Implements(FileUtils.class)
    public static class Storage {

        /**
         * Defaults to 2^40 bytes (1 TiB), plenty for any test file; tests may lower it and
         * tearDown restores it.
         */
        static long free = 1L << 40;

        @Implementation
        protected static long getFreeSpace(Context context) {
            return free;
        }
    }
}
