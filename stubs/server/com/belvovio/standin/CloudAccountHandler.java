package com.belvovio.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.ExtendedKeyUsage;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.KeyPurposeId;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the cloud signing account service (/cloud/): accounts mario.rossi, lucia.otp (SMS
 * OTP) and carla.puk (no phone, so no web unlock: its PIN is unlocked with the PUK), password
 * "cloud-secret", PIN 123456, PUK 654321, an RSA key and certificate made at start.
 * Answers {"err": null or code (2 account, 3 PIN, 4 PUK, 5 OTP, 8 PIN locked), "result": ...}.
 */
public class CloudAccountHandler implements HttpHandler {

    static final class Account {
        final String password;
        final boolean otpEnabled;
        final String phone;
        final KeyPair key;
        final X509Certificate certificate;
        String pin = "123456";
        String puk = "654321";
        int wrongPins;
        String otp;

        Account(String name, String password, boolean otpEnabled, String phone) throws Exception {
            this.password = password;
            this.otpEnabled = otpEnabled;
            this.phone = phone;
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            key = generator.generateKeyPair();
            X500Name subject = new X500Name("CN=" + name + ",O=Stand-in cloud,C=EC");
            long now = System.currentTimeMillis();
            certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
                    BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 3650L * 86400000L), subject, key.getPublic())
                    .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation))
                    .addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(
                            new KeyPurposeId[]{KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_emailProtection}))
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
        }
    }

    private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    static {
        try {
            ACCOUNTS.put("mario.rossi", new Account("mario.rossi", "cloud-secret", false, "+593991234567"));
            ACCOUNTS.put("lucia.otp", new Account("lucia.otp", "cloud-secret", true, "+593997654321"));
            ACCOUNTS.put("carla.puk", new Account("carla.puk", "cloud-secret", false, null));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The last OTP "sent by SMS" to the account (for the tests, which read the phone's SMS here). */
    public static String lastOtp(String username) {
        return ACCOUNTS.get(username).otp;
    }

    /** The account with these credentials, or null; the reset-PIN service shares the accounts. */
    static Account account(String username, String password) {
        Account account = username == null ? null : ACCOUNTS.get(username);
        return account != null && account.password.equals(password) ? account : null;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject answer = new JsonObject();
        try {
            JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            String operation = exchange.getRequestURI().getPath().replaceFirst("^/cloud/", "");
            Account account = account(text(request, "username"), text(request, "password"));
            if (account == null) throw new CloudError(2);
            answer.add("result", answer(operation, account, request));
            answer.add("err", JsonNull.INSTANCE);
        } catch (CloudError e) {
            answer.addProperty("err", e.code);
        } catch (Exception e) {
            answer.addProperty("err", 1);
        }
        send(exchange, 200, answer.toString());
    }

    /** The JSON answer (the reset-PIN service answers the same way). */
    static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static final class CloudError extends Exception {
        final int code;

        CloudError(int code) {
            this.code = code;
        }
    }

    private static synchronized JsonElement answer(String operation, Account account, JsonObject request) throws Exception {
        JsonObject result = new JsonObject();
        switch (operation) {
            case "account":
                result.addProperty("otpEnabled", account.otpEnabled);
                return result;
            case "objects":
                result.addProperty("data", Base64.getEncoder().encodeToString(account.certificate.getEncoded()));
                result.addProperty("ckaid", "01");
                result.addProperty("label", account.certificate.getSubjectX500Principal().getName());
                JsonArray list = new JsonArray();
                list.add(result);
                return list;
            case "otp":
                account.otp = String.format("%06d", RANDOM.nextInt(1000000));
                result.addProperty("number", "*******" + account.phone.substring(account.phone.length() - 4));
                return result;
            case "changepin":
                checkPin(account, text(request, "pin"));
                account.pin = newPin(request);
                return new JsonPrimitive(true);
            case "unlockpin":
                if (!account.puk.equals(text(request, "puk"))) throw new CloudError(4);
                account.pin = newPin(request);
                account.wrongPins = 0;
                return new JsonPrimitive(true);
            case "sign":
                checkPin(account, text(request, "pin"));
                String otp = account.otp;
                account.otp = null;
                if (account.otpEnabled && (otp == null || !otp.equals(text(request, "otp")))) throw new CloudError(5);
                Signature rsa = Signature.getInstance("NONEwithRSA");
                rsa.initSign(account.key.getPrivate());
                rsa.update(Base64.getMimeDecoder().decode(text(request, "data")));
                return new JsonPrimitive(Base64.getEncoder().encodeToString(rsa.sign()));
            default:
                throw new CloudError(1);
        }
    }

    private static void checkPin(Account account, String pin) throws CloudError {
        if (account.wrongPins >= 3) throw new CloudError(8);
        if (!account.pin.equals(pin)) {
            account.wrongPins++;
            throw new CloudError(account.wrongPins >= 3 ? 8 : 3);
        }
        account.wrongPins = 0;
    }

    private static String newPin(JsonObject request) throws CloudError {
        String pin = text(request, "newPin");
        if (pin == null || pin.length() < 6) throw new CloudError(1);
        return pin;
    }
}
