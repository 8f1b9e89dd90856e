/*
 * Checks how Bit4idWebClient answers client-certificate requests from a page shown in
 * HomeActivity. Request records what the client does with each request, and the test polls those
 * fields while it drives the PIN screen by hand. The first host gets the token's key after the
 * PIN, a second is ignored after back is pressed, and the first host asking again gets the key
 * with no PIN screen. After the session is closed, a third host gets the key with the PIN field
 * left empty. Each key handed over must sign through the app's provider and verify with the
 * certificate handed with it.
 */
package com.belvovio.ddna.controller.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.ClientCertRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.belvovio.ddna.HomeActivity;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.testsupport.Token;
import com.belvovio.ddna.view.auth.AuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

/** A page asks the browser of HomeActivity for a client certificate. */
@RunWith(RobolectricTestRunner.class)
public class Bit4idWebClientTest {

    /**
     * A fixed RSA request on port 443 that only records the client's answer; ignore and cancel
     * both count as ignored.
     */
    static class Request extends ClientCertRequest {
        final String host;
        /**
         * Volatile so that writes from whichever thread answers are seen by the polling test.
         * proceed sets chain before key, so once key is seen non-null, chain is seen too.
         */
        volatile PrivateKey key;
        volatile X509Certificate[] chain;
        volatile boolean ignored;

        Request(String host) {
            this.host = host;
        }

        @Override public String[] getKeyTypes() { return new String[]{"RSA"}; }
        @Override public Principal[] getPrincipals() { return null; }
        @Override public String getHost() { return host; }
        @Override public int getPort() { return 443; }
        @Override public void proceed(PrivateKey key, X509Certificate[] chain) { this.chain = chain; this.key = key; }
        @Override public void ignore() { ignored = true; }
        @Override public void cancel() { ignored = true; }
    }

    @Test
    public void tokenKeySignsTheHandshakeAfterThePinAndCancelIgnores() throws Exception {
        Profile token = Token.profile();
        PrefUtils.saveProfile(token);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The client is built on the running HomeActivity, whose started intents show the PIN
        // screen.
        Bit4idWebClient client = new Bit4idWebClient(home);

        Request request = new Request("bank.example");
        client.onReceivedClientCertRequest(new WebView(home), request);
        AuthActivity auth = pinScreen(home);
        ((TextView) auth.findViewById(R.id.pin)).setText(Token.PIN);
        auth.findViewById(R.id.submit_pin).performClick();
        Token.await(() -> request.key != null);

        // The chain handed over starts with the profile's authentication certificate.
        assertEquals(token.getAuthCertificate().getX509Certificate(), request.chain[0]);
        assertSignsTheHandshake(request);

        Request other = new Request("other.example");
        client.onReceivedClientCertRequest(new WebView(home), other);
        // Pressing back on the PIN screen for another host must end that request as ignored.
        pinScreen(home).onBackPressed();
        Token.await(() -> other.ignored);

        // the host that got the key asks again: no PIN screen, and the cancel above does not count
        Request again = new Request("bank.example");
        client.onReceivedClientCertRequest(new WebView(home), again);
        Token.await(() -> again.key != null || again.ignored);
        assertFalse(again.ignored);
        assertSignsTheHandshake(again);

        // a new host, back from the home page, the PIN field left empty: the profile's stored PIN is used
        CryptokiProvider.getInstance().closeSession(home);
        Request third = new Request("third.example");
        client.onReceivedClientCertRequest(new WebView(home), third);
        pinScreen(home).findViewById(R.id.submit_pin).performClick();
        Token.await(() -> third.key != null);
        assertSignsTheHandshake(third);
    }

    /** The key handed to the page signs through the app's provider, verifiably with the certificate handed with it. */
    private static void assertSignsTheHandshake(Request request) throws Exception {
        byte[] handshake = "client hello ... server key exchange".getBytes();
        // With no provider named, the provider is chosen when initSign sees the key, so
        // getProvider after signing shows which one took the token key.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(request.key);
        signature.update(handshake);
        byte[] signed = signature.sign();
        assertEquals("Bit4id", signature.getProvider().getName());
        // Verification uses only the public certificate, through whichever provider the platform
        // picks.
        Signature verify = Signature.getInstance("SHA256withRSA");
        verify.initVerify(request.chain[0]);
        verify.update(handshake);
        assertTrue(verify.verify(signed));
    }

    private static AuthActivity pinScreen(HomeActivity home) throws InterruptedException {
        // Each round consumes one started intent and drops any that does not target AuthActivity;
        // the PIN screen is built from the match.
        Intent[] started = new Intent[1];
        Token.await(() -> {
            Intent next = shadowOf(home).getNextStartedActivity();
            if (next != null && AuthActivity.class.getName().equals(next.getComponent().getClassName())) started[0] = next;
            return started[0] != null;
        });
        return Robolectric.buildActivity(AuthActivity.class, started[0]).setup().get();
    }
}
