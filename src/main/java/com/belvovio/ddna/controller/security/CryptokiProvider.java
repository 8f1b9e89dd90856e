/*
 * Wraps a PKCS#11 library in a singleton that keeps one session, the chosen slot and the PIN
 * between calls. Every public operation is synchronized and starts with openSession. That call
 * loads the library, initializes it, picks an initialized token's slot and opens a read-write
 * session, but only when none is open. sign logs in as user with the PIN from setPin on each call,
 * while changePin and unlockPin close the session afterwards so the next call opens a fresh one.
 * Non-OK return values become a CryptokiException carrying the CKR code.
 */
package com.belvovio.ddna.controller.security;

import android.content.Context;

import com.belvovio.android.mwlibrary.LongRef;
import com.belvovio.android.mwlibrary.Mechanism;
import com.belvovio.android.mwlibrary.Pkcs11Exception;
import com.belvovio.android.mwlibrary.Pkcs11Factory;
import com.belvovio.android.mwlibrary.StandardPkcs11;
import com.belvovio.android.mwlibrary.Template;
import com.belvovio.android.mwlibrary.TokenInfo;
import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ddna.controller.exception.CryptokiException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * The token, through PKCS#11 ({@link StandardPkcs11}): one session on the first token of the
 * paired reader, login with the PIN set here, certificates, RSA signatures and PIN management.
 */
public class CryptokiProvider {

    /**
     * Numeric PKCS#11 values used in the calls below; each must match the standard.
     */
    private static final long CKR_OK = 0, CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x191;
    private static final long CKF_RW_SESSION = 2, CKF_SERIAL_SESSION = 4, CKF_TOKEN_INITIALIZED = 0x400;
    private static final long CKU_SO = 0, CKU_USER = 1;
    private static final long CKA_CLASS = 0, CKA_LABEL = 3, CKA_VALUE = 0x11, CKA_ID = 0x102;
    private static final long CKO_CERTIFICATE = 1, CKO_PRIVATE_KEY = 3;
    private static final long CKM_RSA_PKCS = 1;

    private static CryptokiProvider instance;

    private StandardPkcs11 pkcs11;
    private long slot;
    /**
     * -1 means no open session; openSession and closeSession both test for it.
     */
    private long session = -1;
    /**
     * The PIN stays in memory until it is replaced, and sign reads it on each call.
     */
    private String pin;

    public static synchronized CryptokiProvider getInstance() {
        if (instance == null) instance = new CryptokiProvider();
        return instance;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    /** Saves the reader to use; a new reader ends the open session. */
    public synchronized void setDevice(Context context, String deviceName) throws CryptokiException {
        StandardPkcs11 p = library(context);
        // A null name, or a reader other than the library's current one, closes the session first,
        // so the next openSession picks a slot on the new reader. The same name keeps the session
        // open.
        if (deviceName == null || !deviceName.equals(p.getDevice())) closeSession(context);
        p.setDevice(deviceName);
    }

    private StandardPkcs11 library(Context context) throws CryptokiException {
        try {
            // The field is set as a side effect, and login, find, attributes and closeSession use
            // it directly.
            return pkcs11 = Pkcs11Factory.getInstance(context);
        } catch (Pkcs11Exception e) {
            // A load failure is reported as code -1. That matches no known CKR value, so the
            // message is the token_error text with -1.
            throw new CryptokiException(-1);
        }
    }

    private static void check(int rv) throws CryptokiException {
        if (rv != CKR_OK) throw new CryptokiException(rv);
    }

    private long openSession(Context context) throws CryptokiException {
        StandardPkcs11 p = library(context);
        // An open session is reused, and the library is still fetched first so the pkcs11 field is
        // set.
        if (session != -1) return session;
        int rv = p.C_Initialize();
        // Already-initialized is accepted, so reopening after closeSession does not fail here.
        if (rv != CKR_CRYPTOKI_ALREADY_INITIALIZED) check(rv);
        LongRef count = new LongRef();
        // The first call, with a null array, only counts slots that have a token present
        // (tokenPresent true). No token gives 0xE0, the same value as
        // ErrorMessage.CKR_TOKEN_NOT_PRESENT, so the user sees the token_not_present text.
        check(p.C_GetSlotList((byte) 1, null, count));
        if (count.value() == 0) throw new CryptokiException(0xE0);
        long[] slots = new long[(int) count.value()];
        check(p.C_GetSlotList((byte) 1, slots, count));
        slot = -1;
        // Walking backwards and overwriting slot leaves the initialized token at the lowest index
        // chosen: slots [2, 5, 7] with 5 and 7 initialized give 5. A slot whose token info call
        // fails is skipped.
        for (int i = slots.length - 1; i >= 0; i--) {
            TokenInfo info = new TokenInfo();
            if (p.C_GetTokenInfo(slots[i], info) == CKR_OK && (info.flags.longValue() & CKF_TOKEN_INITIALIZED) != 0) slot = slots[i];
        }
        if (slot == -1) throw new CryptokiException(0xE0);
        LongRef handle = new LongRef();
        // PKCS#11 requires the serial flag, and read-write lets C_SetPIN and C_InitPIN run on this
        // session.
        check(p.C_OpenSession(slot, CKF_SERIAL_SESSION | CKF_RW_SESSION, null, null, handle));
        session = handle.value();
        return session;
    }

    public synchronized void closeSession(Context context) {
        // The logout result is ignored, so closing works whether or not a user is logged in.
        if (session == -1) return;
        pkcs11.C_Logout(session);
        pkcs11.C_CloseSession(session);
        session = -1;
    }

    private void login(long userType, String secret) throws CryptokiException {
        // Logging out first lets a reused session log in again without an already-logged-in error.
        // A null secret logs in with an empty PIN.
        pkcs11.C_Logout(session);
        byte[] bytes = (secret == null ? "" : secret).getBytes(StandardCharsets.UTF_8);
        check(pkcs11.C_Login(session, userType, bytes, bytes.length));
    }

    private List<Long> find(Template template) throws CryptokiException {
        check(pkcs11.C_FindObjectsInit(session, template, template.size()));
        List<Long> found = new ArrayList<>();
        long[] handles = new long[16];
        LongRef count = new LongRef();
        try {
            // Handles come in batches of 16, and a full batch means more may follow. For example,
            // 20 objects arrive as 16 then 4, and exactly 16 cost one extra empty call.
            do {
                check(pkcs11.C_FindObjects(session, handles, handles.length, count));
                for (int i = 0; i < count.value(); i++) found.add(handles[i]);
            } while (count.value() == handles.length);
        } finally {
            // The search is always finalized, so a failing C_FindObjects does not leave it active
            // on the session.
            pkcs11.C_FindObjectsFinal(session);
        }
        return found;
    }

    private Template attributes(long object, long... types) throws CryptokiException {
        Template template = new Template(types);
        // The first call, on an unallocated template, learns each attribute's length. allocate
        // then sizes the buffers, and the second call fills them.
        check(pkcs11.C_GetAttributeValue(session, object, template, types.length));
        template.allocate();
        check(pkcs11.C_GetAttributeValue(session, object, template, types.length));
        return template;
    }

    /** The first initialized token's certificates, each with its label and CKA_ID. */
    public synchronized List<CryptokiCertificate> getCertificates(Context context) throws CryptokiException, CertificateException {
        openSession(context);
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        List<CryptokiCertificate> certificates = new ArrayList<>();
        // Indexes follow the order asked for: 0 is the DER certificate, 1 the CKA_ID and 2 the
        // label, read as UTF-8.
        for (long object : find(new Template(CKA_CLASS).setLong(0, CKO_CERTIFICATE))) {
            Template t = attributes(object, CKA_VALUE, CKA_ID, CKA_LABEL);
            X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(t.getValue(0)));
            certificates.add(new CryptokiCertificate(new String(t.getValue(2), StandardCharsets.UTF_8), t.getValue(1), cert));
        }
        return certificates;
    }

