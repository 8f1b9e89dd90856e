/*
 * Robolectric tests of HomeActivity's start, address bar, camera permission, page bridge,
 * bookmarks, downloads, history and message screen. Three doubles stand in for framework parts:
 * RecordingWebView keeps every evaluated script and whether content debugging was enabled,
 * TypedDownloads answers a request's MIME type, and CameraRequest records a permission answer.
 * Because Robolectric's WebView loads nothing, home builds the activity after clearing the
 * recorded scripts, pageLoaded fires the start and finish callbacks by hand, and pageData then
 * parses the JSON from the last init script. idle runs the tasks posted to the main looper, which
 * most checks need after a click. BackgroundJobsTest uses home, pageLoaded and pageData too.
 */
package com.belvovio.ddna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.Bookmark;
import com.belvovio.ddna.model.HistoryElement;
import com.belvovio.ddna.view.HistoryActivity;
import com.belvovio.ddna.view.MainActivity;
import com.belvovio.ddna.view.PreviewActivity;
import com.belvovio.ddna.view.ProfileTypeSelection;
import com.belvovio.ddna.view.ShowMessageActivity;
import com.belvovio.ddna.testsupport.Token;
import com.belvovio.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The start, browsing, bookmarks, downloads and the history. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * The bundled home page: the first load on start and the target of an empty address bar.
     */
    static final String HOME = "file:///android_asset/homepage/home.html";

    /** Keeps every script the app runs in the page (Robolectric's WebView keeps only the last). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it outlives one activity; home clears it before each build.
         */
        static final List<String> scripts = new ArrayList<>();
        /** Whether a screen turned on the remote debugging of its pages. */
        public static boolean debugged;

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            // OR-ed in, so a single enabling call keeps it true until a test resets it.
            debugged |= enabled;
        }
    }

    /** A page's request for the camera, as the browser hands it to the app. */
    static class CameraRequest extends PermissionRequest {
        /**
         * Stays null until a button answers, so the test can tell "not asked yet" from a denial.
         */
        Boolean granted;

        @Override public Uri getOrigin() { return Uri.parse("https://x.test/"); }
        @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = true; }
        @Override public void deny() { granted = false; }
    }

    /** Robolectric's DownloadManager keeps each request's type but does not answer it. */
    @Implements(DownloadManager.class)
    public static class TypedDownloads extends ShadowDownloadManager {
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            // String.valueOf turns a missing type into the text "null" instead of null.
            return String.valueOf(shadowOf(getRequest(id)).getMimeType());
        }
    }

    static HomeActivity home(Intent intent) {
        // Cleared first, so pageData sees only scripts run by this activity.
        RecordingWebView.scripts.clear();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        idle();
        return home;
    }

    static WebView web(HomeActivity home) {
        return home.findViewById(R.id.webView);
    }

    /** The JSON the app hands to the page's init(). */
    static JSONObject pageData() throws Exception {
        String init = null;
        // When several scripts start with "init(", the last one wins.
        for (String s : RecordingWebView.scripts) if (s.startsWith("init(")) init = s;
        // The script must end with ", true);". Five characters skip "init(", so for
        // init("{\"sites\":[]}", true); the cut is the quoted literal, which JSONTokener reads as
        // the string {"sites":[]} before it is parsed.
        String quoted = init.substring(5, init.lastIndexOf(", true);"));
        return new JSONObject((String) new JSONTokener(quoted).nextValue());
    }

    /** The page the WebView was told to load has loaded (Robolectric's WebView loads nothing). */
    public static void pageLoaded(HomeActivity home) {
        WebView web = web(home);
        // Both callbacks get the URL the WebView was last told to load, as if that page had
        // loaded.
        shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        idle();
    }

    static void idle() {
        // Runs the tasks already queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void launcherOpensHomeFilledWithSitesAndBookmarksAndOffersToAddADevice() throws Exception {
        PrefUtils.saveBookmark("First", "https://a.test/", null);
        PrefUtils.saveBookmark("Second", "https://b.test/", null);

        RecordingWebView.debugged = false;
        // MainActivity only asks for HomeActivity; Robolectric starts nothing, so the test builds
        // the next activity from the recorded intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        HomeActivity home = home(next);
        assertEquals(HOME, shadowOf(web(home)).getLastLoadedUrl());
        // Content debugging stays off on this start.
        assertFalse(RecordingWebView.debugged);

        pageLoaded(home);
        JSONArray sites = pageData().getJSONArray("sites");
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < sites.length(); i++) labels.add(sites.getJSONObject(i).getString("label"));
        // Two built-in sites come first, then the bookmarks in the order they were saved; index 3
        // is the second bookmark, marked isFav.
        assertEquals(List.of("SRI", "Gob.ec", "First", "Second"), labels);
        assertTrue(sites.getJSONObject(3).getBoolean("isFav"));
        // With no profile configured, the page's signing is turned off.
        assertTrue(RecordingWebView.scripts.contains("disableSign();"));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.no_profiles_configured), shadowOf(dialog).getMessage().toString());
        click(dialog);
        assertEquals(ProfileTypeSelection.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Answering the dialog clears the flag, so it is not asked again.
        assertFalse(PrefUtils.getShouldConfigure());
    }

    /** GO in the address bar; the address is worked out off the UI thread, so the load comes later. */
    private static void go(HomeActivity home, String typed, String loaded) throws Exception {
        EditText bar = home.findViewById(R.id.editText);
        String before = shadowOf(web(home)).getLastLoadedUrl();
        bar.setText(typed);
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        // Right after GO the last loaded URL is unchanged, which shows the load happens later.
        assertEquals(before, shadowOf(web(home)).getLastLoadedUrl());
        Token.await(() -> loaded.equals(shadowOf(web(home)).getLastLoadedUrl()));
    }

    @Test
    public void addressBarGoLoadsHttpsAddressesProbesBareHostsAndAnEmptyBarGoesHome() throws Exception {
        HomeActivity home = home(null);
        go(home, "https://x.test", "https://x.test");
        pageLoaded(home);
        EditText bar = home.findViewById(R.id.editText);
        assertEquals("https://x.test", bar.getText().toString());
        // The sslLook indicator shows for an https page.
        assertEquals(android.view.View.VISIBLE, home.findViewById(R.id.sslLook).getVisibility());

        go(home, "", HOME);
        String host = StandInServer.start().substring("http://".length());
        go(home, host, "http://" + host);
    }

    @Test
    public void theCameraIsTheUsersChoiceAndTheAppBridgeServesTheHomePageAndListedSitesOnly() throws Exception {
        PrefUtils.saveBookmark("First", "https://a.test/", null);
        HomeActivity home = home(null);
        web(home).loadUrl("https://x.test/");
        pageLoaded(home);
        // Denies first, then allows; each time a fresh request stays unanswered until a dialog
        // button is pressed.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            CameraRequest camera = new CameraRequest();
            shadowOf(web(home)).getWebChromeClient().onPermissionRequest(camera);
            assertEquals(null, camera.granted);
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            idle();
            assertEquals(button == DialogInterface.BUTTON_POSITIVE, camera.granted);
        }

        // The bridge is the object the page reaches as "app".
        HomeActivity.WebViewJavaScriptInterface bridge = (HomeActivity.WebViewJavaScriptInterface) shadowOf(web(home)).getJavascriptInterface("app");
        bridge.deleteBookmark("{\"url\":\"https://a.test/\"}", "done");
        // From an unlisted page the deletion is ignored and the bookmark stays.
        assertEquals(1, PrefUtils.loadBookmarks().size());
        web(home).loadUrl("https://www.sri.gob.ec/");
        pageLoaded(home);
        // After loading one of the built-in sites, the same call removes it.
        bridge.deleteBookmark("{\"url\":\"https://a.test/\"}", "done");
        assertTrue(PrefUtils.loadBookmarks().isEmpty());
    }

    @Test
    public void bookmarkIsAddedWithALetterIconAndRemoved() throws Exception {
        HomeActivity home = home(null);
        web(home).loadUrl("https://x.test/");
        pageLoaded(home);
        Button star = home.findViewById(R.id.bookmarksButton);

        star.performClick();
        // a favicon that never comes: the UI thread does not wait for it
        try (ServerSocket silent = new ServerSocket(0)) {
            long start = System.currentTimeMillis();
            // The socket is bound but never accepts, so a favicon fetch would hang; the callback
            // must still return in under 2000 ms, so the fetch does not run on the UI thread.
            shadowOf(web(home)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"3 http://127.0.0.1:" + silent.getLocalPort() + "/favicon.ico\"");
            assertTrue(System.currentTimeMillis() - start < 2000);
        }
        // The naming dialog appears only after the icon step, prefilled with the page's host.
        Token.await(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.input) != null);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("x.test", ((EditText) add.findViewById(R.id.input)).getText().toString());
        click(add);

        List<Bookmark> bookmarks = PrefUtils.loadBookmarks();
        assertEquals(1, bookmarks.size());
        assertEquals("https://x.test/", bookmarks.get(0).getUrl());
        File icon = new File(bookmarks.get(0).getIcon());
        // The saved icon file is not empty although the favicon never arrived, so the app drew one
        // itself.
        assertTrue(icon.length() > 0);
        // The star's text switches to the full-bookmark icon string once the page is bookmarked.
        assertEquals(home.getString(R.string.fa_icon_bookmarks_full), star.getText().toString());

        // A second click on a bookmarked page asks to remove it; confirming also deletes the icon
        // file.
        star.performClick();
        click(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(PrefUtils.loadBookmarks().isEmpty());
        assertFalse(icon.exists());
    }

    @Test
    public void finishedDownloadOpensThePreviewWithTheFileType() {
        HomeActivity home = home(null);
        shadowOf(web(home)).getDownloadListener().onDownloadStart("https://x.test/a.pdf", "UA",
                "attachment; filename=a.pdf", "application/pdf", 10);
        DownloadManager manager = (DownloadManager) home.getSystemService(DownloadManager.class);
        // home.downloadID holds the id of the request made for the download above.
        DownloadManager.Request request = shadowOf(manager).getRequest(home.downloadID);
        // Marked successful before the completion broadcast, which the app handles in the
        // following idle.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        home.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();

        Intent preview = shadowOf(home).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The type comes from TypedDownloads, which reads it back from the request.
        assertEquals("application/pdf", preview.getStringExtra("mime_type"));
        Uri file = preview.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file URI ends with the download id.
        assertTrue(file.toString().endsWith("/" + home.downloadID));
        // Exactly one activity is started for the finished download.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        PreviewActivity shown = Robolectric.buildActivity(PreviewActivity.class, preview).setup().get();
        assertEquals("application/pdf", ((TextView) shown.findViewById(R.id.previewType)).getText().toString());
    }

    @Test
    public void historyFromTheHomePageListsTheRecordedOperationsAndTheBarGoesBackHome() {
        // Two records at 1000 ms and 2000 ms after the epoch; the later one must be listed first.
        PrefUtils.saveHistoryElement(new HistoryElement(Constants.Type.PDF, "contract.pdf", new Date(1000)));
        PrefUtils.saveHistoryElement(new HistoryElement(Constants.Type.SSLAUTH, "bank.test", new Date(2000)));
        HomeActivity home = home(null);
        pageLoaded(home);

        ((HomeActivity.WebViewJavaScriptInterface) shadowOf(web(home)).getJavascriptInterface("app")).history();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), next.getComponent().getClassName());

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, next).setup().get();
        ListView list = history.findViewById(R.id.historyList);
        assertEquals(2, list.getAdapter().getCount());
        TextView newest = list.getAdapter().getView(0, null, list).findViewById(android.R.id.text2);
        assertTrue(newest.getText().toString().startsWith("bank.test"));

        // The home button in the bottom bar returns to HomeActivity.
        history.findViewById(R.id.navHome).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void messageScreenGoesBackHome() {
        HomeActivity home = home(null);
        // The home screen finishes as soon as it shows the message screen.
        home.showMessage("Done", false, true);
        Intent message = shadowOf(home).getNextStartedActivity();
        assertTrue(home.isFinishing());

        ShowMessageActivity screen = Robolectric.buildActivity(ShowMessageActivity.class, message).setup().get();
        assertEquals("Done", ((TextView) screen.findViewById(R.id.messageText)).getText().toString());
        // OK on the message screen starts HomeActivity and finishes the message screen.
        screen.findViewById(R.id.messageOk).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
