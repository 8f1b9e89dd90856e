/*
 * Runs a WebView browser with address bar, bookmarks and a header that hides on scroll, plus a
 * JavaScript bridge named app through which the app's asset pages and configured https sites start
 * signing, verifying, timestamping, history and bookmark deletion. loadUrl catches the app's own
 * link schemes, rewriting some to http or https and sending others as JSON parameters to
 * AuthActivity, optionally with a picked file added as Base64 dat. onActivityResult routes
 * returned request codes onward or to a named JavaScript callback. currentPageUrl and siteList
 * gate the bridge; tempUrl spans the file picker; downloadID ties downloads to the completion
 * receiver.
 */
package com.belvovio.ddna;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.DocumentsContract.Document;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.belvovio.ddna.controller.adapter.MenuOptionsAdapter;
import com.belvovio.ddna.controller.intent.AFirmaSignIntent;
import com.belvovio.ddna.controller.intent.DDNASignIntent;
import com.belvovio.ddna.controller.intent.DDNAVerifyIntent;
import com.belvovio.ddna.controller.intent.SignIntent;
import com.belvovio.ddna.controller.intent.VerifyIntent;
import com.belvovio.ddna.controller.manager.BluetoothServiceManager;
import com.belvovio.ddna.controller.security.Bit4idWebClient;
import com.belvovio.ddna.controller.security.CryptokiProvider;
import com.belvovio.ddna.controller.task.HttpDownloadTask;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.DownloadManagerUtils;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.utils.FontUtils;
import com.belvovio.ddna.controller.utils.GraphicUtils;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.controller.utils.StringUtils;
import com.belvovio.ddna.controller.utils.UIAnimations;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.listeners.OnKeyboardToggleListener;
import com.belvovio.ddna.model.Bookmark;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.timestamp.data.datasource.TimestampProviderDataSourceImpl;
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepository;
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepositoryImpl;
import com.belvovio.ddna.timestamp.ui.timestamping.TimestampTypeSelectionActivity;
import com.belvovio.ddna.view.CustomProgressDialog;
import com.belvovio.ddna.view.HistoryActivity;
import com.belvovio.ddna.view.PreviewActivity;
import com.belvovio.ddna.view.ProfileTypeSelection;
import com.belvovio.ddna.view.SignActivity;
import com.belvovio.ddna.view.TaskActivity;
import com.belvovio.ddna.view.VerifyActivity;
import com.belvovio.ddna.view.auth.AuthActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The browser is embedded in this activity
 *
 * It features some glue that allows a page within the internal webView to interact with external features thanks to
 * the javascript bridge implemented by the {@link WebViewJavaScriptInterface}.
 */
public class HomeActivity extends TaskActivity implements OnKeyboardToggleListener {

    private static final String LOG_TAG = "HomeActivity";
    /**
     * Request codes for startActivityForResult; they must stay distinct, because onActivityResult
     * tells the flows apart only by this number. AFIRMA_REQUEST is the AuthActivity round trip
     * started by parseAFirmaParameters.
     */
    private static final int AFIRMA_REQUEST = 0xBEEF;
    private static final int OPEN_DOCUMENT_FOR_SIGN = 2;
    private static final int OPEN_DOCUMENT_FOR_VERIFY = 3;
    /**
     * Marks the file picker that loadUrl opens when a link has id and format but no dat; its
     * result goes to getDatFichero, which completes the pending link held in tempUrl.
     */
    private static final int GET_FICHERO_DAT = 16755;
    private static final int REQUEST_CODE_TAKE_PHOTO_FROM_CAMERA = 2003;
    private static final int REQUEST_CODE_PICK_PHOTO_FROM_GALLERY = 2005;
    private static final int REQUEST_CODE_TIMESTAMP = 2010;
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 50881;
    private static final int REQUEST_CODE_STORAGE_PERMISSION_VERIFY = 1003;
    /**
     * Cap on configured sites plus saved bookmarks. With 10 site entries counted in favsoccurence,
     * 49 bookmarks still allow one more (59 < 60), while 50 bookmarks reach 60 and only show the
     * limit notice.
     */
    private static final int MAX_FAVS = 60;
    private WebView webView;
    private LinearLayout mHeader,bottomNavBar;
    /**
     * Time in ms of the last header show or hide, written by setHeaderVisibility and the scroll
     * listener and read by the scroll listener's 500 ms guard; zero means the header has not
     * changed yet. Being static, it is shared by every instance of this activity.
     */
    private static long modifyHeaderVisibilityTime;
    private RelativeLayout mainView;
    private ProgressBar progressBar;
    private Button refreshButton, bookmarksButton, cancelButton;
    private EditText addressEditText;
    private TextView webicon;
    /**
     * One progress dialog shared by downloads, the dat file read and page loads; page load end,
     * load errors, the download receiver and getDatFichero's post step dismiss it.
     */
    CustomProgressDialog _pd;
    public static final String CUSTOM_URL = "custom_url";
    /**
     * Holds the scheme-stripped link while the file picker is open, so getDatFichero can append
     * the picked file as dat and parse the complete parameter set afterwards.
     */
    private String tempUrl = "";
    /**
     * JSON text passed to the home page's init(): the configured sites, each bookmark as an isFav
     * entry, the localised labels and the colours. checkLanguage rebuilds it from scratch on every
     * call.
     */
    private String fullSiteList;
    /** The page the browser last started and the configured site list: what the app bridge may answer. */
    private volatile String currentPageUrl, siteList = "";
    private String newTabUrl;
    private TabHost tabHost;
    private GestureDetector gestureDetector;
    /**
     * True while the root view is more than 200 dp taller than mainView, which the layout listener
     * in onCreate takes as the soft keyboard being open.
     */
    private boolean keyboardShown = false;
    private BottomSheetDialog actionMenu;
    private ImageButton addTab;
    private boolean pageChanged = false;
    /**
     * Cancelled and cleared in onPageLoadEnd when the loading dialog is still showing at that
     * point.
     */
    private Timer timer;
    /**
     * Created in onCreate only when timestamps are supported; onPageLoadEnd reads it under the
     * same check, so both checks must give the same answer or the field is null there.
     */
    private TimestampProviderRepository timestampProviderRepository;
    /**
     * Number of "url" keys in the configured site JSON, counted by checkLanguage; it is added to
     * the bookmark count when checking MAX_FAVS.
     */
    private int favsoccurence = 0;
    private int numOfTabs = 0;

    /**
     * Absolute path of the temp file the camera writes into; set just before the camera starts and
     * read back when REQUEST_CODE_TAKE_PHOTO_FROM_CAMERA returns.
     */
    private String currentPhotoPathFromExternalSource;
    private Uri fileURI;
    /**
     * Download-complete receiver, static and built anew in each onCreate; onResume registers it
     * and onPause unregisters it, so it only reacts while the activity is in the foreground.
     */
    private static BroadcastReceiver onComplete;
    DownloadManager manager;
    DownloadManager.Request request;
    /**
     * ID returned by the latest enqueue; the receiver looks up only this ID, so when several
     * downloads overlap the preview shows the most recent one.
     */
    long downloadID;
    /**
     * Set for each download from a Content-Disposition header that contains attachment, compared
     * case-insensitively.
     */
    boolean isAnAttachment = false;

    /**
     * Base64 text of the picked file with + and / swapped for - and _, rebuilt on each run of
     * getDatFichero's background step.
     */
    private StringBuilder datFichero;


