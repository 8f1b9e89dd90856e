/*
 * Answers a WebView's TLS client-certificate requests with an authentication certificate and a key
 * handle built from it, and reports page loading to an optional listener. A request starts a
 * background task that, for a host different from the last one served, opens the PIN screen and
 * blocks on a shared static lock and condition until the screen's listener either stores the PIN
 * or flags a cancel. The static fields lastHost, toIgnore, lock and ready are shared by every
 * instance. Loading the home path clears the cached certificate choices and lastHost, so the next
 * request asks for the PIN again. The legacy error callback retries a failing URL a bounded number
 * of times.
 */
package com.belvovio.ddna.controller.security;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.BuildConfig;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.CrashHandler;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.exception.DigitalSignatureException;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.model.GAnalyticsEvent;
import com.belvovio.ddna.model.HistoryElement;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.RemoteProfile;
import com.belvovio.ddna.view.CustomProgressDialog;
import com.belvovio.ddna.view.ShowMessageActivity;
import com.belvovio.ddna.view.TaskActivity;
import com.belvovio.ddna.view.auth.AuthActivity;

import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.Date;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Bit4idWebClient extends WebViewClient {

    static private String TAG="Bit4idWebClient";

    /**
     * Activity used to show the dialog, start the PIN and message screens, read strings and run
     * code on the UI thread.
     */
    private TaskActivity context;

    /**
     * Host that last got a certificate; while requests keep coming from it, the PIN screen is
     * skipped.
     */
    private static String lastHost="";

    static {
        try {
            // If the algorithm is missing, the exception skips the next line, so the provider is
            // never registered and only an error is logged.
            Bit4idSecurityProvider.setSignature(Signature.getInstance("NONEwithRSA"));
            // Position 1 puts this provider ahead of all others when the JCA looks up an
            // algorithm.
            Security.insertProviderAt(new Bit4idSecurityProvider(), 1);
        }
        catch (NoSuchAlgorithmException e) {
            Logger.error(TAG,e.getMessage());
        }
    }

    /**
     * Optional; while null, the load callbacks below only log.
     */
    private OnPageLoadListener pageLoadListener;

    public interface OnPageLoadListener {
        void onPageLoadStart(String url);
        void onPageLoadEnd(String url);
        void onPageLoadError(String url, int errorCode);
    }

    //Constructor
    public Bit4idWebClient(TaskActivity context){
        this.context=context;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * The waiting task takes this lock before it posts the PIN screen, and await releases it. So
     * the listener's signal cannot arrive before the task is waiting, and the wakeup is not lost.
     */
    static private final Lock lock = new ReentrantLock();
    static private final Condition ready = lock.newCondition();
    /**
     * Set only by onCancel, to tell the waiting task to refuse the request.
     */
    static private Boolean toIgnore=false;

    @Override
    public void onReceivedClientCertRequest(final WebView view, final ClientCertRequest request){

        AsyncTask<ClientCertRequest,String,Integer> task= new AsyncTask<ClientCertRequest, String, Integer>() {
            // Made non-cancelable so it stays up for the whole background read, then removed in
            // onPostExecute.
            CustomProgressDialog pd=null;
            @Override
            protected void onPreExecute() {
                pd=new CustomProgressDialog(context);
                pd.setCanceledOnTouchOutside(false);
                pd.setMessage(context.getString(R.string.reading_certificates));
                pd.setCancelable(false);
                pd.show();
            }

            @Override
            protected Integer doInBackground(ClientCertRequest... params) {
                try {
                    // The -1 is not read; onPostExecute only dismisses the dialog.
                    if(params.length == 0) {
                        request.ignore();
                        return -1;
                    }

                    // Reset first so a cancel left over from an earlier host does not reject this
                    // one.
                    toIgnore=false;
                    if(!params[0].getHost().equals(lastHost)) {
                        // Locking here, before the UI runnable is posted, is what keeps the
                        // listener from signalling ahead of ready.await().
                        lock.lock();

                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Starting a PIN prompt is the only place the retry counter of the
                                // legacy error callback goes back to zero.
                                retryCount=0;
                                Intent i = new Intent(context, AuthActivity.class);
                                i.putExtra(AuthActivity.PINLISTENER, new OnRequestPinListenerImpl());
                                context.startActivity(i);
                            }
                        });

                        // Block until the PIN screen either supplies a PIN or is cancelled
                        try {
                            ready.await();
                        } catch (InterruptedException e) {
                            // An interrupt leaves toIgnore false, so the code goes on to choose a
                            // certificate as if a PIN had been given.
                            e.printStackTrace();
                        } finally {
                            lock.unlock();
                        }
                    }
                    // For a host already served, no PIN screen is shown, toIgnore stays false, and
                    // the request is answered with the card certificate at once.
                    if (toIgnore) request.ignore();
                    else {
                        CryptokiCertificate selected = CertificateSelector.select(CertificateSelector.CertificateUsage.AUTHENTICATION);
                        if(selected == null) {
                            // Thrown into the catch below, which refuses the request and shows the
                            // exception's message.
                            throw new DigitalSignatureException(context, DigitalSignatureException.ERROR_CERT_NOT_FOUND);
                        } else {
                            PrefUtils.saveHistoryElement(new HistoryElement(Constants.Type.SSLAUTH, request.getHost(), new Date()));
                        }
                        X509Certificate cert = selected.getX509Certificate();
                        // The key carries only the certificate's RSA modulus and the object's CKA
                        // id, so the request can go on with the certificate found on the token.
                        Bit4idPrivateKey rsakey = new Bit4idPrivateKey(context,((RSAKey) cert.getPublicKey()).getModulus(),selected.getCkaId());
                        request.proceed(rsakey, new X509Certificate[]{cert});
                        // The host is recorded only once it got a certificate, so after a failure
                        // the next request from it asks for the PIN again.
                        lastHost=params[0].getHost();
                        final Profile profile = PrefUtils.getCurrentProfile();
                        // A remote profile is reported under a fixed label; any other profile is
                        // reported under its own name.
                        Bit4Application.log(GAnalyticsEvent.authentication(BuildConfig.APPLICATION_ID, (profile instanceof RemoteProfile) ? context.getString(R.string.analitics_remote_provider) : profile.getName(), selected.getIssuerName(), lastHost,true));
                    }
                } catch (final Exception e){
                    CrashHandler.logException(e);
                    e.printStackTrace();
                    request.ignore();
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(context,ShowMessageActivity.class);
                            intent.putExtra("ERROR",true);
                            intent.putExtra("MESSAGE", e.getMessage());
                            context.startActivity(intent);
                        }
                    });
                }
                return 0;
            }

            @Override
            protected void onPostExecute(Integer i) {
                if(pd!=null && pd.isShowing()) {
                    pd.dismiss();
                }
            }
        };
        // Without a profile that holds an authentication certificate, no task runs; the request is
        // refused and a "no profile" error screen opens.
        if(PrefUtils.hasProfilesWithAuthCertificate()) {
            task.execute(request);
        } else {
            request.ignore();
            Intent intent = new Intent(context,ShowMessageActivity.class);
            intent.putExtra("ERROR",true);
            intent.putExtra("MESSAGE",context.getString(R.string.no_profile_found));
            context.startActivity(intent);
        }
    }

    /**
     * Passed to the PIN screen. Each callback takes the shared lock before it signals, which wakes
     * the one waiting task.
     */
    private static class OnRequestPinListenerImpl implements AuthActivity.OnRequestPinListener {

        @Override
        public void onAccept(String pin) {
            lock.lock();
            // The PIN is stored in the provider before the signal, so the woken task can use it
            // when it selects the certificate.
            CryptokiProvider.getInstance().setPin(pin);
            ready.signal();
            lock.unlock();
        }

        @Override
        public void onCancel() {
            lock.lock();
            toIgnore=true;
            ready.signal();
            lock.unlock();
        }
    }


    @Override
    public void onPageFinished(WebView view, String url){
        super.onPageFinished(view, url);
        if(pageLoadListener != null) {
            pageLoadListener.onPageLoadEnd(url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon){
        super.onPageStarted(view, url, favicon);

        // Going back to the home path, in any letter case, forgets both the WebView's cached
        // certificate answers and lastHost. The next client-certificate request then prompts for
        // the PIN again.
        if(url.equalsIgnoreCase(Constants.HOMEPATH)) {
            WebView.clearClientCertPreferences(null);
            lastHost="";
        }

        if(pageLoadListener != null) {
            pageLoadListener.onPageLoadStart(url);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        Logger.error(TAG, "onReceivedHttpError");
        Logger.error("request:",String.valueOf(request.getRequestHeaders()));
        Logger.error("errorResponse:",String.valueOf(errorResponse.getStatusCode()));
        if(pageLoadListener != null) {
            pageLoadListener.onPageLoadError(view.getUrl(), errorResponse.getStatusCode());
        }
    }

    @Override
    public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error){
        super.onReceivedError(view, request, error);
        Logger.error(TAG, "onReceivedError");
        Logger.error(TAG,request.getMethod());
        Logger.error(TAG,request.getRequestHeaders().toString());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            Logger.error(TAG,String.valueOf(error.getErrorCode()));
        if(pageLoadListener != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                pageLoadListener.onPageLoadError(view.getUrl(), error.getErrorCode());
            else
                pageLoadListener.onPageLoadError(view.getUrl(), -1);
        }
    }

    private static final int MAX_RETRY = 5;
    private int retryCount;

    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        Logger.error(TAG, "onReceivedError");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            Logger.error(TAG,String.valueOf(errorCode));
        if (errorCode == -1 && description.equals("net::ERR_FAILED")) {
            view.stopLoading();
        } else if (retryCount < MAX_RETRY) {
            view.stopLoading();
            view.loadUrl("about:blank");
            // The counter grows only when the delayed reload runs, not when the error arrives.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ errorCode: "+errorCode+" retry count: " + retryCount + " url: " + failingUrl);
                    view.loadUrl(failingUrl);
                    retryCount++;
                }
            },100);
        }
        else {
            if (pageLoadListener != null) {
                pageLoadListener.onPageLoadError(failingUrl, errorCode);
            }
        }
    }


    @Deprecated
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if(url.startsWith("http://")) {
            WebResourceResponse forcedResponse = forceHttpsRequest(url);
            if (forcedResponse != null) {
                return forcedResponse;
            }
        }
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return super.shouldInterceptRequest(view, request);
    }

    public void setPageLoadListener(OnPageLoadListener pageLoadListener) {
        this.pageLoadListener = pageLoadListener;
    }

    /**
     * Returning null tells the caller to load the URL the normal way.
     */
    private WebResourceResponse forceHttpsRequest(String url) {
        return null;
    }
}
