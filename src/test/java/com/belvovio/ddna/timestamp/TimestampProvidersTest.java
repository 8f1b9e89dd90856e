/*
 * Covers the timestamp provider settings screen through adding providers by hand and from a QR
 * picture, editing, and swipe-to-delete, and also checks that signing with a timestamp records the
 * provider used. next() takes the intent the current screen started, checks its class and sets up
 * that screen; this is how the tests move forward, while answers flow back through receiveResult.
 * Provider state is checked both in the list's adapter and in a fresh repository from
 * TimestampFileTest. qrPicture renders a JSON payload as a PNG, so the reader decodes a real
 * picture.
 */
package com.belvovio.ddna.timestamp;

import static com.belvovio.ddna.timestamp.TimestampFileTest.clickOption;
import static com.belvovio.ddna.timestamp.TimestampFileTest.repository;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.DeviceProfile;
import com.belvovio.ddna.testsupport.Token;
import com.belvovio.ddna.timestamp.ui.settings.SettingsEditTimestampActivity;
import com.belvovio.ddna.timestamp.ui.settings.SettingsTimestampActivity;
import com.belvovio.ddna.timestamp.ui.settings.SettingsTimestampQRCodeReaderActivity;
import com.belvovio.ddna.timestamp.ui.settings.adapter.TimestampProviderAdapter;
import com.belvovio.ddna.view.FileSignerActivity;
import com.belvovio.ddna.view.SignActivity;
import com.belvovio.ddna.view.SignedActivity;
import com.belvovio.standin.TsaHandler;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import javax.imageio.ImageIO;

/** The timestamp providers screen, and the provider a signature used. */
@RunWith(RobolectricTestRunner.class)
public class TimestampProvidersTest {

