/*
 * Lets the user preview an incoming file and sign it with a chosen profile. onCreate checks free
 * space and starts PrepareFileTask, which copies the EXTRA_STREAM file into the cache directory
 * and unwraps nested P7M envelopes for the preview; its listener stores the paths and runs
 * prepareLayout. prepareLayout renders PDF pages with MuPDF beside a draggable signature
 * placeholder, or loads other previews in a WebView. The sign button opens AuthActivity; a
 * PIN_SUBMITTED result carrying a Profile leads through onActivityResult and doSign, which build
 * the output name and signature settings, to startSignTask. addressFound is filled later by
 * AddressResultReceiver, and doSign reads the current page size that showPage records.
 */
package com.belvovio.ddna.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;
import android.provider.OpenableColumns;
import android.text.format.DateFormat;
import android.util.Pair;
import android.util.Size;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.artifex.mupdf.fitz.Context;
import com.artifex.mupdf.fitz.Document;
import com.artifex.mupdf.fitz.Matrix;
import com.artifex.mupdf.fitz.PDFDocument;
import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.Rect;
import com.artifex.mupdf.fitz.android.AndroidDrawDevice;
import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.bit4signtool.models.FileInfo;
import com.belvovio.bit4signtool.selectors.CertificateSelector;
import com.belvovio.bit4signtool.sign.models.GraphicSignatureLineModel;
import com.belvovio.bit4signtool.sign.models.GraphicSignatureLinesModel;
import com.belvovio.bit4signtool.sign.models.SignatureConfiguration;
import com.belvovio.bit4signtool.sign.models.SignatureImageType;
import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel;
import com.belvovio.bms.bit4locationmanager.Bit4LocationManager;
import com.belvovio.bms.core.tasks.OnFailureListener;
import com.belvovio.bms.core.tasks.OnSuccessListener;
import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.BuildConfig;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.CrashHandler;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.exception.CryptokiException;
import com.belvovio.ddna.controller.exception.ErrorMessage;
import com.belvovio.ddna.controller.extensions.BitmapExtensionsKt;
import com.belvovio.ddna.controller.extensions.ProfilesUtils;
import com.belvovio.ddna.controller.security.Bit4idWebClient;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.controller.task.SignFileTask;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.FetchAddressIntentService;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.utils.FontUtils;
import com.belvovio.ddna.controller.utils.GraphicUtils;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.controller.utils.SwipeGesturesListeners;
import com.belvovio.ddna.core.CoreWidgetsNotifier;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.core.helpers.ShareActivityHelper;
import com.belvovio.ddna.model.GraphicSignatureModel;
import com.belvovio.ddna.model.ImageFileModel;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.timestamp.data.datasource.TimestampProviderDataSourceImpl;
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepository;
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepositoryImpl;
import com.belvovio.ddna.view.auth.AuthActivity;
import com.belvovio.ddna.view.graphicsignature.utils.GraphicSignatureImageGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.inject.Inject;

import dagger.hilt.android.AndroidEntryPoint;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;
import org.spongycastle.cms.CMSSignedData;

@AndroidEntryPoint(TaskActivity.class)
public class FileSignerActivity extends Hilt_FileSignerActivity implements View.OnClickListener {

    private static final String LOG_TAG = FileSignerActivity.class.getSimpleName();
    /**
     * Static, so every instance shares it, and the value from the most recently created activity
     * wins. It is forwarded as "tab_bar" to AuthActivity and SignedActivity.
     */
    static boolean tabBarEnabled;
    /**
     * prepareLayout picks the value. PDF draws pages into pdfView and enables the signature
     * placeholder; WEBVIEW loads the preview file as a URL.
     */
    private enum VisualizationTypes {
        PDF, WEBVIEW
    }

    static {
        // The static initialiser loads the native MuPDF library once, when the class is first
        // initialised. Context.init and the openDocument calls in openRenderer and showPage depend
        // on it.
        System.loadLibrary("mupdf_java");
    }

    /**
     * Keys of the extras that onCreate reads. The signature type is required, the graphic flag
     * defaults to false and the with-logo flag defaults to true.
     */
    public static final String EXTRA_TIMESTAMP_PROVIDER = "timestamp_provider";
    public static final String EXTRA_SIGNATURE_TYPE = "signature_type";
    public static final String EXTRA_GRAPHIC_SIGNATURE = "graphic_signature";
    public static final String EXTRA_GRAPHIC_SIGNATURE_WITH_LOGO = "graphic_signature_with_logo";
    /**
     * Only whether this extra is present matters: a non-null locationInfo turns on location lines
     * and geofence info.
     */
    private static final String GEOCODING_EXTRA = "LOCATION";

    private WebView webView;
    /**
     * Set by doSign to the first name that does not exist yet. The completion listener reads it to
     * return or show the signed file.
     */
    private File outputFile;

    /**
     * The cache copy that is signed. startSignTask deletes it once the task completes, whether or
     * not signing succeeded.
     */
    private String originalFilePath;
    private String originalFileName;

    /**
     * Equals originalFilePath, or is the innermost file extracted from a P7M envelope. Only
     * rendering and the WebView use it.
     */
    private String previewFilePath;

    private Profile profile;
    /**
     * Comes from the intent, then onActivityResult and doSign fill in the PIN, geofence,
     * rectangle, page, type and paths before it goes to SignFileTask.
     */
    private SignatureConfiguration signatureConfiguration;

    private VisualizationTypes visualizationType;
    private TimestampProviderModel timestampProviderModel;

    private TextView next;
    private TextView previous;
    private TouchImageView pdfView;

    private LinearLayout readLayout;
    private LinearLayout sign;

    /**
     * Opened from previewFilePath in openRenderer and kept open. The page count for navigation and
     * the current page's bounds come from it.
     */
    private Document pdfDocument;

    /**
     * Hold the last page loaded by showPage. The width and height are in page units from its
     * bounds, and doSign uses them to turn placeholder pixels into page coordinates.
     */
    private Page mCurrentPage;
    private int mCurrentPageIndex;
    private int mCurrentPageWidth;
    private int mCurrentPageHeight;

    private AddressResultReceiver mResultReceiver;
    /**
     * Null until the geocoding service answers through AddressResultReceiver. The signature lines
     * and the geofence info read it.
     */
    private String addressFound;

    @Inject
    protected Bit4LocationManager locationService;

    /**
     * backToHome is only forwarded to SignedActivity. When externalActivityCalled is true, both
     * errors and success go back to the calling activity through setResult and finish.
     */
    private boolean backToHome, externalActivityCalled;
    private String locationInfo;

    private boolean didShowTutorial = false;

    /**
     * Index of the page on screen. The buttons and swipes keep it between 0 and countPages() - 1.
     */
    private int currentPage = 0;
    /**
     * onActivityResult clears this, so coming back from AuthActivity does not re-centre a
     * placeholder the user has already dragged.
     */
    boolean refreshSignaturePlaceholderOnResume = true;

    private CustomProgressDialog progressDialog = null;

    private ViewGroup signaturePlaceholder;
    DragGestures dragGestures;
    private boolean graphicSignature = false;
    private boolean graphicSignatureWithLogo = true;
    private String signatureType;

