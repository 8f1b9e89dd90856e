package com.belvovio.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the @firma storage/retrieval servlet: "op=put&id=..&dat=.." keeps dat under id,
 * "op=get&id=.." gives it back. Parameters come in the query or a form-encoded body.
 */
public class AFirmaStorageHandler implements HttpHandler {

    private final Map<String, String> stored = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        try (InputStream in = exchange.getRequestBody()) {
            parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
        }
        String id = params.get("id");
        String answer;
        int status = 200;
        if (id == null || id.isEmpty()) {
            answer = "ERR-01:=Missing id";
            status = 400;
        } else if ("put".equals(params.get("op")) && params.get("dat") != null) {
            stored.put(id, params.get("dat"));
            answer = "OK";
        } else if ("get".equals(params.get("op")) && stored.containsKey(id)) {
            answer = stored.get(id);
        } else {
            answer = "ERR-06:=Nothing stored under " + id;
            status = 404;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parse(String text, Map<String, String> into) throws IOException {
        if (text == null)
            return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }
}