    /**
     * Wires views, address bar and bookmark button, then chooses the first page: a CUSTOM_URL
     * extra straight into the WebView, ACTION_VIEW data through loadUrl, or the home page on a
     * fresh start. WebView settings, bridge and clients are applied last by
     * setupWebViewConfiguration.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(LOG_TAG, "onCreate");
        // Used both by the download listener to enqueue files and by the receiver below to look up
        // the finished file's URI and MIME type.
        manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        // On a completed download, closes the progress dialog and opens PreviewActivity with the
        // downloaded file's content URI and its MIME type as extras.
        onComplete = new BroadcastReceiver()
        {

            @Override
            public void onReceive(Context ctxt, Intent intent)
            {

                if (_pd != null) {
                    _pd.dismiss();
                }
                // getUriForDownloadedFile gives null for a download that did not succeed, and then
                // the receiver stops without opening a preview.
                fileURI = manager.getUriForDownloadedFile(downloadID);

                if (fileURI == null) {
                    return;
                }

                Intent i = new Intent(HomeActivity.this, PreviewActivity.class);
                if (manager != null) {

                    i.putExtra(Constants.MIMETYPE, manager.getMimeTypeForDownloadedFile(downloadID));
                    i.putExtra(Intent.EXTRA_STREAM, fileURI);

                    startActivity(i);
                }


            }
        };
        setContentView(R.layout.activity_home);

        if (ConfigurationManager.isTimestampSupported(this))
            timestampProviderRepository = new TimestampProviderRepositoryImpl(new TimestampProviderDataSourceImpl(this));

        // A launch intent carrying the Bluetooth region action tells BluetoothServiceManager the
        // phone was found; onNewIntent does the same for intents that arrive later.
        Intent beaconIntent = getIntent();
        if( beaconIntent.getAction() != null &&  Constants.BLUETOOTH_REGION_MATCHED_ACTION.equals(beaconIntent.getAction()))
            BluetoothServiceManager.getInstance().notifyPhoneFound(this);
        addKeyboardToggleListener(this);
        bottomNavBar = findViewById(R.id.bottom_navigation);
        injectTabBar(bottomNavBar.getId(), true);

        FileUtils.requestPermissions(this);

        mainView = findViewById(R.id.fullscreen_content_controls);
        progressBar = findViewById(R.id.progressBar);
        mHeader = findViewById(R.id.header);
        refreshButton = findViewById(R.id.refreshButton);
        bookmarksButton = findViewById(R.id.bookmarksButton);
        cancelButton = findViewById(R.id.cancellButton);
        configureButton();

        progressBar.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAlternative)));

        // Landscape starts with header and bottom bar hidden and portrait with them shown;
        // onConfigurationChanged applies the same rule on each rotation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.setHeaderVisibility(false);
        } else {
            this.setHeaderVisibility(true);
        }

        // Runs on every layout pass. On a density-3 screen 200 dp is 600 px, so a root view 900 px
        // taller than mainView sets keyboardShown true, while a 300 px gap sets it false.
        mainView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            int heightDiff = mainView.getRootView().getHeight() - mainView.getHeight();
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
            keyboardShown = heightDiff > px;
        });

        // Reloads the WebView's current URL through loadUrl, so app-specific schemes are still
        // routed; onResume triggers this same handler with performClick to refresh a local page.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadUrl(webView.getUrl());
            }
        });

        bookmarksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                List<Bookmark> data = PrefUtils.loadBookmarks();
                boolean isAlreadyPresent = false;
                String bookmarkUrlAlreadyPresent = "";
                for (Bookmark b : data) {
                    String currentUrl = webView.getUrl().replace("http://", "").replace("https://", "").replace("www.", "").replace("/", "");
                    String savedUrl = b.getUrl().replace("http://", "").replace("https://", "").replace("www.", "").replace("/", "");
                    if (currentUrl.toLowerCase().equals(savedUrl.toLowerCase())) {
                        isAlreadyPresent = true;
                        bookmarkUrlAlreadyPresent = b.getUrl();
                    }
                }

                // No match offers to add a bookmark; a match offers to delete the stored one
                // instead.
                if (!isAlreadyPresent) {

                    // Configured site entries count against MAX_FAVS as well; see favsoccurence
                    // for how they are counted.
                    if ((data.size() + favsoccurence) < MAX_FAVS) {

                        // evaluateJavascript needs KitKat, so on older versions tapping the button
                        // when no bookmark matches shows no add dialog at all.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // Collects icon links from the page head, keyed by href with type 0
                            // for icon, 1 for apple-touch-icon and 2 for the precomposed form;
                            // with none found it guesses origin/favicon.ico as type 3. The result
                            // is "type href" pairs joined by |.
                            webView.evaluateJavascript("console.log('favicon.homepage.js');" +
                                    "var ICON = 0;" +
                                    "var APPLE = 1;" +
                                    "var APPLE_PRECOMPOSED = 2;" +
                                    "var GUESS = 3;" +
                                    "var selectors = {" +
                                    "    \"link[rel~='icon']\": ICON," +
                                    "    \"link[rel='apple-touch-icon']\": APPLE," +
                                    "    \"link[rel='apple-touch-icon-precomposed']\": APPLE_PRECOMPOSED" +
                                    "};" +
                                    "function getAll() {" +
                                    "   console.log('getAll');" +
                                    "   var favicons = {};" +
                                    "   for (var selector in selectors) {" +
                                    "       var icons = document.head.querySelectorAll(selector);" +
                                    "       for (var i = 0; i < icons.length; i++) {" +
                                    "           var href = icons[i].href;" +
                                    "           favicons[href] = selectors[selector];" +
                                    "       }" +
                                    "   }" +
                                    "   if (Object.keys(favicons).length === 0) {" +
                                    "        var href = document.location.origin + \"/" + "favicon.ico" + "\";" +
                                    "        console.log(href);" +
                                    "        favicons[href] = GUESS;" +
                                    "   }" +
                                    "   console.log(Object.keys(favicons).length);" +
                                    "   return favicons;" +
                                    "}" +
                                    "(function() {" +
                                    "   var favicons = getAll();" +
                                    "   return Object.entries(favicons).map(([k, v]) => v+\" \"+k).join('|')" +
                                    "})();", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String strings) {
                                    // Strip the quotes around the returned string
                                    strings = strings.length() > 0 ? strings.substring(1, strings.length() - 1) : strings;

                                    String[] icons = strings.split("\\|");
                                    // The icons are downloaded off the UI thread; the dialog is shown back on it.
                                    final String pageUrl = webView.getUrl();
                                    new Thread(() -> {
                                        // One href per type survives: a later pair with the same
                                        // type number overwrites the earlier one in the map.
                                        HashMap<Integer, String> mapIcons = new HashMap<>();
                                        String imageIcon = "";
                                        for (String token : icons) {
                                            String[] splitItem = token.split(" ");
                                            if (splitItem.length >= 2) {
                                                Integer key = Integer.valueOf(splitItem[0]);
                                                try {
                                                    mapIcons.put(key, splitItem[1]);
                                                } catch (Exception e) {
                                                    Logger.error(getClass().getName(), e.getLocalizedMessage());
                                                }
                                            }
                                        }
                                        // Types are tried from 3 down to 0, so a guessed
                                        // /favicon.ico comes first and plain icon links last; the
                                        // first URL that saveImage stores with result 0 ends the
                                        // search.
                                        Integer[] orderedKeys = new Integer[]{3, 2, 1, 0};
                                        boolean isIconAvailable = false;
                                        for (int k : orderedKeys) {
                                            if (mapIcons.get(k) == null)
                                                continue;
                                            try {
                                                URL url = new URL(mapIcons.get(k));
                                                String fileName = url.getFile();
                                                if (-1 != fileName.lastIndexOf("/"))
                                                    fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                                                imageIcon = (HomeActivity.this.getCacheDir()).getAbsolutePath() + "/" + url.getHost().replace(".","_") + fileName;
                                                // saveImage blocks this worker thread until the
                                                // download task finishes; only a result of 0 is
                                                // treated as a stored icon.
                                                if (0 == saveImage(mapIcons.get(k), imageIcon)) {
                                                    isIconAvailable = true;
                                                    break;
                                                }
                                            } catch (MalformedURLException e) {
                                                CrashHandler.logException(e);
                                                e.printStackTrace();
                                            }
                                        }

                                        if (!isIconAvailable) {
                                            String upperLetter = "U";
                                            try {
                                                URL newUrl = new URL(pageUrl);
                                                String firstName = newUrl.getHost();
                                                firstName = firstName.replaceFirst("^www.*?\\.","");
                                                upperLetter = firstName.substring(0,1);
                                            } catch (MalformedURLException e) {
                                                CrashHandler.logException(e);
                                                e.printStackTrace();
                                            }
                                            // Letter icons are named by the letter alone, so
                                            // bookmarks of hosts with the same first letter share
                                            // one file; performDeleteBookmark keeps such a file
                                            // while another bookmark still points to it.
                                            imageIcon = (HomeActivity.this.getCacheDir()).getAbsolutePath() + "/" + upperLetter + ".png";
                                            Bitmap b = GraphicUtils.drawTextToBitmap(HomeActivity.this, upperLetter,
                                                    R.color.colorAccent);
                                            FileOutputStream out = null;
                                            try {
                                                out = new FileOutputStream(imageIcon);
                                                b.compress(Bitmap.CompressFormat.PNG, 100, out);
                                                out.close();
                                            } catch (IOException e) {
                                                CrashHandler.logException(e);
                                                e.printStackTrace();
                                            }
                                        }

                                        String u = imageIcon;
                                        // The dialog is built back on the UI thread. Its label
                                        // field starts with the current host, and OK saves that
                                        // label with the page URL read at tap time and the icon
                                        // path held in u.
                                        runOnUiThread(() -> {
                                            AlertDialog.Builder alert = new AlertDialog.Builder(HomeActivity.this);
                                            alert.setTitle((getString(R.string.add_bookmark)));
                                            LayoutInflater inflater = LayoutInflater.from(HomeActivity.this);
                                            View viewInflated = inflater.inflate(R.layout.text_input_view, mainView, false);
                                            // Set up the input
                                            final EditText input = viewInflated.findViewById(R.id.input);

                                            try {
                                                URL currentURl = new URL(webView.getUrl());
                                                input.setText(currentURl.getHost());
                                            } catch (MalformedURLException e) {
                                                e.printStackTrace();
                                            }

                                            alert.setView(viewInflated);

                                            // Set up the buttons
                                            alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    PrefUtils.saveBookmark(input.getText().toString(), webView.getUrl(), u);
                                                    bookmarksButton.setText(R.string.fa_icon_bookmarks_full);
                                                }
                                            });
                                            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                            });
                                            alert.show();
                                        });
                                    }).start();
                                }
                            });
                        }
                    } else {
                        //Impedire di aggiungere favs
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(HomeActivity.this);
                        // Limit reached: only a notice appears and nothing is saved.
                        alertDialog.setMessage(getString(R.string.maxFavsReached));
                        alertDialog.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        alertDialog.show();
                    }
                } else {
                    // Already bookmarked: after confirmation the bookmark is deleted by its stored
                    // URL, which may differ in form from the current page URL, and the icon
                    // returns to the empty state.
                    AlertDialog.Builder alert = new AlertDialog.Builder(HomeActivity.this);
                    alert.setTitle(getString(R.string.warning));
                    alert.setMessage(R.string.bookmark_confirm_delete_bookmark);

                    final String finalBookmarkUrlAlreadyPresent = bookmarkUrlAlreadyPresent;
                    alert.setPositiveButton(getString(R.string.bookmark_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            performDeleteBookmark(finalBookmarkUrlAlreadyPresent);
                            bookmarksButton.setText(R.string.fa_icon_bookmarks);
                        }
                    });
                    alert.setNegativeButton(R.string.bookmark_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    alert.show();
                }


            }
        });

        webicon = findViewById(R.id.webicon);

        addressEditText = findViewById(R.id.editText);
        addressEditText.setSelectAllOnFocus(true);

        // Touching the bar while it shows the home placeholder clears it for typing; returning
        // false lets the EditText still process the touch itself.
        addressEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (addressEditText.getText().toString().equals(getString(R.string.home_url_name))) {
                    addressEditText.setText("");
                    addressEditText.setAlpha(1.0f);
                    webicon.setVisibility(View.GONE);
                }
                return false;
            }
        });

        addressEditText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Any edit to the bar swaps the refresh and bookmark buttons for the cancel button.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Logger.debug(LOG_TAG, "onTextChanged");
                refreshButton.setVisibility(View.GONE);
                bookmarksButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
            }
        });


        addressEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Go action loads the typed address; every editor action clears focus and
                // hides the keyboard, and returning true marks the action as consumed.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    loadAddress(addressEditText.getText().toString());
                    refreshButton.setVisibility(View.VISIBLE);
                    bookmarksButton.setVisibility(View.VISIBLE);
                    webicon.setVisibility(View.GONE);
                }
                addressEditText.clearFocus();
                hideKeyboard();
                return true;
            }
        });

        addressEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Logger.debug(LOG_TAG, "onFocusChange(" + hasFocus + ")");
                // Gaining focus shows cancel and selects all text; losing it brings back refresh
                // and bookmark except on local file pages, where both stay hidden.
                if (hasFocus) {
                    refreshButton.setVisibility(View.GONE);
                    bookmarksButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.VISIBLE);
                    addressEditText.selectAll();
                }
                else {
                    if(!isShowingLocalPage()) {
                        refreshButton.setVisibility(View.VISIBLE);
                        bookmarksButton.setVisibility(View.VISIBLE);
                    } else {
                        refreshButton.setVisibility(View.GONE);
                        bookmarksButton.setVisibility(View.GONE);
                    }
                    cancelButton.setVisibility(View.GONE);
                }
            }
        });

        // The main-thread policy is replaced by one built with only permitNetwork.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
        StrictMode.setThreadPolicy(policy);

        webView = findViewById(R.id.webView);
        FontUtils.setAllTextView(findViewById(R.id.fullscreen_content_controls),getApplicationContext());

        String textToInject = null;
        Intent intent = getIntent();
        // A CUSTOM_URL extra goes straight to the WebView, skipping loadUrl's scheme handling;
        // ACTION_VIEW data goes through loadUrl; the home page loads only without saved state,
        // since otherwise onRestoreInstanceState restores the WebView.
        if (getIntent().hasExtra(CUSTOM_URL)) {
            webView.loadUrl(getIntent().getStringExtra(CUSTOM_URL));
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            textToInject = intent.getDataString();
            if (textToInject != null)
                loadUrl(textToInject);
            // An ACTION_VIEW intent without a data string still falls back to the home page on a
            // fresh start.
            if (savedInstanceState == null && textToInject == null) {
                webView.loadUrl(Constants.HOMEPATH);
            }
        } else if (savedInstanceState == null) {
            webView.loadUrl(Constants.HOMEPATH);
        }
        gestureDetector = new GestureDetector(this, new HomeActivity.GestureListener());
        // Settings, the app bridge and both clients are installed here, after the first load call
        // above has been issued.
        setupWebViewConfiguration();
        Logger.debug("onCreateHomeActivity", textToInject == null ? "null" : textToInject);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(onComplete);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume and unregistered on every pause, which keeps the two calls
        // balanced across the activity's lifecycle.
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // The no-profile dialog appears only while the should-configure flag is set;
        // showConfigureProfileDialog clears it after showing.
        if (!isProfileConfigured() && PrefUtils.getShouldConfigure()) {
            showConfigureProfileDialog();
        }
        // On a fully loaded local page, the site JSON and injected helpers are rebuilt and the
        // page reloaded through the refresh button's handler.
        if (isShowingLocalPage() && webView.getProgress() == 100) {
            checkLanguage();
            initializeSiteList();
            this.refreshButton.performClick();
        }
    }

    @Override
    public void onKeyboardShown(int keyboardSize) {

    }

    @Override
    public void onKeyboardHidden() {
        // Hides the navigation bar each time the soft keyboard closes.
        hideNavigationBar();
    }

    /**
     * With exactly one supported device type and remote accounts supported, Add goes straight to
     * adding a remote account; otherwise it opens the first-configuration type chooser, told
     * whether only one type exists.
     */
    private void showConfigureProfileDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.info)
                .setMessage(R.string.no_profiles_configured)
                .setPositiveButton(R.string.add_device, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        boolean hasOnlyOneDeviceType = ConfigurationManager.getSupportedDeviceTypesCount(HomeActivity.this) == 1;
                        if (hasOnlyOneDeviceType && ConfigurationManager.getRemoteAccountSupport(HomeActivity.this)) {
                            Intent i = ProfileTypeSelection.newIntentAddRemoteAccount(HomeActivity.this);
                            HomeActivity.this.startActivity(i);
                        } else {
                            Intent i = ProfileTypeSelection.newIntentForFirstConfiguration(HomeActivity.this, hasOnlyOneDeviceType);
                            HomeActivity.this.startActivity(i);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // The flag is cleared only when show() returns normally; if it throws, the exception is
        // ignored and the flag stays set, so a later resume tries again.
        try {
            builder.show();
            PrefUtils.setShouldConfigure(false);
        } catch (Exception e){

        }
    }

    /**
     * True only when the WebView's current URL uses the file protocol; a URL that cannot be parsed
     * is logged and counts as not local.
     */
    private boolean isShowingLocalPage() {
        boolean isLocalUrl;
        try {
            isLocalUrl = new URL(webView.getUrl()).getProtocol().equals("file");
        } catch (MalformedURLException e) {
            CrashHandler.logException(e);
            e.printStackTrace();
            isLocalUrl = false;
        }
        return isLocalUrl;
    }

    /**
     * Runs HttpDownloadTask and waits on get() for its value, so the calling thread blocks until
     * the download ends; -1 is returned when the wait is interrupted or the task throws.
     */
    private Long saveImage(String url, String destination) {
        Long result = -1L;
        HttpDownloadTask newtask = new HttpDownloadTask(this, getString(R.string.download_file));
        try {
            result = newtask.execute(url,destination).get().getValue();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Cancel restores the bar to the page shown: the faded placeholder and icon on the home page,
     * otherwise its URL. Refresh and bookmark come back unless the page is a local file.
     */
    private void configureButton() {
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads the typed address unless the bar still shows the home placeholder; in both
                // cases focus and keyboard are dropped.
                if (!addressEditText.getText().toString().equalsIgnoreCase(getResources().getString(R.string.home_url_name))) {
                    loadAddress(addressEditText.getText().toString());
                }


                addressEditText.clearFocus();
                hideKeyboard();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                addressEditText.clearFocus();

                String currentUrl = webView.getUrl();
                if (currentUrl.equalsIgnoreCase(Constants.HOMEPATH)) {
                    addressEditText.setText(getString(R.string.home_url_name));
                    addressEditText.setAlpha(0.2f);
                    webicon.setVisibility(View.VISIBLE);
                }
                else {
                    addressEditText.setText(currentUrl);
                    webicon.setVisibility(View.GONE);
                }

                cancelButton.setVisibility(View.GONE);
                if (!isShowingLocalPage()) {
                    refreshButton.setVisibility(View.VISIBLE);
                    bookmarksButton.setVisibility(View.VISIBLE);
                    webicon.setVisibility(View.GONE);
                } else {
                    refreshButton.setVisibility(View.GONE);
                    bookmarksButton.setVisibility(View.GONE);
                    webicon.setVisibility(View.VISIBLE);
                }
                hideKeyboard();
            }
        });


    }

    /**
     * WebView history is used first. With none left, a second press within
     * DOUBLE_BACK_PRESS_PERIOD ms of the previous one closes the activity; presses at t and t plus
     * the period minus one close it. The time lives in Constants, so it is shared app-wide.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webViewCheckGoBack();
        } else {
            if (Constants.BACK_PRESSED_TIME + Constants.DOUBLE_BACK_PRESS_PERIOD > System.currentTimeMillis()) {
                super.onBackPressed();
                Constants.BACK_PRESSED_TIME = 0;
            }
            Constants.BACK_PRESSED_TIME = System.currentTimeMillis();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void setupWebViewConfiguration() {
        // Remote debugging of WebView content is on only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);

        // POSTFIX_USER_AGENT is appended to the default agent string, so every request from this
        // WebView carries it in its User-Agent header.
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + Constants.POSTFIX_USER_AGENT);
        // Page script reaches WebViewJavaScriptInterface as window.app; every one of its methods
        // first checks isTrustedPage.
        webView.addJavascriptInterface(new WebViewJavaScriptInterface(), "app");
        Logger.debug("WEB AGENT", webView.getSettings().getUserAgentString());
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        // Neither the app cache nor the HTTP cache is used, so each load is fetched from the
        // network.
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setDrawingCacheEnabled(true);
        webView.setDrawingCacheQuality(WebView.DRAWING_CACHE_QUALITY_HIGH);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // Shows the loading dialog if none exists yet, records whether the response is an
        // attachment, and enqueues the request with DownloadManager; the receiver from onCreate
        // previews the result. Any exception is logged and no download starts.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String downloadUrl, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                try {

                    if (_pd == null) {
                        _pd = new CustomProgressDialog(HomeActivity.this);
                        _pd.setCanceledOnTouchOutside(false);
                        _pd.setMessage(getString(R.string.loading_file));
                        _pd.setCancelable(false);
                        _pd.show();
                    }
                    if (contentDisposition != null && contentDisposition.toLowerCase().contains("attachment"))
                        isAnAttachment = true;
                    else
                        isAnAttachment = false;

                    request = DownloadManagerUtils.createDownloadManagerRequest(downloadUrl, userAgent, contentDisposition, mimetype);
                    downloadID = manager.enqueue(request);
                } catch (Exception e) {
                    CrashHandler.logException(e);
                    Logger.error("Exception", e.getMessage());
                }

            }
        });

        // setOnScrollChangeListener needs API 23, so both the fling detection and the scroll-based
        // header hiding are active only from that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webView.setOnTouchListener(new View.OnTouchListener() {
                @RequiresApi(api = Build.VERSION_CODES.FROYO)
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Touches only feed the fling detector; returning false leaves scrolling and
                    // taps to the WebView.
                    gestureDetector.onTouchEvent(event);
                    return false;
                }
            });

            webView.setOnScrollChangeListener((view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                Logger.debug(LOG_TAG, "onScrollChange(" + scrollX + "," + scrollY + "," + oldScrollX + "," + oldScrollY + ")");
                // Hides header and tab holder on a downward scroll step of more than 80 px, at
                // least 500 ms after the last header change: scrollY 300 from 200 hides it, 250
                // from 200 does not.
                if ((modifyHeaderVisibilityTime == 0 || modifyHeaderVisibilityTime + 500 < System.currentTimeMillis())
                        && scrollY - oldScrollY > 80) {
                    setHeaderVisibility(false);
                    findViewById(R.id.tabHolder).setVisibility(View.GONE);
                    modifyHeaderVisibilityTime = System.currentTimeMillis();
                }
            });
        }

        Bit4idWebClient client = new Bit4idWebClient(this);
        // Runs as each page starts: records currentPageUrl for isTrustedPage, hands app schemes to
        // loadUrl, and syncs the address bar, bookmark icon, padlock and buttons.
        client.setPageLoadListener(new Bit4idWebClient.OnPageLoadListener() {
            @Override
            public void onPageLoadStart(String url) {
                Logger.error(LOG_TAG, "onPageLoadStart:" + url);
                currentPageUrl = url;
                pageChanged = true;
                if(Constants.HOMEPATH.equalsIgnoreCase(url))
                    CryptokiProvider.getInstance().closeSession(getApplicationContext());
                findViewById(R.id.sslLook).setVisibility(url.startsWith("https://") ? View.VISIBLE : View.GONE);
                // App-scheme URLs are matched case-insensitively, stopped in the WebView and
                // passed to loadUrl, which rewrites or parses them.
                if (url.toLowerCase().startsWith(Constants.DDNA_HTTP_SCHEME)
                        || url.toLowerCase().startsWith(Constants.DDNA_HTTPS_SCHEME)
                        || url.toLowerCase().startsWith(Constants.AFIRMA_INTENT_SCHEME)
                        || url.toLowerCase().startsWith(Constants.AFIRMA_SIGN_SCHEME)) {
                    webView.stopLoading();
                    loadUrl(url);
                } else {
                    // The bookmark icon turns full when the page matches a saved bookmark by the
                    // same normalised comparison the bookmark button uses.
                    List<Bookmark> data = PrefUtils.loadBookmarks();
                    bookmarksButton.setText(R.string.fa_icon_bookmarks);
                    for (Bookmark b : data) {
                        String currentUrl = url.replace("http://", "").replace("https://", "").replace("www.", "").replace("/", "");
                        String savedUrl = b.getUrl().replace("http://", "").replace("https://", "").replace("www.", "").replace("/", "");
                        if (currentUrl.toLowerCase().equals(savedUrl.toLowerCase())) {
                            bookmarksButton.setText(R.string.fa_icon_bookmarks_full);
                        }
                    }
                    // File pages other than the home page leave the address bar text as it was.
                    if (!url.startsWith("file://")) {
                        addressEditText.setText(url);
                    }
                    else {
                        if(url.equalsIgnoreCase(Constants.HOMEPATH)) {
                            addressEditText.setText(getString(R.string.home_url_name));
                            findViewById(R.id.tabHolder).setVisibility(View.VISIBLE);
                        }
                    }

                    if(url.equalsIgnoreCase(Constants.HOMEPATH))
                        addressEditText.setAlpha(0.2f);
                    else
                        addressEditText.setAlpha(1.0f);

                    if(!isShowingLocalPage()) {
                        refreshButton.setVisibility(View.VISIBLE);
                        bookmarksButton.setVisibility(View.VISIBLE);
                        webicon.setVisibility(View.GONE);
                    } else {
                        refreshButton.setVisibility(View.GONE);
                        bookmarksButton.setVisibility(View.GONE);
                        webicon.setVisibility(View.VISIBLE);
                    }

                    cancelButton.setVisibility(View.GONE);
                }
            }

            // Runs when a page finishes: titles the current tab, updates back and forward buttons,
            // rebuilds the site JSON and injects the helpers, toggles sign and timestamp links,
            // and closes the loading dialog.
            @Override
            public void onPageLoadEnd(String url) {

                try {
                    // Failures here, such as a missing tab view or a null title, are only logged.
                    View v = tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab());
                    TextView tv = v.findViewById(android.R.id.title);
                    tv.setLines(2);
                    // A page titled home.html is shown as HOMEPAGE; the trailing space is part of
                    // both texts.
                    tv.setText( webView.getTitle().equals("home.html") ? "HOMEPAGE " :  webView.getTitle()+ " ");
                }
                catch (Exception exception){
                    Logger.error("WebViewTabTitle","Unable to set web page name in the tabhost tab. It is probably null.");
                }
                findViewById(R.id.backBrowserButton).setVisibility(webView.canGoBack() ? View.VISIBLE : View.GONE);
                findViewById(R.id.forwardBrowserButton).setVisibility(!webView.canGoForward() ? View.GONE : View.VISIBLE);

                checkLanguage();
                // checkLanguage runs first so initializeSiteList hands init() the freshly built
                // fullSiteList.
                initializeSiteList();
                if (isShowingLocalPage()) {
                    setHeaderVisibility(true);
                    // On local pages the page's disableSign or enableSign runs depending on
                    // whether a profile is configured.
                    loadJs(!isProfileConfigured() ? "disableSign();" : "enableSign();");

                }
                if (ConfigurationManager.isTimestampSupported(getApplicationContext()))
                    loadJs(timestampProviderRepository.count() == 0 ? "disableTimestamp();" : "enableTimestamp();");

                if (_pd != null) {
                    if(_pd.isShowing()) {
                        _pd.dismiss();
                        if(timer != null) {
                            timer.cancel();
                            timer = null;
                        }

                    }
                }

            }

            @Override
            public void onPageLoadError(String url, int errorCode) {
                Logger.error(LOG_TAG, "onPageLoadERR");
                if (_pd != null) _pd.dismiss();
            }
        });
        webView.setWebViewClient(client);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, final int progress) {

                // Posted to the UI thread; at 100 the bar is reset to 0, so a finished load leaves
                // it empty.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progress < 100) {
                            progressBar.setProgress(progress);
                        } else {
                            progressBar.setProgress(0);
                        }
                    }
                });
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                Logger.debug(HomeActivity.class.getCanonicalName(), "onPermissionRequest");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The user decides what the page may use.
                    new AlertDialog.Builder(HomeActivity.this)
                            .setMessage(getString(R.string.web_permission_request, request.getOrigin().getHost()))
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, (dialog, which) -> request.grant(request.getResources()))
                            .setNegativeButton(R.string.cancel, (dialog, which) -> request.deny())
                            .show();
                }
            }

        });


    }

    /**
     * Picks the site JSON: a saved language matching a configured country wins; otherwise locale
     * it_IT, es_GT or es_PE selects the country at index 1, 2 or 3, and anything else index 0.
     * fullSiteList is then built from it and the bookmarks.
     */
    private void checkLanguage () {
        String jsonSite = null;
        if (PrefUtils.getLanguage("").equals(getString(R.string.Italiano)) && ConfigurationManager.getCountries(this).contains(ConfigurationManager.COUNTRY.IT))
            jsonSite = ConfigurationManager.getLinks(ConfigurationManager.COUNTRY.IT, this);
        else if (PrefUtils.getLanguage("").equals(getString(R.string.Spagnolo)) && ConfigurationManager.getCountries(this).contains(ConfigurationManager.COUNTRY.ES))
            jsonSite = ConfigurationManager.getLinks(ConfigurationManager.COUNTRY.ES, this);
        else if (PrefUtils.getLanguage("").equals(getString(R.string.Es_Guatemala)) && ConfigurationManager.getCountries(this).contains(ConfigurationManager.COUNTRY.ES_GT))
            jsonSite = ConfigurationManager.getLinks(ConfigurationManager.COUNTRY.ES_GT, this);
        else if (PrefUtils.getLanguage("").equals(getString(R.string.Es_Peru)) && ConfigurationManager.getCountries(this).contains(ConfigurationManager.COUNTRY.ES_PE))
            jsonSite = ConfigurationManager.getLinks(ConfigurationManager.COUNTRY.ES_PE, this);
        else {
            // These branches select by list position, so the countries list must keep that order
            // and hold enough entries for each index used.
            if( (Locale.getDefault().toString().equals("it_IT")) && (ConfigurationManager.getCountries(this).contains(ConfigurationManager.COUNTRY.IT)) ) {
                jsonSite = ConfigurationManager.getLinks(ConfigurationManager.getCountries(this).get(1), this);
            }
            else if( (Locale.getDefault().toString().equals("es_GT")) && (ConfigurationManager.getCountries(this).contains(ConfigurationManager.COUNTRY.ES_GT)) ) {
                jsonSite = ConfigurationManager.getLinks(ConfigurationManager.getCountries(this).get(2), this);
            }
            else if( (Locale.getDefault().toString().equals("es_PE")) && (ConfigurationManager.getCountries(this).contains(ConfigurationManager.COUNTRY.ES_PE)) ) {
                jsonSite = ConfigurationManager.getLinks(ConfigurationManager.getCountries(this).get(3), this);
            }
            else {
                jsonSite = ConfigurationManager.getLinks(ConfigurationManager.getCountries(this).get(0), this);
            }
        }

        //Count Favs
        favsoccurence = StringUtils.getSubstringsOccurrence(jsonSite, "\"url\"");

        List<Bookmark> data = PrefUtils.loadBookmarks();
        // siteList keeps the raw JSON that isTrustedPage parses; fullSiteList starts from the same
        // text and grows below.
        fullSiteList = siteList = jsonSite;
        if (data.size() != 0) {
            for (Bookmark b : data) {
                // The raw JSON is an unclosed sites array: each bookmark is appended after a
                // comma, or opens the array itself when the site JSON is empty.
                if (fullSiteList.isEmpty())
                    fullSiteList = "{\"sites\":[";
                else
                    fullSiteList += ",";
                fullSiteList += ("{\"url\":" + JSONObject.quote(b.getUrl()) + ",\"icon\":" + JSONObject.quote(b.getIcon()) + ",\"label\":" + JSONObject.quote(b.getLabel()) + ",\"isFav\":true}");
            }
        }
        // With any sites, ], closes the array before the labels; with none, { opens an object that
        // has no sites key. One bookmark and empty site JSON give
        // {"sites":[{…,"isFav":true}],"labels":… .
        if (!fullSiteList.isEmpty())
            fullSiteList += "],";
        else
            fullSiteList = "{";
        // Colours are written as six hex digits of the low 24 bits, so 0xFFFFFFFF becomes #FFFFFF;
        // the closing }} ends the colors object and the outer object.
        fullSiteList += "\"labels\": {\"sign\":\""+getString(R.string.bookmark_sign)+"\",\"history\":\""+getString(R.string.bookmark_histoty)+"\",\"verify\":\""+getString(R.string.bookmark_verify)+"\",\"warning\":\""+getString(R.string.bookmark_warning)+"\",\"timestamp\":\""+getString(R.string.bookmark_timestamp)+"\",\"confirm_delete_bookmark\":\""+getString(R.string.bookmark_confirm_delete_bookmark)+"\",\"confirm\":\""+getString(R.string.bookmark_confirm)+"\",\"delete\":\""+getString(R.string.bookmark_delete)+"\",\"cancel\":\""+getString(R.string.bookmark_cancel)+"\",\"no_service_placeholder\":\""+getString(R.string.no_services_available)+"\"}, \"colors\":{\"primary\": \""+String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.white)))+"\",\"accent\": \""+String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.colorPrimaryDark)))+"\",\"icon\": \""+String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.white)))+"\",\"text\": \"#000000\",\"delfav\": \"#FF0000\"}}";
    }


    /**
     * Injects digitaldna_api, whose functions forward to app and pass callback.name so native code
     * answers by global function name, plus an 800 ms long-press hook on links that a touchmove
     * cancels. Then drops the timestamp link where unsupported and, on local pages only, calls
     * init().
     */
    private void initializeSiteList() {
        loadJs("javascript: var digitaldna_api = (   function() {        return {            deleteBookmark:(function(inputJson, callback){               app.deleteBookmark(inputJson, callback.name);           }),           sign:(function(inputJson, callback){               app.sign();           }),           verify:(function(inputJson, callback){               app.verify();           }),           timestamp:(function(inputJson, callback){               app.timestamp();           }),           history:(function(inputJson, callback){               app.history();           }),           signDocument:(function(inputJson, callback){               app.signDocument(JSON.stringify(inputJson), callback.name);           }),           verifyDocument:(function(inputJson, callback){               app.verifyDocument(JSON.stringify(inputJson), callback.name);           })       }   }()); " +
                "(function () {  " +
                "var delay;  " +
                "var longpress = 800;  " +
                "var listItems = document.getElementsByTagName('a');  " +
                "var listItem;  " +
                "var isTimerOn = false;  " +
                "for (var i = 0, j = listItems.length; i < j; i++) {    " +
                "listItem = listItems[i];    listItem.addEventListener('touchstart', function (e) {    isTimerOn = true;      delay = setTimeout(check, longpress, this.href);      " +
                "function check(link) {           " +
                "console.log(link);           isTimerOn = false;           return app.getUrl(link);      }    }, {passive: true});  " +
                "  listItem.addEventListener('touchmove', function (e) {       " +
                "if(isTimerOn) {        clearTimeout(delay);        isTimerOn = false;     }});  " +
                "}}());");
        if (!ConfigurationManager.isTimestampSupported(this))
            loadJs("(function () {   $('a#timestamp-link').remove();}());");
        if(isShowingLocalPage()) {
            // JSONObject.quote turns the JSON into a JavaScript string literal, so init receives
            // it as text rather than as an object.
            loadJs("init(" + JSONObject.quote(fullSiteList) + ", true);");
        }
    }

    /**
     * Fills username and password in the form that holds a pwd login-form-type input and submits
     * it; quote makes each value a string literal, so a quote character inside a value cannot end
     * it early.
     */
    private void loadMoictPortalLoginJs(String username, String password) {
        loadJs("(function () {   var form = document.body.querySelectorAll('input[name=\"login-form-type\"][value=\"pwd\"]')[0].closest('form');   form.querySelector('input#username').value =" + JSONObject.quote(username) + ";   form.querySelector('input#password').value =" + JSONObject.quote(password) + ";   form.submit();}());");
    }

    public void onBackBrowserPressed(View v) {
        webViewCheckGoBack();
    }

    public void onForwardBrowserPressed(View v) {
        webView.goForward();
    }

    /**
     * GO_BACK_WEBVIEW ms after goBack, the URL the WebView holds is compared with HOMEPATH,
     * exactly and case-sensitively, to switch the home icon and the buttons.
     */
    private void webViewCheckGoBack() {
        webView.goBack();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              if(webView.getUrl().equals(Constants.HOMEPATH)) {
                  refreshButton.setVisibility(View.GONE);
                  bookmarksButton.setVisibility(View.GONE);
                  webicon.setVisibility(View.VISIBLE);
              } else {
                  webicon.setVisibility(View.GONE);
              }
            }
        }, Constants.GO_BACK_WEBVIEW);
    }

    /**
     * True when any installed documents provider has the media documents authority; callers then
     * use ACTION_OPEN_DOCUMENT instead of GET_CONTENT or PICK. Before KitKat it is always false.
     */
    private boolean isMediaProviderSupported() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            PackageManager pm = getPackageManager();
            Intent intent = new Intent("android.content.action.DOCUMENTS_PROVIDER");

            List<ResolveInfo> infos = pm.queryIntentContentProviders(intent, 0);
            for (ResolveInfo info : infos) {
                if (info != null && info.providerInfo != null) {
                    String authority = "content://" + info.providerInfo.authority;
                    if (isMediaDocumentProvider(Uri.parse(authority))) {
                        return true;
                    }
                }
            }
            return false;
        }

        return false;
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is the media documents provider.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private static boolean isMediaDocumentProvider(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }


    /**
     * Dispatches on requestCode; a wrong resultCode or missing data usually ends the flow without
     * action, except that a cancelled SIGN_GETPIN still answers the page's callback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        Logger.debug(LOG_TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Answer to parseAFirmaParameters' AuthActivity; only a submitted PIN with extras goes
            // on to sign, and only an error message is shown to the user.
            case AFIRMA_REQUEST:
                Logger.debug(LOG_TAG, "PIN REQUEST");
                if (data != null && data.getExtras() != null) {
                    if (resultCode == Constants.PIN_SUBMITTED) {
                        // The PIN comes from the current profile, not from the returned intent as
                        // in the SIGN_GETPIN case.
                        final String pin = PrefUtils.getCurrentProfile().getPin();
                        AFirmaSignIntent intent = new AFirmaSignIntent();
                        intent.signDocument(HomeActivity.this, data.getStringExtra(WebViewJavaScriptInterface.INPUT_DATA), pin, new SignIntent.OnIntentCompleteListener() {
                            @Override
                            public void onComplete(String errorMessage, String infos) {
                                if (errorMessage != null)
                                    showMessage(errorMessage, true);
                                Logger.error(LOG_TAG, errorMessage == null ? "null" : errorMessage);
                            }
                        });
                    }
                }
                break;
            case Constants.SIGN_GETPIN:
                Logger.debug(LOG_TAG, "PIN REQUEST");
                if (data != null && data.getExtras() != null) {
                    if (resultCode == Constants.PIN_SUBMITTED) {
                        // The callback name and input come back as the extras signDocument set on
                        // the way out, which links this result to the original bridge call.
                        final String callbackExtra = data.getExtras().get(WebViewJavaScriptInterface.CALLBACK).toString();
                        final String pin = ((Profile)data.getExtras().get(AuthActivity.PROFILE)).getPin();
                        DDNASignIntent intent = new DDNASignIntent();
                        intent.signDocument(HomeActivity.this, data.getStringExtra(WebViewJavaScriptInterface.INPUT_DATA), pin, new SignIntent.OnIntentCompleteListener() {
                            @Override
                            public void onComplete(String errorMessage, String infos) {
                                callJavascriptCallback(callbackExtra, errorMessage, infos);
                            }
                        });
                    } else if (resultCode == RESULT_CANCELED){
                        // A cancel still answers the page, with the error text Operation cancelled
                        // and empty data.
                        callJavascriptCallback(data.getExtras().get(WebViewJavaScriptInterface.CALLBACK).toString(), "Operation cancelled", null);
                    }
                }
                break;
            case GET_FICHERO_DAT: {
                if (resultCode == RESULT_OK) {
                    // Reads the picked file and completes the link held in tempUrl.
                    getDatFichero(data);
                }
                break;
            }
            case REQUEST_CODE_TAKE_PHOTO_FROM_CAMERA:
                if (resultCode == RESULT_OK && currentPhotoPathFromExternalSource != null) {
                    Intent timestampTypeSelectionIntent = new Intent(HomeActivity.this, TimestampTypeSelectionActivity.class);
                    timestampTypeSelectionIntent.putExtra(Constants.MIMETYPE, FileUtils.getMimeType(currentPhotoPathFromExternalSource));
                    // The Uri passed on is the camera file's plain path parsed into a Uri, not the
                    // FileProvider URI handed to the camera app.
                    timestampTypeSelectionIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(currentPhotoPathFromExternalSource));
                    startActivity(timestampTypeSelectionIntent);
                }
                break;
            case REQUEST_CODE_PICK_PHOTO_FROM_GALLERY:
                if (resultCode == RESULT_OK) {
                    Uri imageURI = data.getData();
                    if (imageURI != null) {
                        Intent intent = new Intent(this, TimestampTypeSelectionActivity.class);
                        // The MIME type is guessed from the URI path rather than asked of the
                        // provider.
                        intent.putExtra(Constants.MIMETYPE, FileUtils.getMimeType(imageURI.getPath()));
                        intent.putExtra(Intent.EXTRA_STREAM, imageURI);
                        startActivity(intent);
                    }
                }
                break;
            case OPEN_DOCUMENT_FOR_SIGN: {
                if (resultCode == RESULT_OK) {
                    // The document's MIME type comes from the provider's COLUMN_MIME_TYPE; if the
                    // query returns no row, nothing opens and the cursor is still closed.
                    Cursor cursor = getContentResolver().query(data.getData(), null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        Intent intent = new Intent(this, SignActivity.class);
                        intent.putExtra(Constants.MIMETYPE, cursor.getString(cursor.getColumnIndex(Document.COLUMN_MIME_TYPE)));
                        intent.putExtra(Intent.EXTRA_STREAM, data.getData());
                        intent.putExtra(Constants.BACK_TO_HOME, true);
                        startActivity(intent);
                    }
                    if (cursor != null) cursor.close();

                }
            }
            break;

            case OPEN_DOCUMENT_FOR_VERIFY: {
                if (resultCode == RESULT_OK) {
                    Cursor cursor = getContentResolver().query(data.getData(), null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        Intent intent = new Intent(this, VerifyActivity.class);
                        intent.putExtra(Constants.MIMETYPE, cursor.getString(cursor.getColumnIndex(Document.COLUMN_MIME_TYPE)));
                        intent.putExtra(Intent.EXTRA_STREAM, data.getData());
                        // Failures to start VerifyActivity are only logged.
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            Logger.error("ERRORE", e.getMessage());

                        }
                    }
                    if (cursor != null) cursor.close();

                }
            }
            break;
            case REQUEST_CODE_TIMESTAMP:
                if (resultCode == RESULT_OK && data.getData() != null) {
                    Cursor cursor = getContentResolver().query(data.getData(), null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        Intent intent = new Intent(this, TimestampTypeSelectionActivity.class);
                        intent.putExtra(Constants.MIMETYPE, cursor.getString(cursor.getColumnIndex(Document.COLUMN_MIME_TYPE)));
                        intent.putExtra(Intent.EXTRA_STREAM, data.getData());
                        startActivity(intent);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            default:
                Logger.debug(LOG_TAG, "OTHER");
                break;
        }
    }


    /**
     * Shows a dialog, copies the picked content into the download folder, Base64-encodes it with
     * URL-safe swaps (a+b/ becomes a-b_), appends it to tempUrl as dat and parses the whole set,
     * all on the background thread.
     */
    private void getDatFichero(final Intent data) {

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                _pd = new CustomProgressDialog(HomeActivity.this);
                _pd.setCanceledOnTouchOutside(false);
                _pd.setMessage(getString(R.string.loading_file));
                _pd.setCancelable(false);
                _pd.show();


            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Reset on each run, so dat holds only this file's bytes.
                    datFichero = new StringBuilder();
                    if (data == null || data.getData() == null)
                        return null;
                    File f = FileUtils.getFileHandler(getContentResolver().openInputStream(data.getData()),
                            FileUtils.getDownloadStorageDir(getApplicationContext()) + "/" + FileUtils.getFileName(HomeActivity.this,data.getData()), getApplicationContext());
                    // The buffer has the file's full length; an empty file reads 0 bytes, so the
                    // loop never runs and dat stays empty.
                    byte[] bytes = new byte[(int) f.length()];
                    try (FileInputStream fis = new FileInputStream(f)) {
                        Logger.error("FIS", "DOINBACKGROUND");
                        while (fis.read(bytes) > 0) {
                            datFichero.append(Base64.encodeToString(bytes, Base64.DEFAULT).replace("+", "-").replace("/", "_"));
                        }
                    }

                    // tempUrl already holds id and format without dat; adding &dat= completes the
                    // parameter set sent to AuthActivity.
                    parseAFirmaParameters(tempUrl + "&dat=" + datFichero);
                } catch (OutOfMemoryError e) {
                    // A file too large to buffer ends here with a message instead of starting the
                    // sign flow.
                    CrashHandler.logException(new Exception(e.getMessage(), e.getCause()));
                    e.printStackTrace();
                    showMessage(getString(R.string.unable_to_allocate_memory), true);
                } catch (IOException e) {
                    CrashHandler.logException(e);
                    e.printStackTrace();
                    showMessage(getString(R.string.unable_to_read_file), true);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (_pd != null)
                    if (_pd.isShowing())
                        _pd.dismiss();
            }
        };
        task.execute();
    }

    /** Loads what the address bar holds; a bare host is probed over the network, so off the UI thread. */
    private void loadAddress(String typed) {
        new Thread(() -> {
            String url = urlString(typed);
            // The WebView load is posted back to the UI thread once urlString returns.
            runOnUiThread(() -> loadUrl(url));
        }).start();
    }

    private String urlString(String urlString) {
        if (urlString.length() == 0) {
            urlString = Constants.HOMEPATH;
        } else if (urlString.toLowerCase().startsWith("https://")) {

        } else {
            if (urlString.toLowerCase().startsWith("http://")) {
                urlString = urlString.replace("http://".toLowerCase(), "");
            }
            if (!urlString.contains(" ") && urlString.contains(".")) {
                try {
                    URL url = new URL("http://" + urlString);
                    HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                    urlConn.setConnectTimeout(Constants.WEB_TIMEOUT);
                    urlConn.setRequestMethod("HEAD");
                    // Any response counts as reachable; the status code is never read.
                    urlConn.connect();
                    urlConn.disconnect();
                    urlString = "http://" + urlString;
                } catch (MalformedURLException e) {
                    urlString = "https://www.google.com/search?q=" + urlString;
                } catch (IOException e) {
                    urlString = "https://www.google.com/search?q=" + urlString;
                }
            } else {
                urlString = "https://www.google.com/search?q=" + urlString;
            }
        }

        return urlString;
    }

    /**
     * Splits on & and then on the first = only, so Base64 padding survives:
     * id=7&format=PAdES&dat=AB== gives {"id":"7","format":"PAdES","dat":"AB=="}. A part without =
     * maps to an empty string; a repeated key keeps its last value.
     */
    private void parseAFirmaParameters(String urlString) {
        String[] urlParts = urlString.split("&");

        JSONObject json = new JSONObject();
        for (String params : urlParts) {
            String[] member = params.split("=", 2);
            try {
                json.put(member[0], member.length > 1 ? member[1] : "");
            } catch (JSONException e) {
                CrashHandler.logException(e);
                e.printStackTrace();
            }

        }

        this.enableActivity(false);
        Intent mIntent = new Intent(this, AuthActivity.class);
        mIntent.putExtra(WebViewJavaScriptInterface.INPUT_DATA, json.toString());
        // The JSON string goes to AuthActivity; its answer comes back to onActivityResult as
        // AFIRMA_REQUEST.
        startActivityForResult(mIntent, AFIRMA_REQUEST);
        this.enableActivity(true);
    }

    /**
     * AFIRMA schemes lose their prefix, the intent form also its # fragment, and are parsed, after
     * a file pick when id and format are present without dat. DDNA schemes become http or https;
     * every other URL loads as it is.
     */
    private void loadUrl(String url) {
        if (url.startsWith(Constants.AFIRMA_SIGN_SCHEME) || url.startsWith(Constants.AFIRMA_INTENT_SCHEME)) {
            if (url.startsWith(Constants.AFIRMA_INTENT_SCHEME))
                url = url.replace(Constants.AFIRMA_INTENT_SCHEME, "").split("#")[0];
            if (url.startsWith(Constants.AFIRMA_SIGN_SCHEME))
                url = url.replace(Constants.AFIRMA_SIGN_SCHEME,"");

            // A file is needed first: the picker is limited to PDF for format=PAdES, tempUrl keeps
            // the link and GET_FICHERO_DAT resumes it. Without storage permission or enough space,
            // a message shows and the link is parsed without dat.
            if ( !(url.contains("dat=")) && url.contains("id=") && url.contains("format=") ) {
                if (FileUtils.requestPermissions(this)) {
                    if (FileUtils.getAvailableFreeSpace() > Constants.MINIMUM_FREE_SPACE) {
                            Intent fileOpenIntent = new Intent();
                            if (isMediaProviderSupported())
                                fileOpenIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                            else
                                fileOpenIntent.setAction(Intent.ACTION_GET_CONTENT);
                            if (url.contains("format=PAdES"))
                                fileOpenIntent.setType("application/pdf");
                            else
                                fileOpenIntent.setType("*/*");
                            fileOpenIntent.addCategory(Intent.CATEGORY_OPENABLE);
                            startActivityForResult(fileOpenIntent, GET_FICHERO_DAT);
                            tempUrl = url;
                            return;
                    } else {
                        showMessage(getString(R.string.low_free_space), true, true);
                    }
                } else {
                    showMessage(getString(R.string.storage_access_required), true, true);
                }
            }

            parseAFirmaParameters(url);
        } else {
            // The prefix is cut by a fixed count of 14 or 15 characters, so these offsets must
            // equal the lengths of DDNA_HTTP_SCHEME and DDNA_HTTPS_SCHEME.
            if (url.startsWith(Constants.DDNA_HTTP_SCHEME))
                url = "http://" + url.substring(14);
            else if (url.startsWith(Constants.DDNA_HTTPS_SCHEME))
                url = "https://" + url.substring(15);
            webView.loadUrl(url);
        }
    }

    void callJavascriptCallback(String callback, String result, String info) {
        // The name must be a plain identifier: done or $cb pass, while a.b or f() are refused and
        // nothing runs in the page.
        if (callback == null || !callback.matches("[\\p{L}_$][\\p{L}\\p{N}_$]*")) {
            Logger.error("callJavascriptCallback", "Invalid callback function name");
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            // A null result or info becomes an empty string, so both keys are always present.
            payload.put("error", result == null ? "" : result);
            payload.put("data", info == null ? "" : info);
        } catch (JSONException e) {
            CrashHandler.logException(e);
            e.printStackTrace();
        }
        // The payload is passed as a JSON string: callback done with null and {} receives the text
        // {"error":"","data":"{}"} and must parse it itself.
        final String urlString = "javascript:(function() { var callback = " + callback + ";callback(" + JSONObject.quote(payload.toString()) + ");})()";
        Logger.error("callJavascriptCallback", urlString);
        loadJs(urlString);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.debug(LOG_TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);


        // Only landscape and portrait change the header; any other orientation value leaves it as
        // it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.setHeaderVisibility(false);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.setHeaderVisibility(true);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.debug(LOG_TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // WebView history goes into the bundle, so onRestoreInstanceState can restore it while
        // onCreate skips its home page load.
        webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Logger.debug(LOG_TAG, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // A view intent arriving while the activity runs goes through loadUrl, so app schemes are
        // handled exactly as links are.
        if (Intent.ACTION_VIEW.equals(newIntent.getAction())) {
            loadUrl(newIntent.getDataString());
        }
        if( newIntent.getAction() != null && Constants.BLUETOOTH_REGION_MATCHED_ACTION.equals(newIntent.getAction()))
            BluetoothServiceManager.getInstance().notifyPhoneFound(this);
    }

    /**
     * Changes header and bottom bar together only when the header state differs, slides address
     * bar and tab content up when hiding, stamps modifyHeaderVisibilityTime for the scroll guard,
     * and returns whether anything changed.
     */
    private boolean setHeaderVisibility(boolean show) {
        int oldVisibility = mHeader.getVisibility();
        int actualVisibility = show ? View.VISIBLE : View.GONE;

        if (oldVisibility != actualVisibility) {
            mHeader.setVisibility(show ? View.VISIBLE : View.GONE);
            bottomNavBar.setVisibility(show ? View.VISIBLE : View.GONE);
            if (mHeader.getVisibility() == View.GONE) {
                new UIAnimations().MoveViewToTop(this, this, R.id.addressBarLayout);
                new UIAnimations().MoveViewToTop(this, this, R.id.WebTabContent);
            }

            HomeActivity.modifyHeaderVisibilityTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    @Override
    public void goToHome(final View v) {
        // checkLanguage refreshes the site JSON before the home page starts loading.
        checkLanguage();
        loadUrl(Constants.HOMEPATH);
        hideKeyboard();
        this.hideNavigationBar();
    }

    /**
     * From KitKat the script runs through evaluateJavascript posted to the UI thread, so bridge
     * methods on other threads may call this; older versions pass the string to loadUrl directly.
     */
    public void loadJs(final String js) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(js, null);
                }
            });

        } else {
            webView.loadUrl(js);
        }
    }

    /**
     * Detects vertical flings on the WebView: more than 100 px travel at more than 100 px/s
     * downward shows the header, upward does nothing. Start 400, end 600, velocity 900 counts as a
     * downward fling.
     */
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffY > 0) {
                        onSwipeBottom();
                    } else {
                        onSwipeTop();
                    }
                    result = true;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }

        private void onSwipeBottom() {
            setHeaderVisibility(true);
        }

        private void onSwipeTop() {
        }
    }

    @Override
    protected void onDestroy() {
        Logger.error("HomeOnDestroy", "onDestroy");
        super.onDestroy();
    }

    /**
     * With camera permission and an app that can take pictures, the photo goes to a new temp file
     * shared through FileProvider and its path is kept for the result; without permission it only
     * asks, and the user must choose again.
     */
    private void requestCameraPhoto(int requestCode) {
        if (checkCameraPermissions()) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = FileUtils.createTempImageFile(this);

                // The authority must match a FileProvider declared for the app, or getUriForFile
                // throws.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.belvovio.firmafacil.ecuador.fileprovider",
                        photoFile);
                currentPhotoPathFromExternalSource = photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, requestCode);
            }
        } else {
            requestCameraPermissions();
        }
    }

    private boolean checkCameraPermissions() {
        int cameraPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        return (cameraPermission == PackageManager.PERMISSION_GRANTED);
    }

    private void requestCameraPermissions() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA},
                REQUEST_CODE_CAMERA_PERMISSION);
    }

    private void openPhotoGallery() {
        // The gallery result returns a content URI in getData, handled under
        // REQUEST_CODE_PICK_PHOTO_FROM_GALLERY.
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhoto, REQUEST_CODE_PICK_PHOTO_FROM_GALLERY);
    }

    /**
     * Opens a picker for any openable type when free space exceeds MINIMUM_FREE_SPACE; otherwise
     * only a message appears and no result code follows.
     */
    private void openFileBrowser(int requestCode) {
        Intent fileOpenIntent = new Intent();
        if (FileUtils.getAvailableFreeSpace() > Constants.MINIMUM_FREE_SPACE) {
            if (isMediaProviderSupported())
                fileOpenIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            else
                fileOpenIntent.setAction(Intent.ACTION_GET_CONTENT);
            fileOpenIntent.setType("*/*");
            fileOpenIntent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(fileOpenIntent, requestCode);
        } else {
            showMessage(getString(R.string.low_free_space), false);
        }
    }

    /**
     * Offers camera, gallery or file browser; each path returns through its own request code and
     * ends in TimestampTypeSelectionActivity.
     */
    private void chooseFileForTimestamping() {
        int[] items = {R.string.take_picture_from_camera, R.string.pick_picture_from_gallery, R.string.browse};
        actionMenu = showModalDialog(getString(R.string.select_the_file), items, null, new MenuOptionsAdapter.OnOptionClickedListener() {
            @Override
            public void onOptionClicked(View view, int resId) {
                switch (resId) {
                    case R.string.take_picture_from_camera:
                        requestCameraPhoto(REQUEST_CODE_TAKE_PHOTO_FROM_CAMERA);
                        break;
                    case R.string.pick_picture_from_gallery:
                        openPhotoGallery();
                        break;
                    case R.string.browse:
                        openFileBrowser(REQUEST_CODE_TIMESTAMP);
                        break;
                }
                // The menu closes after any option is tapped, whatever the switch did.
                actionMenu.dismiss();
            }
        });
        actionMenu.show();
    }


    /**
     * Methods page script calls as app.*; they run on a WebView background thread, not the UI
     * thread, and each returns at once when isTrustedPage rejects the current page.
     */
    public class WebViewJavaScriptInterface {

        private static final String BOOKMARK_URL = "url";
        /**
         * Extra and JSON keys shared with AuthActivity and onActivityResult; renaming one breaks
         * the round trip between the bridge and the result.
         */
        public static final String INPUT_DATA = "input_data";
        private static final String CALLBACK = "callback";

        /**
         * Opens a picker for the document to sign; the result opens SignActivity through
         * OPEN_DOCUMENT_FOR_SIGN.
         */
        @JavascriptInterface
        public void sign() {
            if (!isTrustedPage()) return;
            if (FileUtils.requestPermissions(HomeActivity.this)) {
                if (FileUtils.getAvailableFreeSpace() > Constants.MINIMUM_FREE_SPACE) {
                    openFileBrowser(OPEN_DOCUMENT_FOR_SIGN);
                } else {
                    showMessage(getString(R.string.low_free_space), true, true);
                }
            } else {
                showMessage(getString(R.string.storage_access_required), true, true);
            }
        }


        /**
         * Opens the history screen only when storage permission is available.
         */
        @JavascriptInterface
        public void history() {
            if (!isTrustedPage()) return;
            if (FileUtils.requestPermissions(HomeActivity.this)) {
                Intent historyActivity = new Intent(HomeActivity.this, HistoryActivity.class);
                startActivity(historyActivity);
            } else {
                showMessage(getString(R.string.storage_access_required), true, true);
            }
        }

        /**
         * Unlike sign, falls back to ACTION_PICK and skips the free-space check; the result opens
         * VerifyActivity through OPEN_DOCUMENT_FOR_VERIFY.
         */
        @JavascriptInterface
        public void verify() {
            if (!isTrustedPage()) return;
            if (FileUtils.requestPermissions(HomeActivity.this)) {
                Intent fileOpenIntent = new Intent();
                if (isMediaProviderSupported())
                    fileOpenIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                else
                    fileOpenIntent.setAction(Intent.ACTION_PICK);
                fileOpenIntent.setType("*/*");
                fileOpenIntent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(fileOpenIntent, OPEN_DOCUMENT_FOR_VERIFY);
            } else {
                showMessage(getString(R.string.storage_access_required), true, true);
            }
        }

        /**
         * Shows the timestamp source menu; the camera option checks its own permission.
         */
        @JavascriptInterface
        public void timestamp() {
            if (!isTrustedPage()) return;
            chooseFileForTimestamping();
        }

        /**
         * Verifies the page's JSON and passes error and info to the named callback; the activity
         * is disabled while verifyDocument is started and re-enabled right after it returns.
         */
        @JavascriptInterface
        public void verifyDocument(final String inputJson, final String callback) {
            if (!isTrustedPage()) return;
            enableActivity(false);
            DDNAVerifyIntent intent = new DDNAVerifyIntent();
            intent.verifyDocument(HomeActivity.this, inputJson, new VerifyIntent.OnIntentCompleteListener() {
                @Override
                public void onComplete(String errorMessage, String jsonInfo) {
                    callJavascriptCallback(callback, errorMessage, jsonInfo);
                }
            });
            enableActivity(true);
        }

        /**
         * Sends input and callback through AuthActivity for a PIN; SIGN_GETPIN in onActivityResult
         * then signs and answers. With no profiles the callback gets an error at once.
         */
        @JavascriptInterface
        public void signDocument(String inputJson, String callback) {
            if (!isTrustedPage()) return;
            if (PrefUtils.hasProfiles()) {
                enableActivity(false);
                final Intent mIntent = new Intent(HomeActivity.this, AuthActivity.class);
                mIntent.putExtra(CALLBACK, callback);
                mIntent.putExtra(INPUT_DATA, inputJson);
                startActivityForResult(mIntent, Constants.SIGN_GETPIN);
                enableActivity(true);
            } else {
                callJavascriptCallback(callback, getString(R.string.no_profile_found), null);
            }
        }

        /**
         * Deletes the bookmark whose stored URL equals the url field exactly; malformed JSON is
         * only logged, and JSON without url does nothing.
         */
        @JavascriptInterface
        public void deleteBookmark(String inputJson, String callback) {
            if (!isTrustedPage()) return;
            try {
                JSONObject json = new JSONObject(inputJson);
                if (json.has(BOOKMARK_URL)) {
                    String url = json.getString(BOOKMARK_URL);
                    performDeleteBookmark(url);
                }
            } catch (JSONException e) {
                CrashHandler.logException(e);
                e.printStackTrace();
            }

        }
    }

    /** The app's own pages, and the services of the site list over https, may use the app bridge. */
    private boolean isTrustedPage() {
        String url = currentPageUrl;
        if (url == null || !url.startsWith("https://"))
            return url != null && url.startsWith("file:///android_asset/");
        String host = Uri.parse(url).getHost();
        try {
            // siteList is an unclosed sites array, so ]} is added before parsing; an empty list or
            // an entry without url throws, and the page is refused.
            JSONArray sites = new JSONObject(siteList + "]}").getJSONArray("sites");
            for (int i = 0; i < sites.length(); i++)
                if (Uri.parse(sites.getJSONObject(i).getString("url")).getHost().equalsIgnoreCase(host))
                    return true;
        } catch (JSONException e) {
            CrashHandler.logException(e);
        }
        return false;
    }

    /**
     * Splits bookmarks into kept and removed by exact URL; a removed bookmark's icon file is
     * deleted only if no kept bookmark uses the same path, as with shared letter icons. The kept
     * list is then saved.
     */
    public void performDeleteBookmark(String url){
        List<Bookmark> data = PrefUtils.loadBookmarks();
        List<Bookmark> newData = new ArrayList<>();
        List<Bookmark> removedBookmarks = new ArrayList<>();
        for (Bookmark b : data) {
            if (!b.getUrl().equals(url)) {
                newData.add(b);
            } else
                removedBookmarks.add(b);
        }
        for(Bookmark b:removedBookmarks) {
            String iconPath = b.getIcon();
            if(iconPath!=null){
                boolean isIconAvailable = false;
                for(Bookmark c:newData){
                    if(c.getIcon().equals(iconPath))
                        isIconAvailable = true;
                }
                if(!isIconAvailable){
                    File file = new File(iconPath);
                    file.delete();
                }
            }
        }
        PrefUtils.saveBookmarks(newData);
    }
}