    private TimestampProviderRepository timestampProviderRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_skeleton);
        setupHeader(true);

        // Uses the first saved profile for the placeholder preview, so at least one profile must
        // exist. onActivityResult replaces it with the profile that AuthActivity returns.
        profile = PrefUtils.loadProfiles().get(0);

        final Intent intent = getIntent();

        backToHome = intent.getBooleanExtra(Constants.BACK_TO_HOME, false);
        externalActivityCalled = intent.getBooleanExtra(Constants.EXTERNAL_ACTIVITY_CALLED, false);

        // EXTRA_SIGNATURE_TYPE is expected to be present. Later code compares it, in lower case,
        // with "pades" and "xades" without a null check.
        signatureType = ((String) intent.getExtras().get(EXTRA_SIGNATURE_TYPE)).toLowerCase();
        locationInfo = intent.getStringExtra(GEOCODING_EXTRA);
        signatureConfiguration = (SignatureConfiguration) intent.getSerializableExtra(Constants.SIGNATURE_CONFIGURATION);
        graphicSignature = intent.getExtras().getBoolean(EXTRA_GRAPHIC_SIGNATURE, false);
        graphicSignatureWithLogo = intent.getExtras().getBoolean(EXTRA_GRAPHIC_SIGNATURE_WITH_LOGO, true);
        timestampProviderModel = (TimestampProviderModel) intent.getExtras().getSerializable(EXTRA_TIMESTAMP_PROVIDER);

        // The repository exists only when timestamping is supported. startSignTask uses it only
        // when a timestamp provider model was passed in.
        if (ConfigurationManager.isTimestampSupported(this)) {
            timestampProviderRepository = new TimestampProviderRepositoryImpl(new TimestampProviderDataSourceImpl(this));
        }
        // The Handler is created on the UI thread here, so AddressResultReceiver.onReceiveResult
        // runs there and can update the placeholder's text views.
        mResultReceiver = new AddressResultReceiver(new Handler());

        // TabBar
        tabBarEnabled = intent.getBooleanExtra("tab_bar",false);
        // The bottom navigation is injected only when the caller did not pass "tab_bar" as true.
        if(!tabBarEnabled)
            injectTabBar(R.id.bottom_navigation, true);

        findViewById(R.id.buttonSign).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FileUtils.requestPermissions(FileSignerActivity.this);

                Bit4Application.setSignActivity(FileSignerActivity.this);
                Intent profileIntent=new Intent(FileSignerActivity.this, AuthActivity.class);
                profileIntent.putExtra("tab_bar",tabBarEnabled);
                // The activity registers itself with the application before starting
                // authentication, and the result comes back in onActivityResult as PIN_SUBMITTED.
                startActivityForResult(profileIntent, Constants.SIGN_GETPIN);
            }

        });

        Uri receivedStream = intent.getParcelableExtra(Intent.EXTRA_STREAM);

        try {
            // Keep at least 200 MB free besides twice the size of the input file
            if((FileUtils.getFileLength(receivedStream, this) * 2L) + Constants.MINIMUM_FREE_SPACE >= FileUtils.getFreeSpace(getApplicationContext())){
                // For example, a 50 MB input needs 100 MB plus MINIMUM_FREE_SPACE free. Returning
                // here means PrepareFileTask never runs and no preview layout is built.
                showMessage(getString(R.string.low_free_space), true, true, Constants.LOW_SPACE_ERROR);
                return;
            }
        } catch (IOException e) {
            CrashHandler.logException(e);
            e.printStackTrace();
            showMessage(e.getLocalizedMessage(), true, true, Constants.UNKNOWN_ERROR);
            return;
        }

        // Copying and P7M extraction run in the background task. The listener runs prepareLayout,
        // which touches views, on the UI thread.
        PrepareFileTask task = new PrepareFileTask(this, getString(R.string.loading_file));
        task.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener() {

            @Override
            public void taskCompleted(AsyncTaskResult result) {

                // The task always wraps a Boolean. False covers an empty argument, a failed copy
                // and a failed P7M extraction.
                Boolean prepared = (Boolean) result.getValue();
                if(prepared){
                    // These fields must be set before prepareLayout, because prepareLayout reads
                    // previewFilePath and originalFileName straight away.
                    previewFilePath = task.getPreviewFilePath();
                    originalFilePath = task.getOriginalFilePath();
                    originalFileName = task.getOriginalFileName();

                    FileSignerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            prepareLayout();
                            hideNavigationBar();
                        }
                    });
                } else {
                    showMessage(getString(R.string.unable_to_read_file), true);
                }
            }

        });
        task.execute(receivedStream);

    }

    /**
     * FetchAddressIntentService receives the location and the receiver. Its answer reaches
     * AddressResultReceiver.onReceiveResult under RESULT_DATA_KEY.
     */
    private void startIntentService(Location currentLocation) {
        Intent intent = new Intent(this, FetchAddressIntentService.class);
        intent.putExtra(Constants.RECEIVER, mResultReceiver);
        intent.putExtra(Constants.LOCATION_DATA_EXTRA, currentLocation);
        startService(intent);
    }

    /**
     * Only fine location is checked. openRenderer uses the result to choose between asking for the
     * permission and calling getAddress directly.
     */
    private boolean checkLocationPermissions() {

        return ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestLocationPermissions() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                Constants.REQUEST_PERMISSIONS_REQUEST_CODE);
    }

    /**
     * Runs after the dialog that requestLocationPermissions opened.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The request code is the one requestLocationPermissions uses. The address is fetched
        // only if fine location was granted.
        if (requestCode == Constants.REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getAddress();
            }
        }
    }

    /**
     * Reverse geocoding starts only when a last location exists and a Geocoder is present.
     * Otherwise addressFound stays null and the lines show not_available when they show a location
     * at all.
     */
    private void getAddress()  {

        locationService.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location == null) {

                            return;
                        }

                        // Start service and update UI to reflect new location

                        if (Geocoder.isPresent()) {
                            startIntentService(location);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Throwable exception) {
                    }
                }).execute();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Chooses how to show previewFilePath. PAdES always uses the PDF renderer; any other type uses
     * it only when the file is a PDF. For example, CAdES on a .pdf renders pages, while CAdES on a
     * .docx uses the WebView.
     */
    private void prepareLayout() {

        String mimetype = FileUtils.getMimeType(new File(previewFilePath));
        visualizationType = signatureType.equals("pades") ? VisualizationTypes.PDF : VisualizationTypes.WEBVIEW;

        if(FileUtils.PDF_MIMETYPE.equals(mimetype))
            visualizationType = VisualizationTypes.PDF;

        RelativeLayout sourceRl = findViewById(R.id.content_view);
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        TextView fileName = findViewById(R.id.fileNameView);
        fileName.setText(originalFileName);

        sign = findViewById(R.id.buttonSignlayout);
        sign.setVisibility(View.VISIBLE);


        // The PDF branch inflates the native viewer, wires page navigation and then calls
        // openRenderer, which opens pdfDocument and shows page 0.
        if(this.visualizationType == VisualizationTypes.PDF){

            View root = inflater.inflate(R.layout.content_pdfsignernativeviewer, null);
            sourceRl.removeAllViews();
            sourceRl.addView(root);

            currentPage = 0;

            // Layout
            readLayout = findViewById(R.id.readLayout);

            // Page view
            pdfView = readLayout.findViewById(R.id.pdfView);
            pdfView.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {
                @Override
                public void onMove() {
                    // Fires while the image is panned or zoomed. While zoomed, the header, the
                    // sign button and the PAdES placeholder are hidden so they do not cover the
                    // page.
                    setViewsVisibility(pdfView.isZoomed());
                }
            });


            // Next page
            next = readLayout.findViewById(R.id.next);
            next.setOnClickListener(this);

            // Previous page
            previous = readLayout.findViewById(R.id.previous);
            previous.setOnClickListener(this);

            // Swipes change page only when not zoomed, so panning a zoomed page does not turn it.
            // The guards and button states follow the same rules as onClick.
            pdfView.setOnTouchListener(new SwipeGesturesListeners(this) {

                @Override
                public void onSwipeLeft() {

                    if(!pdfView.isZoomed()) {

                        if (currentPage == pdfDocument.countPages() - 1)
                            return;

                        currentPage++;

                        showPage(currentPage);

                        if(currentPage == pdfDocument.countPages() - 1)
                            next.setEnabled(false);

                        previous.setEnabled(true);

                    }
                }

                @Override
                public void onSwipeRight() {

                    if(!pdfView.isZoomed()) {

                        if (currentPage == 0)
                            return;

                        currentPage--;

                        showPage(currentPage);

                        if(currentPage == 0)
                            previous.setEnabled(false);

                        next.setEnabled(true);
                    }
                }

            });

            openRenderer();
        }
        else
        {
            View root = inflater.inflate(R.layout.content_filesigner, null);
            sourceRl.removeAllViews();
            sourceRl.addView(root);

            webView = findViewById(R.id.filewebview);

            // The name here is taken from the original intent URI, not from the cache copy.
            String inputFileName = FileUtils.getFileName(this, (Uri)getIntent().getParcelableExtra(Intent.EXTRA_STREAM));

            FileUtils.isMSOfficeFile(inputFileName);

            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);

            String fileloadedPath = "file://" + previewFilePath;

            webView.loadUrl(fileloadedPath);

            // A 30 percent starting scale with a wide viewport shows the whole document. Built-in
            // zoom stays on, with the on-screen zoom buttons hidden.
            webView.setInitialScale(30);

            webView.getSettings().setJavaScriptEnabled(true); // enable javascript

            webView.getSettings().setUseWideViewPort(true);

            webView.setBackgroundColor(Color.WHITE);

            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);

            final Activity activity = this;

            final Bit4idWebClient myWebClient = new Bit4idWebClient(this);
            // Each page start replaces any progress dialog still showing with a new modal one. End
            // and error dismiss it, and dismissal hides the navigation bar again.
            myWebClient.setPageLoadListener(new Bit4idWebClient.OnPageLoadListener() {
                @Override
                public void onPageLoadStart(String description) {

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    progressDialog = new CustomProgressDialog(activity);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            hideNavigationBar();
                        }
                    });
                    progressDialog.setMessage(getString(R.string.loading_file));
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                }

                @Override
                public void onPageLoadEnd(String description) {

                    // If the loaded body has no child nodes, the script appends a centred
                    // paragraph with the preview_not_available text, so a file the WebView cannot
                    // show gives a message instead of an empty page.
                    String loadInfo1 = "javascript: var x = document.getElementsByTagName(\"BODY\")[0];"
                            +"javascript: if (x != undefined && x.hasChildNodes()==false) {"
                            + "para = document.createElement('P');"
                            + "para.setAttribute('style', 'font-size: 30px; color: #ffffff; text-align:center; margin: 0px auto; width:100%; font-weight:bold');"
                            + "var t = document.createTextNode('"+getResources().getString(R.string.preview_not_available)+"');"
                            + "para.appendChild(t);"
                            + "x.appendChild(para);"
                            + "}else{}" ;
                    webView.loadUrl(loadInfo1);

                    String fileType = FileUtils.getMimeType(new File(previewFilePath));
                    // Only for image, video and audio MIME types, this injects a style that sets
                    // the body background. Masking with 0xffffff drops the alpha byte, so
                    // 0xFF336699 becomes the hex "336699".
                    if (fileType != null && (fileType.contains("image") || fileType.contains("video") || fileType.contains("audio"))) {
                        String loadInfo2 = "javascript:(function() {"
                                    + "var parent = document.getElementsByTagName('head').item(0);"
                                    + "var style = document.createElement('style');"
                                    + "style.type = 'text/homepage.css';"
                                    + "style.innerHTML = 'body {background:#" + Integer.toHexString(getResources().getColor(R.color.preview_background)&0xffffff) + " !important}';"
                                    + "parent.appendChild(style)"
                                    + "})()";
                        webView.loadUrl(loadInfo2);
                    }

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onPageLoadError(String description, int errorCode) {
                    Logger.error("OnPageLoadError", "errore");
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            });

            webView.setWebViewClient(myWebClient);

        }

        // Applies the app font to the text views under the controls container, whichever branch
        // ran.
        FontUtils.setAllTextView(findViewById(R.id.fullscreen_content_controls), getApplicationContext());

    }

    /**
     * Raw screen coordinates of the latest touch, written by DragGestures on every event.
     */
    private int X;
    private int Y;

    /**
     * At ACTION_DOWN, the distance from the finger to the placeholder's left and top margins.
     * Keeping it during moves stops the box jumping so its corner sits under the finger.
     */
    private int _xDelta;
    private int _yDelta;

    /**
     * Moves the view so it keeps the grab offset, then clamps it to the area where pdfView draws
     * the page. The bounds are the displacement plus the matched size. For example, with left
     * displacement 40, matched width 600 and view width 200, a left margin of 500 passes 640 and
     * is pulled back to 440 plus the start padding.
     */
    public void calculateSignaturePlaceholderMargins(View v){
        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
        lParams.leftMargin = X - _xDelta;
        lParams.topMargin = Y - _yDelta;

        int paddingTop = (int) pdfView.getTopDisplacement();
        int paddingLeft = (int) pdfView.getLeftDisplacement();
        float paddingRight = pdfView.getMatchViewWidth() + paddingLeft;
        float paddingBottom = pdfView.getMatchViewHeight() + paddingTop;

        if (lParams.leftMargin + v.getPaddingStart() < paddingLeft) {
            lParams.leftMargin = paddingLeft - v.getPaddingStart();
        } else if (lParams.leftMargin + lParams.width > paddingRight + v.getPaddingStart()) {
            lParams.leftMargin = (int) paddingRight -lParams.width + v.getPaddingStart();
        }

        if (lParams.topMargin + v.getPaddingTop() < paddingTop) {
            lParams.topMargin = paddingTop - v.getPaddingTop();
        } else if (lParams.topMargin + lParams.height > paddingBottom + v.getPaddingTop()) {
            lParams.topMargin = (int) paddingBottom - lParams.height + v.getPaddingTop();
        }
        // Negative right and bottom margins equal to the size are the same values that
        // centerPlaceholder sets.
        lParams.rightMargin = -1 * lParams.width;
        lParams.bottomMargin = -1 * lParams.height;
        v.setLayoutParams(lParams);
    }

    /**
     * Next and previous apply the same range checks as the swipes. For example, with three pages,
     * next from index 1 shows index 2 and disables next, and previous then enables next again.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.next :

                if (currentPage == pdfDocument.countPages() - 1)
                    return;

                showPage(++currentPage);

                if(currentPage == pdfDocument.countPages() - 1)
                    next.setEnabled(false);

                previous.setEnabled(true);

                break;

            case R.id.previous :

                if (currentPage == 0)
                    return;

                showPage(--currentPage);

                if(currentPage == 0)
                    previous.setEnabled(false);

                next.setEnabled(true);

                break;

        }
    }

    /**
     * Loads the requested page from pdfDocument to record its size and index, then draws a bitmap
     * from a freshly opened preview document. Out-of-range indexes and a missing document do
     * nothing. Every caller passes currentPage.
     */
    private void showPage(int index) {

        if (pdfDocument == null || pdfDocument.countPages() <= index || index < 0) {
            return;
        }

        try {
            // The previous MuPDF page is destroyed first to free its native memory. A failure
            // there is logged and does not stop the new page from loading.
            if (mCurrentPage != null) {
                mCurrentPage.destroy();
            }
        } catch (Exception e) {
            CrashHandler.logException(e);
            e.printStackTrace();
        }

        mCurrentPage = pdfDocument.loadPage(index);
        mCurrentPageIndex = index;

        Rect bounds = mCurrentPage.getBounds();

        // Bounds are page units with the origin at x0 and y0. An A4 page with bounds 0,0,595,842
        // gives 595 by 842.
        mCurrentPageWidth = (int) (Math.abs(bounds.x1 - bounds.x0));
        mCurrentPageHeight = (int) (Math.abs(bounds.y1 - bounds.y0));

        try {
            float bitmapScale = GraphicUtils.calculateBitmapScaleByScreenDensity(this, mCurrentPageWidth, mCurrentPageHeight);
            // The scale comes from the screen density and the page size. If the helper returns 0,
            // half size is used, so a 595 by 842 page becomes a bitmap of about 297 by 421.
            if(bitmapScale == 0) bitmapScale = 0.5f;
            Matrix ctm = Matrix.Identity();
            ctm.scale(bitmapScale, bitmapScale);

            Logger.error("Bitmap Scale X", String.valueOf(bitmapScale));
            Logger.error("Bitmap Scale Y", String.valueOf(bitmapScale));

            Context.init();
            PDFDocument previewPdf = PDFDocument.openDocument((previewFilePath).replace("file://",""));

            Page previewPage = previewPdf.loadPage(currentPage);

            Bitmap bm = AndroidDrawDevice.drawPage(previewPage, ctm);
            previewPage.destroy();
            previewPdf.destroy();

            pdfView.setImageBitmap(bm);

        } catch (Exception e) {
            CrashHandler.logException(e);
            showMessage(getString(R.string.unable_to_read_file), true, true, Constants.FILE_READ_ERROR);
        }

        ((TextView) findViewById(R.id.currentPage)).setText(String.format(getString(R.string.page_of), mCurrentPageIndex + 1, pdfDocument.countPages()));

        // With fewer than two pages both navigation buttons are removed.
        if (pdfDocument.countPages() < 2) {
            previous.setVisibility(View.GONE);
            next.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Re-centres the placeholder 200 ms after resume, but only if a placeholder exists and
        // onActivityResult has not cleared the flag.
        if(signaturePlaceholder != null && refreshSignaturePlaceholderOnResume) {
            signaturePlaceholder.postDelayed(new Runnable() {
                @Override
                public void run() {
                    centerPlaceholder();
                }
            }, 200);
        }
        super.onResume();
    }

    /**
     * Converts the layout size from pixels to dp (dividing by density), then to pixels at physical
     * dpi/160. The height also uses xdpi. For example, 300 px at density 2 and xdpi 400 gives 150
     * dp times 2.5, which is 375 px. The box is then centred in pdfView.
     */
    private void centerPlaceholder() {
        int width = Math.round((signaturePlaceholder.getLayoutParams().width / getResources().getDisplayMetrics().density) * (getResources().getDisplayMetrics().xdpi / 160f));
        int height = Math.round((signaturePlaceholder.getLayoutParams().height / getResources().getDisplayMetrics().density) * (getResources().getDisplayMetrics().xdpi / 160f));
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(width, height);
        lParams.leftMargin = (pdfView.getWidth() / 2) - (width / 2);
        lParams.topMargin = (pdfView.getHeight() / 2) - (height / 2);
        lParams.bottomMargin = -1 *lParams.height;
        lParams.rightMargin = -1 *lParams.width;
        signaturePlaceholder.setLayoutParams(lParams);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cleared before any check, so the onResume that follows any result skips re-centring.
        refreshSignaturePlaceholderOnResume = false;

        // SIGN_GETPIN is the request sent to AuthActivity, and PIN_SUBMITTED the result that
        // means authentication succeeded. Any other result leaves the activity untouched.
        if (requestCode == Constants.SIGN_GETPIN) {

            if (resultCode == Constants.PIN_SUBMITTED) {
                long fileInputSize = 0;
                try {
                    FileInputStream fileInputStream = new FileInputStream(originalFilePath);
                    fileInputSize = FileUtils.getFileLength(fileInputStream, getApplicationContext());

                    // Before signing, the copied input plus MINIMUM_FREE_SPACE (200 MB) must fit in
                    // free space. On failure the message is shown and nothing is signed.
                    if((fileInputSize) + Constants.MINIMUM_FREE_SPACE >= FileUtils.getFreeSpace(getApplicationContext())){
                        showMessage(getString(R.string.low_free_space), true, true, Constants.LOW_SPACE_ERROR);
                        return;
                    }
                } catch (IOException e) {
                    CrashHandler.logException(e);
                    showMessage(e.getLocalizedMessage(), true, true, Constants.UNKNOWN_ERROR);
                    return;
                }
                // The profile from AuthActivity replaces the preview profile. A missing or
                // non-Profile extra ends in the invalid_profile message and nothing is signed.
                profile = null;
                Bundle extras = intent.getExtras();
                if (extras!=null){
                    if(extras.containsKey(AuthActivity.PROFILE) && extras.get(AuthActivity.PROFILE) instanceof Profile){
                        profile = (Profile) intent.getExtras().get(AuthActivity.PROFILE);
                    }
                }
                if (profile== null){
                    showMessage(getString(R.string.invalid_profile), true, true, Constants.UNKNOWN_ERROR);
                }
                else {
                    signatureConfiguration.setPin(profile.getPin());

                    // In editable mode the geofence is attached only when the profile shows
                    // location, the location extra was given and an address has arrived. PrefUtils
                    // then applies the profile's graphic settings. Otherwise the image type comes
                    // from the app configuration.
                    if (ConfigurationManager.isPdfGraphicSignEditableEnabled(this)) {
                        if(profile != null && profile.getGraphicSignatureConfig().getShowLocation() && locationInfo != null){
                            if (addressFound != null && !addressFound.isEmpty()) {

                                signatureConfiguration.getGraphicSignatureInfo().setGeofenceInfo(new SignatureConfiguration.GeofenceInfo(this.addressFound));
                            }
                        }

                        PrefUtils.configureGraphicSignature(profile, this);
                    } else {
                        if (locationInfo != null) {
                            if (addressFound != null && !addressFound.isEmpty()) {

                                signatureConfiguration.getGraphicSignatureInfo().setGeofenceInfo(new SignatureConfiguration.GeofenceInfo(this.addressFound));
                            }
                        }


                        PrefUtils.setSignatureImageTypeForGraphicSign(ConfigurationManager.isGraphicSignatureWithLogo(this) ? SignatureImageType.LOGO : SignatureImageType.NONE, this);
                    }
                    doSign(profile);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Turns the dragged placeholder and the file name into signing settings, picks a free output
     * path, and then starts signing, possibly after rendering a signature image.
     */
    private void doSign(final Profile profile) {

        final File input = new File(originalFilePath);
        String inputName = input.getName();
        String inputPath = input.getPath();
        FileInfo inputFileInfo = new FileInfo(inputPath, inputName, FileUtils.getMimeType(inputName), 0L);

        // CAdES is the default. The lower-cased type string picks PAdES for "pades" and XAdES for
        // "xades".
        SignatureConfiguration.SignatureType type = SignatureConfiguration.SignatureType.CADES;
        if(signatureType.toLowerCase().equals("pades"))
            type = SignatureConfiguration.SignatureType.PADES;
        else if(signatureType.toLowerCase().equals("xades"))
            type = SignatureConfiguration.SignatureType.XADES;

        File outputPath;
        if(signatureType.equals("pades")) {

                // Maps the placeholder from view pixels to page units with a bottom-left origin.
                // Page 595x842 in a 1000x1600 view at left 0, bottom 1600: height
                // 842*1000/595=1415, bottomOffset 1600-92=1508. A 300x100 box at (100,500) gives x
                // 59, y (1508-600)*842/1415=540, width 178, height 59.
                if (graphicSignature) {

                    int leftOffset = pdfView.getLeft();
                    int bottomOffset = pdfView.getBottom();

                    int realWidthZoom = pdfView.getWidth();

                    int realHeightZoom = (mCurrentPageHeight*realWidthZoom) / mCurrentPageWidth;

                    // When the page fits by height instead, the width is recomputed and the page
                    // is centred horizontally, so leftOffset moves by half the unused width.
                    if(realHeightZoom > pdfView.getHeight()) {
                        realHeightZoom = pdfView.getHeight();
                        realWidthZoom = (mCurrentPageWidth*realHeightZoom) / mCurrentPageHeight;
                        leftOffset += (pdfView.getWidth() - realWidthZoom) / 2;
                    }

                    bottomOffset -= (pdfView.getHeight() - realHeightZoom) / 2;

                    int x = (int) ((signaturePlaceholder.getX() - leftOffset) * mCurrentPageWidth / realWidthZoom);

                    // The y axis is flipped: distance from the page's bottom edge up to the
                    // placeholder's bottom edge, scaled to page units.
                    int y = (int) ((bottomOffset) - (signaturePlaceholder.getY() + signaturePlaceholder.getHeight())) * mCurrentPageHeight / realHeightZoom;

                    int width = signaturePlaceholder.getWidth() * mCurrentPageWidth / realWidthZoom;
                    int height = signaturePlaceholder.getHeight() * mCurrentPageHeight / realHeightZoom;

                    signatureConfiguration.getGraphicSignatureInfo().getSignatureRect().setBottomLeft(new Point(x, y));
                    signatureConfiguration.getGraphicSignatureInfo().getSignatureRect().setSize(new Size(width, height));
                    // The page recorded is the one last shown by showPage, so the signature lands
                    // on the page the user is viewing.
                    signatureConfiguration.getGraphicSignatureInfo().setPage(mCurrentPageIndex);
                }

                // Strips any existing "-signed", replaces characters outside letters, digits, dot,
                // dash, parentheses and space with "_", and appends "-signed" plus the extension
                // that getSignedFileExtension derives. "my contract-signed.pdf" becomes "my
                // contract-signed" followed by that extension.
                String outputName = originalFileName.replace("-signed", "");
                outputName = outputName.replaceAll("[^a-zA-Z0-9\\.\\-() ]", "_");
                outputName = FileUtils.getFilePathWithoutExtension(outputName) + "-signed" + FileUtils.getSignedFileExtension(originalFileName.replaceAll("[^a-zA-Z0-9\\.\\-()]", "_"));

                outputPath = FileUtils.getDocumentFilePath(outputName, getApplicationContext());


        } else if(signatureType.equals("xades")) {
            // XAdES output ends in .xml: "data.json" becomes "data.json.xml", while "a.XML" is
            // kept because the check is case-insensitive.
            String outputName = originalFileName.replaceAll("[^a-zA-Z0-9\\.\\-() ]", "_");
            if (!outputName.toLowerCase().endsWith(".xml")) {
                outputName = outputName + ".xml";
            }
            outputPath = FileUtils.getDocumentFilePath(outputName, getApplicationContext());
        } else {

            // CAdES output wraps the name: "a.pdf" becomes "a.pdf.p7m".
            String outputName = originalFileName.replaceAll("[^a-zA-Z0-9\\.\\-() ]", "_");
            outputName += ".p7m";

            outputPath = FileUtils.getDocumentFilePath(outputName, getApplicationContext());
        }

        // Until a free name is found, " (i)" goes before the last dot of the base path, with i
        // counting from 1. If "a.pdf.p7m" exists, "a.pdf (1).p7m" and then "a.pdf (2).p7m" are
        // tried. Each try starts from the base path, so suffixes never pile up.
        String path = outputPath.getAbsolutePath();
        outputFile = new File(path);
        int i = 1;
        while(outputFile.exists()){
            path = outputPath.getAbsolutePath();
            int dotIndex = path.lastIndexOf(".");
            path = String.format(Locale.getDefault(), "%s (%d)%s", path.substring(0, dotIndex), i++, path.substring(dotIndex));
            outputFile = new File(path);
        }


        signatureConfiguration.setType(type);
        signatureConfiguration.setFileToSignPath(inputFileInfo);
        signatureConfiguration.setSignedFilePath(outputFile.getPath());

        // With large names, graphic signing and PAdES, the snapshot layout is filled and captured
        // after a post, so the new text is laid out first. The PNG path goes into the settings and
        // signing starts only inside that runnable.
        if (ConfigurationManager.areLargeNamesSupportedForGraphicSign(this)
                && signatureConfiguration.isGraphicSignatureEnabled()
                && signatureConfiguration.getType() == SignatureConfiguration.SignatureType.PADES) {

            ViewGroup snapshotView = getSnapshotView(getGraphicSignLinesArray(profile));

            snapshotView.post(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = GraphicSignatureImageGenerator.convertViewToBitmap(snapshotView);
                    String filePath = GraphicSignatureImageGenerator.writeFileAndGetPath(bitmap,
                            FileSignerActivity.this, "temp-graphicsign-image.png");

                    FileSignerActivity.this.signatureConfiguration.setPdfFullImagePath(filePath);
                    startSignTask(profile, input);
                }
            });
        } else if (!ConfigurationManager.isPdfGraphicSignEditableEnabled(this)
                && graphicSignature
                && signatureConfiguration.getType() == SignatureConfiguration.SignatureType.PADES) {

            // In the non-editable graphic PAdES case, the same lines go to the signer as up to
            // five label and value line models instead of an image.
            GraphicSignatureLinesModel glModel = getGraphicSignatureLinesModel(getGraphicSignLinesArray(profile));

            signatureConfiguration.getGraphicSignatureInfo().setGraphicSignatureLinesModel(glModel);

            startSignTask(profile, input);
        } else {
            startSignTask(profile, input);
        }
    }

    /**
     * Runs SignFileTask and handles the outcome. The cache input is deleted first in every case.
     * An exception or a non-zero Long code ends in a failure message; anything else counts as
     * success.
     */
    private void startSignTask(final Profile profile, final File file) {

        SignFileTask task = new SignFileTask(this, getString(R.string.signing_file));
        task.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener() {

            @Override
            public void taskCompleted(AsyncTaskResult result) {

                if(file.exists()){
                    boolean deleted = file.delete();
                    if(deleted) {
                        Logger.debug(LOG_TAG, "File di input cancellato correttamente");
                    } else {
                        Logger.debug(LOG_TAG, "Errore cancellazione file di input");
                    }
                }

                if(result.getException() != null) {

                    showMessage(getString(R.string.file_signing_failed) + " - " + result.getException().getMessage(), true, true, Constants.SIGN_ERROR);
                    return;
                }

                if(result.getValue() != null && result.getValue() instanceof Long
                        && ((Long)result.getValue()) != 0){

                    showMessage(getString(R.string.file_signing_failed) + " - " + ErrorMessage.getErrorMessage((Long)result.getValue()), true, true, Constants.SIGN_ERROR);
                }
                else{
                    // Inviare il broadcast
                    CoreWidgetsNotifier.notifyToForceRefresh(FileSignerActivity.this);

                    if (timestampProviderModel != null) {
                        timestampProviderRepository.setLastUsedProvider(timestampProviderModel);
                    }

                    if(externalActivityCalled){
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra(Constants.SIGNED_FILE_PATH, outputFile.getAbsolutePath());
                        FileSignerActivity.this.setResult(Constants.OPERATION_SUCCESS, resultIntent);
                        FileSignerActivity.this.finish();
                        return;
                    }

                    Intent intent = new Intent(FileSignerActivity.this, SignedActivity.class);
                    intent.putExtra("file", outputFile);
                    intent.putExtra("tab_bar",tabBarEnabled);
                    intent.putExtra(Constants.BACK_TO_HOME, backToHome);
                    startActivity(intent);
                }
            }
        });

        // The task gets the settings after doSign has set the type, the paths and any graphic
        // data.
        task.execute(signatureConfiguration, profile);
    }

    /**
     * True (zoomed) hides the sign bar, the header and, for graphic PAdES only, the placeholder;
     * false shows them again. Outside that case the placeholder is not touched.
     */
    private void setViewsVisibility(Boolean visibility) {

        int v = visibility ? View.GONE : View.VISIBLE;

        if(graphicSignature && signatureType.equals("pades"))
            signaturePlaceholder.setVisibility(v);

        sign.setVisibility(v);
        findViewById(R.id.header).setVisibility(v);
    }

    /**
     * Shows the signing tutorial at most once per activity instance, and never again once the
     * preference is off. Confirming with the switch checked turns the preference off.
     */
    private void showTutorial() {

        if (!PrefUtils.tutorialIsToBeShown()) {
            return;
        }

        if(!didShowTutorial) {
            didShowTutorial = true;

            final Dialog tutorialDialog = new Dialog(this);
            tutorialDialog.setContentView(R.layout.dialog_signing_tutorial);

            if(tutorialDialog.getWindow() != null){
                tutorialDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            tutorialDialog.setCanceledOnTouchOutside(false);
            tutorialDialog.show();

            FontUtils.setAllTextView(findViewById(R.id.tutorial), getApplicationContext());

            final SwitchCompat showTutoAgain = tutorialDialog.findViewById(R.id.switchTutorial);

            Button confirmBtn = tutorialDialog.findViewById(R.id.confirmSignTutorial);
            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (showTutoAgain.isChecked()) {
                        PrefUtils.setTutorialIsToBeShown(false);
                    }

                    tutorialDialog.dismiss();
                }
            });
        }
    }

    /**
     * Errors go back to an external caller as the result code, with no dialog, and the activity
     * finishes. Otherwise the three-argument showMessage of the base activity is used.
     */
    public void showMessage(String message, boolean showIcon, boolean finishHome, Integer code) {
        if(externalActivityCalled) {
            this.setResult(code);
            this.finish();
        } else {
            this.showMessage(message, showIcon, finishHome);
        }
    }

    /**
     * Opens the preview PDF, refuses password-protected files and shows the first page. It then
     * chooses and fills the signature placeholder and, for graphic PAdES, centres it, starts the
     * location lookup and enables dragging. Any exception shows unable_to_read_file.
     */
    private void openRenderer() {

        try {

            Context.init();

            pdfDocument = PDFDocument.openDocument(previewFilePath);

            if(pdfDocument.needsPassword())
            {
                showMessage(getString(R.string.DigitalSignatureEncryptedFile),true, true);
                return;
            }

            showPage(currentPage);

            // Show the pdfView
            readLayout.setVisibility(View.VISIBLE);

            if (ConfigurationManager.areLargeNamesSupportedForGraphicSign(this)) {
                // When the graphic signature is not editable, a profile image type other than LOGO
                // or NONE is overwritten with what the configuration allows and saved, so the
                // preview matches what will be signed.
                if (!ConfigurationManager.isPdfGraphicSignEditableEnabled(this)) {

                    // Se la configurazione imposta solo il logo o nessuna immagine devo fare il controllo che il profilo abbia
                    // la stessa configurazione
                    if (profile.getGraphicSignatureConfig().getSignatureImageType() != SignatureImageType.LOGO &&
                            profile.getGraphicSignatureConfig().getSignatureImageType() != SignatureImageType.NONE) {
                        if (ConfigurationManager.isGraphicSignatureWithLogo(this)) {
                            profile.getGraphicSignatureConfig().setSignatureImageType(SignatureImageType.LOGO);
                        } else {
                            profile.getGraphicSignatureConfig().setSignatureImageType(SignatureImageType.NONE);
                        }

                        PrefUtils.saveProfile(profile);
                    }
                }

                // There are four placeholder layouts: snapshot or plain, each with a graphometric
                // or a logo variant. The choice depends on the large-names setting and the
                // profile's image type.
                if (profile.getGraphicSignatureConfig().getSignatureImageType() != SignatureImageType.LOGO &&
                        profile.getGraphicSignatureConfig().getSignatureImageType() != SignatureImageType.NONE) {
                    signaturePlaceholder = findViewById(com.belvovio.firmafacil.ecuador.R.id.snapshot_graph_sign_placeholder);
                } else {
                    signaturePlaceholder = findViewById(com.belvovio.firmafacil.ecuador.R.id.snapshot_logo_sign_placeholder);
                }

                // The scale factor is read as a float dimension resource. A value of exactly 1
                // leaves the placeholder at its layout size.
                TypedValue typedValue = new TypedValue();
                FileSignerActivity.this.getResources().getValue(R.dimen.graphic_signature_factor, typedValue, true);
                float factor = typedValue.getFloat();

                if (factor != 1f) {
                    scalePlaceholderView(factor);
                }

            } else {
                if (profile.getGraphicSignatureConfig().getSignatureImageType() != SignatureImageType.LOGO &&
                        profile.getGraphicSignatureConfig().getSignatureImageType() != SignatureImageType.NONE) {
                    signaturePlaceholder = findViewById(com.belvovio.firmafacil.ecuador.R.id.graph_sign_placeholder);
                } else {
                    signaturePlaceholder = findViewById(com.belvovio.firmafacil.ecuador.R.id.logo_sign_placeholder);
                }
            }

            fillPlaceholderView(getGraphicSignLinesArray(profile));

            // A LOGO profile without an existing custom logo file gets the bundled logo.png as a
            // Base64 image before the current image is shown. With the logo disabled or NONE, the
            // logo view is removed.
            if (ConfigurationManager.isGraphicSignatureWithLogo(this) && SignatureImageType.NONE != profile.getGraphicSignatureConfig().getSignatureImageType()) {
                ImageView logoImage = signaturePlaceholder.findViewById(R.id.logo);
                if (profile.getGraphicSignatureConfig().getSignatureImageType() == SignatureImageType.LOGO &&
                        (profile.getGraphicSignatureConfig().getCustomLogoBitmap() == null ||
                                !profile.getGraphicSignatureConfig().getCustomLogoBitmap().exists())) {
                    Bitmap logo = PrefUtils.getBitmapFromAssetsFile(this, "logo.png");
                    try {
                        profile.getGraphicSignatureConfig().setCustomLogoBitmap(new ImageFileModel("", BitmapExtensionsKt.toBase64String(logo)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                logoImage.setImageBitmap(profile.getGraphicSignatureConfig().getCurrentImage());
            } else {
                signaturePlaceholder.findViewById(R.id.logo).setVisibility(View.GONE);
            }

            // With neither editable signatures nor large names, the text container stays invisible
            // but keeps its space, and the inner box is shown instead.
            if (!ConfigurationManager.isPdfGraphicSignEditableEnabled(this) &&
                    !ConfigurationManager.areLargeNamesSupportedForGraphicSign(this)) {
                signaturePlaceholder.findViewById(R.id.graphicSignInfoContainer).setVisibility(View.INVISIBLE);
                signaturePlaceholder.findViewById(R.id.innerBox).setVisibility(View.VISIBLE);
            } else {
                signaturePlaceholder.findViewById(R.id.graphicSignInfoContainer).setVisibility(View.VISIBLE);
                signaturePlaceholder.findViewById(R.id.innerBox).setVisibility(View.GONE);
            }

            if(graphicSignature && signatureType.equals("pades")) {
                showTutorial();

                // Centring, showing the box and the location request wait 200 ms. They run only on
                // the first layout pass, because onActivityResult clears the flag.
                if(refreshSignaturePlaceholderOnResume){
                    signaturePlaceholder.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            centerPlaceholder();
                            signaturePlaceholder.setVisibility(View.VISIBLE);
                            if (!checkLocationPermissions()) {
                                requestLocationPermissions();
                            } else {
                                getAddress();
                            }
                        }

                    }, 200);
                }

               // Only graphic PAdES makes the placeholder draggable. In every other case it is
               // hidden.
               dragGestures = new DragGestures();
               signaturePlaceholder.setOnTouchListener(dragGestures);
            }
            else
            {
                signaturePlaceholder.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            CrashHandler.logException(e);
            showMessage(getString(R.string.unable_to_read_file), true, true);
        }
    }

    /**
     * Copies the incoming stream to a file and opens it in another app through the FileProvider.
     * The authority must match the provider declared for the package. The read grant lets the
     * viewer open the content URI.
     */
    public void openPreview(View view) {
        try {
            Uri receivedStream = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);

            InputStream previewStream = getContentResolver().openInputStream(receivedStream);
            File file = FileUtils.getFileHandler(previewStream, FileUtils.getFileName(this, receivedStream), getApplicationContext());

            String path = file.getPath();

            MimeTypeMap m = MimeTypeMap.getSingleton();

            Intent openIntent = new Intent(Intent.ACTION_VIEW);

            String uriString = FileUtils.getFileName(this, receivedStream);
            // The extension is taken from the display name, and a trailing " (n)" copy suffix is
            // removed. For example, "doc.pdf (1)" gives "pdf"; a name without a dot has no type.
            String ext = uriString.substring(uriString.lastIndexOf(".") + 1);
            ext = ext.endsWith(")") ? ext.substring(0, ext.lastIndexOf("(")).trim() : ext;
            String mimetype = uriString.contains(".") ? m.getMimeTypeFromExtension(ext) : null;

            openIntent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(path)), mimetype);
            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(openIntent);

        } catch (IOException e) {
            CrashHandler.logException(e);
            showMessage(e.getMessage(), true);
        }
    }

    /**
     * Copies the incoming stream to a file again and hands its path to the share helper. Any
     * failure is logged and shown as a message.
     */
    public void share(View view) {
        Uri receivedStream = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        try {
            InputStream shareStream = getContentResolver().openInputStream(receivedStream);
            File fileHandler = FileUtils.getFileHandler(shareStream, FileUtils.getFileName(this, receivedStream), getApplicationContext());

            ShareActivityHelper.share(this, fileHandler.getPath());
        } catch (Exception e) {
            CrashHandler.logException(e);
            showMessage(e.getMessage(), true);
        }
    }

    /**
     * Builds up to five label and value pairs. In editable mode they are name and issuer, then
     * reason, location and date as the profile chooses. Otherwise they are CN and a fixed reason,
     * then location when present, then date, so without location the list is name, reason and
     * date.
     */
    private ArrayList<Pair<String,String>> getGraphicSignLinesArray(Profile profile) {
        ArrayList<Pair<String,String>> linesArray = new ArrayList<>();
        String temp;
        // Either a geocoded address or the location extra adds a location line in the non-editable
        // branch. A missing address then shows not_available.
        boolean containsGeolocation = addressFound != null || locationInfo != null;

        if (ConfigurationManager.isPdfGraphicSignEditableEnabled(this)) {
            // # Graphic signature configurable
            String certificateOwnerName = null;
            String certificateIssuerName = null;
            try {
                certificateOwnerName = profile.getSignCertificate().getSubjectName();
            } catch (CertificateEncodingException | CryptokiException e) {
                e.printStackTrace();
            }

            try {
                certificateIssuerName = profile.getSignCertificate().getIssuerName();
            } catch (CertificateEncodingException | CryptokiException e) {
                e.printStackTrace();
            }

            linesArray.add(new Pair<>(getString(R.string.name_Label), certificateOwnerName));

            linesArray.add(new Pair<>(getString(R.string.issuer_Label),
                    certificateIssuerName));

            if (profile.getGraphicSignatureConfig().getShowSignatureReason()){

                temp = profile.getGraphicSignatureConfig().getSignatureReason();

                // An empty or missing reason still gets a line, reading not_defined.
                if (temp == null || temp.isEmpty()) {
                    temp = getString(R.string.not_defined);
                }

                linesArray.add(new Pair<>(getString(R.string.reason_Label), temp));
            }

            if (profile.getGraphicSignatureConfig().getShowLocation()){
                if (addressFound != null && !addressFound.isEmpty()){
                    linesArray.add(new Pair<>(getString(R.string.location_Label), addressFound));
                } else {
                    linesArray.add(new Pair<>(getString(R.string.location_Label), getString(R.string.not_available)));
                }
            }

            if (profile.getGraphicSignatureConfig().getGraphicSignatureShowDate()){
                linesArray.add(new Pair<>(getString(R.string.date_Label), DateFormat.getDateFormat(this.getApplicationContext()).format(new Date())));
            }
        } else {
            // # Graphic signature not configurable
            CertificateSelector certificateSelector = ProfilesUtils.getCertificateSelector(profile);
            CryptokiCertificate selectedCertificate = certificateSelector.getCertificate(CertificateSelector.CertificateUsage.FILESIGN);

            // Extract the common fields of the certificate
            String surname = null;
            String givenName = null;
            String fiscalCode = null;
            try {
                X500Name certSubject = (new JcaX509CertificateHolder(selectedCertificate.getX509Certificate())).getSubject();
                // Only the CN value ends up in the lines.
                surname = IETFUtils.valueToString(certSubject.getRDNs(BCStyle.SURNAME)[0].getFirst().getValue());
            } catch (CertificateEncodingException | ArrayIndexOutOfBoundsException e) {
                Logger.error(e);
            }

            try {
                X500Name certSubject = (new JcaX509CertificateHolder(selectedCertificate.getX509Certificate())).getSubject();
                givenName = IETFUtils.valueToString(certSubject.getRDNs(BCStyle.GIVENNAME)[0].getFirst().getValue());
            } catch (CertificateEncodingException | ArrayIndexOutOfBoundsException e) {
                Logger.error(e);
            }
            try {
                X500Name certSubject = (new JcaX509CertificateHolder(selectedCertificate.getX509Certificate())).getSubject();
                fiscalCode = IETFUtils.valueToString(certSubject.getRDNs(BCStyle.CN)[0].getFirst().getValue());
            } catch (CertificateEncodingException | ArrayIndexOutOfBoundsException e) {
                Logger.error(e);
                // A certificate without a CN gets an empty name value instead of null.
                fiscalCode = "";
            }

            linesArray.add(0,new Pair<>(getString(R.string.pades_graphic_signature_name_label),fiscalCode));

            linesArray.add(1,new Pair<>(getString(R.string.pades_graphic_signature_reason_label), getString(R.string.pades_graphic_signature_reason)));

            if (containsGeolocation){
                if (addressFound != null && !addressFound.isEmpty()){
                    linesArray.add(2, new Pair<>(getString(R.string.location_Label), addressFound));
                } else {
                    linesArray.add(2, new Pair<>(getString(R.string.location_Label), getString(R.string.not_available)));
                }
            }

            // The non-editable date uses the fixed pattern dd/MM/yyyy HH:mm in the default locale.
            // The editable branch uses the device's date format with no time.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());

            // The date follows the location: index 3 when a location line was added, otherwise
            // index 2.
            if(containsGeolocation){
                linesArray.add(3,new Pair<>(getString(R.string.date_Label), dateFormat.format(Calendar.getInstance().getTime())));
            } else {
                linesArray.add(2,new Pair<>(getString(R.string.date_Label), dateFormat.format(Calendar.getInstance().getTime())));
            }
        }

        return linesArray;
    }

    /**
     * Copies list entries to the model's five fixed slots by index. Entries past the fifth are
     * ignored, and slots past the list's end stay unset.
     */
    private GraphicSignatureLinesModel getGraphicSignatureLinesModel(ArrayList<Pair<String,String>> linesArray) {
        GraphicSignatureLinesModel model = new GraphicSignatureLinesModel();

        for (int i = 0; i < linesArray.size(); i++){
            switch (i){
                case 0:
                    model.setFirstLine(new GraphicSignatureLineModel(linesArray.get(i).first, linesArray.get(i).second));
                    break;
                case 1:
                    model.setSecondLine(new GraphicSignatureLineModel(linesArray.get(i).first, linesArray.get(i).second));
                    break;
                case 2:
                    model.setThirdLine(new GraphicSignatureLineModel(linesArray.get(i).first, linesArray.get(i).second));
                    break;
                case 3:
                    model.setFourthLine(new GraphicSignatureLineModel(linesArray.get(i).first, linesArray.get(i).second));
                    break;
                case 4:
                    model.setFifthLine(new GraphicSignatureLineModel(linesArray.get(i).first, linesArray.get(i).second));
                    break;
            }
        }

        return model;
    }

    /**
     * Fills the hidden layout that is captured as the signature image. LOGO and NONE use the logo
     * layout; other types use the graphometric one. Each line is formatted as "label value" and
     * shown.
     */
    private ViewGroup getSnapshotView(ArrayList<Pair<String,String>> linesArray) {

        ViewGroup view;

        GraphicSignatureModel sigConf = this.profile.getGraphicSignatureConfig();

        SignatureImageType sigType = sigConf.getSignatureImageType();

        if (sigType == SignatureImageType.LOGO || sigType == SignatureImageType.NONE) {
            view = findViewById(R.id.snapshot_with_logo_image);
        } else {
            view = findViewById(R.id.snapshot_with_graphometric_image);
        }

        ImageView logoImage = view.findViewById(R.id.logo);

        // The logo is hidden for NONE or when the configuration disables logos. Otherwise the
        // current image is set only when a custom logo file exists.
        if (sigType == SignatureImageType.NONE || !ConfigurationManager.isGraphicSignatureWithLogo(this)) {
            logoImage.setVisibility(View.GONE);
        } else {
            if (sigConf.getCustomLogoBitmap() != null && sigConf.getCustomLogoBitmap().exists()) {
                if (profile.getGraphicSignatureConfig().getSignatureImageType() == SignatureImageType.LOGO
                        && (profile.getGraphicSignatureConfig().getCustomLogoBitmap() == null ||
                        !profile.getGraphicSignatureConfig().getCustomLogoBitmap().exists())) {
                    Bitmap logoBmp = PrefUtils.getBitmapFromAssetsFile(this, "logo.png");
                    try {
                        profile.getGraphicSignatureConfig().setCustomLogoBitmap(new ImageFileModel("", BitmapExtensionsKt.toBase64String(logoBmp)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                logoImage.setImageBitmap(sigConf.getCurrentImage());
            }
        }

        for (int i = 0; i < linesArray.size(); i++){

            switch (i){
                case 0:
                    TextView textView = view.findViewById(R.id.line1);
                    textView.setText(String.format(Locale.getDefault(),"%s %s", linesArray.get(i).first, linesArray.get(i).second));
                    textView.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    textView = view.findViewById(R.id.line2);
                    textView.setText(String.format(Locale.getDefault(),"%s %s", linesArray.get(i).first, linesArray.get(i).second));
                    textView.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    textView = view.findViewById(R.id.line3);
                    textView.setText(String.format(Locale.getDefault(),"%s %s", linesArray.get(i).first, linesArray.get(i).second));
                    textView.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    textView = view.findViewById(R.id.line4);
                    textView.setText(String.format(Locale.getDefault(),"%s %s", linesArray.get(i).first, linesArray.get(i).second));
                    textView.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    textView = view.findViewById(R.id.line5);
                    textView.setText(String.format(Locale.getDefault(),"%s %s", linesArray.get(i).first, linesArray.get(i).second));
                    textView.setVisibility(View.VISIBLE);
                    break;
            }
        }

        return view;
    }

    /**
     * Multiplies the placeholder width, the logo height and margins, the text container margins
     * and the line margins by the factor. Each int times a float is truncated: a 5 px margin at
     * 1.5 becomes 7.
     */
    private void scalePlaceholderView(float factor){
        ImageView logo = signaturePlaceholder.findViewById(R.id.logo);
        LinearLayout containerLines = signaturePlaceholder.findViewById(R.id.containerLines);
        TextView line1 = signaturePlaceholder.findViewById(R.id.line1);
        TextView line2 = signaturePlaceholder.findViewById(R.id.line2);
        TextView line3 = signaturePlaceholder.findViewById(R.id.line3);
        TextView line4 = signaturePlaceholder.findViewById(R.id.line4);
        TextView line5 = signaturePlaceholder.findViewById(R.id.line5);

        // Placeholder
        RelativeLayout.LayoutParams signatureParams = (RelativeLayout.LayoutParams) signaturePlaceholder.getLayoutParams();
        signatureParams.width *= factor;
        signaturePlaceholder.setLayoutParams(signatureParams);

        // Logo
        LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) logo.getLayoutParams();
        logoParams.height *= factor;
        logoParams.leftMargin *= factor;
        logoParams.topMargin *= factor;
        logoParams.rightMargin *= factor;
        logoParams.bottomMargin *= factor;
        logo.setLayoutParams(logoParams);

        // Container lines
        if (containerLines != null) {
            LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams) containerLines.getLayoutParams();
            containerParams.leftMargin *= factor;
            containerParams.topMargin *= factor;
            containerParams.rightMargin *= factor;
            containerParams.bottomMargin *= factor;
            containerLines.setLayoutParams(containerParams);
        }

        // Lines
        LinearLayout.LayoutParams lineParams = (LinearLayout.LayoutParams) line1.getLayoutParams();

        lineParams.leftMargin *= factor;
        lineParams.topMargin *= factor;
        lineParams.rightMargin *= factor;
        lineParams.bottomMargin *= factor;

        line1.setLayoutParams(lineParams);
        line2.setLayoutParams(lineParams);
        line3.setLayoutParams(lineParams);
        line4.setLayoutParams(lineParams);
        line5.setLayoutParams(lineParams);

        // getTextSize returns pixels. Dividing by scaledDensity gives the size in sp for
        // setTextSize: 24 px at scaledDensity 2 is 12 sp, which becomes 18 sp at factor 1.5.
        float fontSizeDp = line1.getTextSize() / getResources().getDisplayMetrics().scaledDensity * factor;

        // Set text size
        line1.setTextSize(fontSizeDp);
        line2.setTextSize(fontSizeDp);
        line3.setTextSize(fontSizeDp);
        line4.setTextSize(fontSizeDp);
        line5.setTextSize(fontSizeDp);
    }

    /**
     * Writes "label value" into line1 to line5 in order and makes each written line visible. Lines
     * past the list length keep their old text and visibility.
     */
    private void fillPlaceholderView(ArrayList<Pair<String,String>> linesArray){

        for (int i = 0; i < linesArray.size(); i++){

            switch (i){
                case 0:
                    TextView textView = signaturePlaceholder.findViewById(R.id.line1);
                    textView.setText(String.format(Locale.getDefault(),"%s %s", linesArray.get(i).first, linesArray.get(i).second));
                    textView.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    textView = signaturePlaceholder.findViewById(R.id.line2);
                    textView.setText(String.format(Locale.getDefault(),"%s %s", linesArray.get(i).first, linesArray.get(i).second));
                    textView.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    textView = signaturePlaceholder.findViewById(R.id.line3);
                    textView.setText(String.format(Locale.getDefault(),"%s %s", linesArray.get(i).first, linesArray.get(i).second));
                    textView.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    textView = signaturePlaceholder.findViewById(R.id.line4);
                    textView.setText(String.format(Locale.getDefault(),"%s %s", linesArray.get(i).first, linesArray.get(i).second));
                    textView.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    textView = signaturePlaceholder.findViewById(R.id.line5);
                    textView.setText(String.format(Locale.getDefault(),"%s %s", linesArray.get(i).first, linesArray.get(i).second));
                    textView.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Background copy of the shared file into the cache directory. Afterwards the getters give the
     * original name, the cache path to sign and the path to preview. All three stay null if
     * nothing was copied.
     */
    class PrepareFileTask extends CryptokiAsyncTask<Uri, Boolean> {

        private String originalFileName;
        private String originalFilePath;
        private String previewFilePath;

        public String getOriginalFilePath() {
            return originalFilePath;
        }

        public String getPreviewFilePath(){
            return previewFilePath;
        }

        public String getOriginalFileName() {
            return originalFileName;
        }

        PrepareFileTask(Activity caller, String message) {
            super(caller, message);
        }

        @Override
        protected AsyncTaskResult<Boolean> doInBackground(Uri... params) {
            Boolean prepared = false;

            // A call without a URI reports false and leaves all the paths null.
            if(params.length == 0){
                return new AsyncTaskResult<>(prepared);
            }

            Uri originalFile = params[0];
            // content URIs are read through a file descriptor, with the display name taken from
            // the first row of the provider's query. Other schemes are treated as a file path that
            // must already exist.
            if(ContentResolver.SCHEME_CONTENT.equals(originalFile.getScheme())){

                ContentResolver cR = getContentResolver();
                ParcelFileDescriptor pfd;
                try {
                    pfd = cR.openFileDescriptor(originalFile, "r");
                    if (pfd != null) {

                        Cursor c = cR.query(originalFile, null, null, null, null);
                        c.moveToFirst();
                        String displayName = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        c.close();
                        // Keep only the last path segment so the copy stays inside the cache directory
                        originalFileName = displayName != null ? new File(displayName).getName() : null;
                        originalFilePath = getCacheDir() + "/" + getOriginalFileName();

                        // PAdES needs a .pdf name for the copy: "report" becomes "report.pdf",
                        // while "A.PDF" is kept because the check ignores case.
                        if(signatureType.equals("pades") && !originalFilePath.toLowerCase().endsWith(".pdf"))
                            originalFilePath = originalFilePath + ".pdf";

                        prepared = FileUtils.copyFile(pfd.getFileDescriptor(), new File(originalFilePath));
                        pfd.close();
                    }

                } catch (IOException e) {
                    CrashHandler.logException(e);
                    e.printStackTrace();
                }
            }
            else{
                File file = new File(originalFile.getPath());

                if(file.exists()) {

                    originalFileName = file.getName();
                    originalFilePath = getCacheDir() + "/" + getOriginalFileName();
                    prepared = FileUtils.copyFile(originalFile.getPath(), originalFilePath);
                }
            }

            File copiedFile = originalFilePath != null ? new File(originalFilePath) : null;
            if(prepared && copiedFile != null && copiedFile.exists()) {
                // A P7M copy stays the file to sign, and its extracted content becomes the
                // preview. If extraction fails, the whole preparation reports false.
                if (FileUtils.isP7M(copiedFile, getContext())) {
                    try {
                        previewFilePath = extractContentFromP7M(copiedFile);
                    } catch (Exception e) {
                        CrashHandler.logException(e);
                        e.printStackTrace();
                        prepared = false;
                    }
                } else {
                    previewFilePath = originalFilePath;
                }
            }

            return new AsyncTaskResult<>(prepared);
        }

        /**
         * Parses the CMS envelope and writes its signed content to a "temp7m-" file in the cache,
         * without one trailing .p7m. It recurses while the result is still P7M: "a.pdf.p7m.p7m"
         * gives "temp7m-a.pdf.p7m", then "temp7m-temp7m-a.pdf".
         */
        private String extractContentFromP7M(File input) throws Exception {

            // Open the file
            FileInputStream fis = new FileInputStream(input);

            // Extract the CMSData
            CMSSignedData data = new CMSSignedData(fis);
            fis.close();

            // Create the output file
            String fileName = input.getName();
            if(fileName.toLowerCase().endsWith(".p7m"))
                fileName = fileName.substring(0,fileName.length() - 4);

            File extractedFile = new File(getCacheDir() + "/temp7m-" + fileName);

            // A file left from an earlier extraction of the same name is removed before writing.
            if(extractedFile.exists())
                extractedFile.delete();

            FileOutputStream fos = new FileOutputStream(extractedFile);

            // Copy the content of the CMSData in the output file
            try {
                data.getSignedContent().write(fos);
            } finally {
                // The output stream is closed even when writing the content throws.
                fos.close();
            }

            // Check if nested p7m file
            if(FileUtils.isP7M(extractedFile, getContext())) {
                // Extract the content from the p7m
               return extractContentFromP7M(extractedFile);
            } else {
                // Use the last file extracted
                return extractedFile.getPath();
            }
        }
    }

    /**
     * Moves the signature placeholder with the finger. Every event stores the raw position in X
     * and Y; ACTION_DOWN records the grab offset and ACTION_MOVE applies the clamped margins.
     * Returning true consumes the gesture, so the view keeps getting its MOVE events.
     */
    public class DragGestures implements View.OnTouchListener  {

        private View view;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            view = v;

                    X = (int) event.getRawX();
                    Y = (int) event.getRawY();

                    switch (event.getAction() & MotionEvent.ACTION_MASK) {

                        case MotionEvent.ACTION_DOWN:
                            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                            _xDelta = X - lParams.leftMargin;
                            _yDelta = Y - lParams.topMargin;
                            break;

                        case MotionEvent.ACTION_MOVE:

                           calculateSignaturePlaceholderMargins(v);

                            break;
                    }

            return true;
        }
    }

    /**
     * Receives the geocoded address on the UI thread and stores it when the location extra was
     * given or editing is enabled. It then writes it into the first line that already has the
     * location label or is empty, else line5. For example, name, issuer, reason, location and date
     * put it in line4.
     */
    private class AddressResultReceiver extends ResultReceiver {
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            boolean containsGeolocation = locationInfo != null || ConfigurationManager.isPdfGraphicSignEditableEnabled(FileSignerActivity.this);

            if (containsGeolocation) {
                // Address string sent from the intent service
                addressFound = resultData.getString(Constants.RESULT_DATA_KEY);
                TextView currentAddressTextView = null;

                if(signaturePlaceholder != null) {

                    // Use the first line that already holds the location or is still empty
                    if (((TextView) signaturePlaceholder.findViewById(R.id.line1)).getText().toString().contains(getString(R.string.location_Label))
                            || ((TextView) signaturePlaceholder.findViewById(R.id.line1)).getText().toString().isEmpty()) {
                        currentAddressTextView = signaturePlaceholder.findViewById(R.id.line1);
                    } else if (((TextView) signaturePlaceholder.findViewById(R.id.line2)).getText().toString().contains(getString(R.string.location_Label))
                            || ((TextView) signaturePlaceholder.findViewById(R.id.line2)).getText().toString().isEmpty()) {
                        currentAddressTextView = signaturePlaceholder.findViewById(R.id.line2);
                    } else if (((TextView) signaturePlaceholder.findViewById(R.id.line3)).getText().toString().contains(getString(R.string.location_Label))
                                || ((TextView) signaturePlaceholder.findViewById(R.id.line3)).getText().toString().isEmpty()) {
                        currentAddressTextView = signaturePlaceholder.findViewById(R.id.line3);
                    } else if (((TextView) signaturePlaceholder.findViewById(R.id.line4)).getText().toString().contains(getString(R.string.location_Label))
                            || ((TextView) signaturePlaceholder.findViewById(R.id.line4)).getText().toString().isEmpty()) {
                        currentAddressTextView = signaturePlaceholder.findViewById(R.id.line4);
                    } else {
                        currentAddressTextView = signaturePlaceholder.findViewById(R.id.line5);
                    }

                    // current address field
                    if (currentAddressTextView != null) {

                        // In editable mode the address appears only if the profile shows location.
                        // Otherwise it is always written.
                        if (ConfigurationManager.isPdfGraphicSignEditableEnabled(FileSignerActivity.this)) {
                            if (profile != null && profile.getGraphicSignatureConfig().getShowLocation()) {
                                currentAddressTextView.setVisibility(View.VISIBLE);
                                currentAddressTextView.setText(String.format(Locale.getDefault(), "%s %s", getString(R.string.location_Label), addressFound));
                            }
                        } else {
                            currentAddressTextView.setVisibility(View.VISIBLE);
                            currentAddressTextView.setText(String.format(Locale.getDefault(), "%s %s", getString(R.string.location_Label), addressFound));
                        }
                    }
                }
            }
        }
    }
}