    public synchronized long[] getPinLengthRange(Context context) throws CryptokiException {
        openSession(context);
        TokenInfo info = new TokenInfo();
        check(pkcs11.C_GetTokenInfo(slot, info));
        // Returned as {min, max} from the token info of the slot that openSession chose.
        return new long[]{info.ulMinPinLen.longValue(), info.ulMaxPinLen.longValue()};
    }

    /** Logs in with the PIN set and signs data (CKM_RSA_PKCS) with the private key of that CKA_ID. */
    public synchronized byte[] sign(Context context, byte[] ckaId, byte[] data) throws CryptokiException {
        openSession(context);
        // Login runs on every sign with the current pin, so a wrong or missing pin fails here,
        // before any key search.
        login(CKU_USER, pin);
        List<Long> keys = find(new Template(CKA_CLASS, CKA_ID).setLong(0, CKO_PRIVATE_KEY).set(1, ckaId));
        if (keys.isEmpty()) throw new CryptokiException(0x82); // CKR_OBJECT_HANDLE_INVALID
        // Only the first private key with a matching CKA_ID is used.
        check(pkcs11.C_SignInit(session, new Mechanism(CKM_RSA_PKCS), keys.get(0)));
        LongRef length = new LongRef();
        // The first call, with a null buffer, asks for the signature length; the second fills a
        // buffer of that size.
        check(pkcs11.C_Sign(session, data, data.length, null, length));
        byte[] signature = new byte[(int) length.value()];
        check(pkcs11.C_Sign(session, data, data.length, signature, length));
        return signature;
    }

    /** C_SetPIN on the user PIN; the session is closed so the next use logs in with the new one. */
    public synchronized void changePin(Context context, String oldPin, String newPin) throws CryptokiException {
        openSession(context);
        // Logging out puts the session in the public state, where C_SetPIN checks oldPin and
        // changes the user PIN.
        pkcs11.C_Logout(session);
        byte[] o = oldPin.getBytes(StandardCharsets.UTF_8), n = newPin.getBytes(StandardCharsets.UTF_8);
        try {
            check(pkcs11.C_SetPIN(session, o, o.length, n, n.length));
        } finally {
            // The session is closed whether or not the change succeeded.
            closeSession(context);
        }
    }

    /** Logs in as security officer with the PUK and sets a new user PIN (C_InitPIN). */
    public synchronized void unlockPin(Context context, String puk, String newPin) throws CryptokiException {
        // Closing first gives a fresh session, so a user login left by sign cannot clash with the
        // security-officer login.
        closeSession(context);
        openSession(context);
        try {
            login(CKU_SO, puk);
            byte[] n = newPin.getBytes(StandardCharsets.UTF_8);
            // C_InitPIN runs in the security-officer session just opened and replaces the user
            // PIN. Closing afterwards logs the officer out.
            check(pkcs11.C_InitPIN(session, n, n.length));
        } finally {
            closeSession(context);
        }
    }
}
