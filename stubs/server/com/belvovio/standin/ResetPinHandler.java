package com.belvovio.standin;

import static com.belvovio.standin.CloudAccountHandler.send;
import static com.belvovio.standin.CloudAccountHandler.text;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the reset-PIN service (https://127.0.0.1/resetpin/[dev/|loc/]), on the cloud
 * accounts of {@link CloudAccountHandler}: "webunlock" answers whether the account can reset its
 * PIN with an OTP (it can when it has a phone for the SMS), "sendotp" sends a new OTP by "SMS",
 * "resetpin" sets the new PIN when the OTP matches. Answers {"status": "ok"|"error", "message"}.
 */
public class ResetPinHandler implements HttpHandler {

    private static final Map<String, String> OTPS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The last reset OTP "sent by SMS" to the account (the tests read the phone's SMS here). */
    public static String lastOtp(String username) {
        return OTPS.get(username);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String operation = path.substring(path.lastIndexOf('/') + 1);
        JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        String username = text(request, "username");
        int status = 200;
        String message;
        synchronized (CloudAccountHandler.class) {
            CloudAccountHandler.Account account = CloudAccountHandler.account(username, text(request, "password"));
            if (account == null) {
                status = 401;
                message = "Invalid username or password";
            } else if (operation.equals("webunlock")) {
                send(exchange, 200, String.valueOf(account.phone != null));
                return;
            } else if (operation.equals("sendotp")) {
                // No SMS is sent here: the OTP is only kept in OTPS, where lastOtp reads it.
                OTPS.put(username, String.format("%06d", RANDOM.nextInt(1000000)));
                message = "An OTP was sent to *******" + account.phone.substring(account.phone.length() - 4);
            } else if (operation.equals("resetpin")) {
                String newPin = text(request, "newPin");
                if (!OTPS.containsKey(username) || !OTPS.get(username).equals(text(request, "otp"))) {
                    status = 400;
                    message = "The OTP is not valid";
                } else if (newPin == null || newPin.length() < 6) {
                    status = 400;
                    message = "The PIN must have at least 6 digits";
                } else {
                    OTPS.remove(username);
                    account.pin = newPin;
                    account.wrongPins = 0;
                    message = "The PIN has been reset";
                }
            } else {
                status = 404;
                message = "Unknown operation " + operation;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status == 200 ? "ok" : "error");
        answer.addProperty("message", message);
        send(exchange, status, answer.toString());
    }
}