    /**
     * Used only as text in the saved providers of the first test.
     */
    private static final String URL = "http://127.0.0.1:18080/tsa";

    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        // getNextStartedActivity consumes the intent, so each call sees the next screen started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void save(Activity edit, String name, String url) {
        ((EditText) edit.findViewById(R.id.editTextProviderName)).setText(name);
        ((EditText) edit.findViewById(R.id.editTextProviderUrl)).setText(url);
        edit.findViewById(R.id.buttonSaveProvider).performClick();
        // A valid save finishes the edit screen; the list shows the change only after the pause
        // and resume that follow.
        assertTrue(edit.isFinishing());
    }

    private static File qrPicture(String text) throws Exception {
        // ZXing gives a 240x240 module matrix; each set cell is painted black (0) and each clear
        // cell white.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 240; x++)
            for (int y = 0; y < 240; y++) image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "provider-qr.png");
        ImageIO.write(image, "png", file);
        return file;
    }

    private static RecyclerView.ViewHolder firstRow(RecyclerView list) {
        // The list is measured and laid out by hand, so that a view holder exists for position 0;
        // otherwise findViewHolderForAdapterPosition finds none.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(0);
    }

    private static void swipeFirstRow(RecyclerView list) throws Exception {
        // The ItemTouchHelper's callback is private, so it is read by reflection. The list's first
        // item decoration must be that helper.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0))).onSwiped(firstRow(list), ItemTouchHelper.LEFT);
    }

    @Test
    public void providersAddedByHandAndFromAQrPictureAreListedEditedAndSwipedAway() throws Exception {
        ActivityController<SettingsTimestampActivity> controller = Robolectric.buildActivity(SettingsTimestampActivity.class).setup();
        SettingsTimestampActivity settings = controller.get();
        View empty = settings.findViewById(R.id.textViewEmptyState);
        RecyclerView list = settings.findViewById(R.id.recyclerViewProviders);
        // No providers at start, so the empty-state view shows.
        assertEquals(View.VISIBLE, empty.getVisibility());

        settings.findViewById(R.id.buttonAddProvider).performClick();
        clickOption(settings.getString(R.string.manual));
        SettingsEditTimestampActivity byHand = next(settings, SettingsEditTimestampActivity.class);
        // A new provider has no delete button.
        assertEquals(View.GONE, byHand.findViewById(R.id.buttonDeleteProvider).getVisibility());
        save(byHand, "By hand", URL);

        settings.findViewById(R.id.buttonAddProvider).performClick();
        clickOption(settings.getString(R.string.scan_qrcode));
        SettingsTimestampQRCodeReaderActivity reader = next(settings, SettingsTimestampQRCodeReaderActivity.class);
        // The reader starts a picker for a result. Answering with the QR picture's Uri makes it
        // decode the picture, save the provider and finish.
        Intent picker = shadowOf(reader).getNextStartedActivityForResult().intent;
        // The reader takes the name, url, username and password fields of this JSON.
        String qr = "{\"name\":\"From QR\",\"url\":\"" + URL + "\",\"username\":\"tsa-user\",\"password\":\"tsa-secret\"}";
        shadowOf(reader).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(qrPicture(qr))));
        assertTrue(reader.isFinishing());

        // Pausing and resuming makes the list reload.
        controller.pause().resume();
        TimestampProviderAdapter adapter = (TimestampProviderAdapter) list.getAdapter();
        // Listed in the order added: the provider made by hand first, the QR one second with its
        // password kept.
        assertEquals(2, adapter.getItemCount());
        assertEquals("By hand", adapter.getItem(0).getName());
        assertEquals("tsa-secret", adapter.getItem(1).getPassword());
        assertEquals(View.GONE, empty.getVisibility());

        firstRow(list).itemView.performClick();
        SettingsEditTimestampActivity edit = next(settings, SettingsEditTimestampActivity.class);
        // Opened from an existing row, the edit screen offers delete.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.buttonDeleteProvider).getVisibility());
        save(edit, "Edited", URL + "/edited");
        controller.pause().resume();
        assertEquals("Edited", adapter.getItem(0).getName());
        // The edit replaced the provider rather than adding a third.
        assertEquals(2, repository().count());

        // Each swipe removes the current first row from both the list and the repository, so two
        // swipes leave the list empty.
        swipeFirstRow(list);
        swipeFirstRow(list);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(0, repository().count());
    }

    @Test
    public void providerOfAPadesSignatureIsRememberedAsLastUsed() throws Exception {
        // AsyncTasks now run inline on the calling thread, so the signing's background steps
        // complete within the clicks that start them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PrefUtils.setTutorialIsToBeShown(false);
        DeviceProfile token = Token.profile();
        // The saved profile is the token's, with its certificate loaded.
        PrefUtils.saveProfile(token);
        repository().save(TimestampFileTest.provider("Stand-in TSA", TsaHandler.PASSWORD), null);
        File pdf = new File(RuntimeEnvironment.getApplication().getFilesDir(), "contract.pdf");
        try (PDDocument doc = new PDDocument()) {
            // A blank one-page PDF made with PDFBox is the input.
            doc.addPage(new PDPage());
            doc.save(pdf);
        }

        Activity sign = Robolectric.buildActivity(SignActivity.class, new Intent()
                .putExtra("mime_type", "application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf))).setup().get();
        ((SwitchCompat) sign.findViewById(R.id.pades_switch)).setChecked(false);
        ((SwitchCompat) sign.findViewById(R.id.timestamp_switch)).setChecked(true);
        // The pades switch is turned off and the timestamp switch on before continuing.
        sign.findViewById(R.id.buttonContinue).performClick();
        Activity signer = next(sign, FileSignerActivity.class);
        // Advances the main looper by 300 ms before the sign button is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        signer.findViewById(R.id.buttonSign).performClick();
        Intent auth = shadowOf(signer).getNextStartedActivityForResult().intent;
        token.setPin(Token.PIN);
        // The authentication screen is answered with the token profile that now holds the PIN.
        shadowOf(signer).receiveResult(auth, 666, new Intent().putExtra("profile", token));
        shadowOf(Looper.getMainLooper()).idle();

        Intent done = shadowOf(signer).getNextStartedActivity();
        // The MESSAGE extra is the assertion's text, so a failed signing shows its reason.
        assertEquals(done.getStringExtra("MESSAGE"), SignedActivity.class.getName(), done.getComponent().getClassName());
        // The provider is read back as the repository's last-used one.
        assertEquals("Stand-in TSA", repository().getLastUsedProvider().getName());
    }
}
