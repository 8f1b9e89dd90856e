/*
 * Answers with a JSON list of public-service sites for the country in the query's country
 * parameter, which is URL-decoded and upper-cased; each icon is the site URL plus /favicon.ico,
 * and an absent or unknown country gets 404.
 */
package com.belvovio.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the sites-list mock the app reads at https://run.mocky.io/v3/sites?country=XX:
 * answers {"sites":[{url, icon, label}]} with the public-service sites of the asked country (the
 * icon is the site's favicon), 404 for a country it does not know.
 */
public class SitesListHandler implements HttpHandler {

    private static final Map<String, String[][]> SITES = new LinkedHashMap<>();

    static {
        SITES.put("ES", new String[][]{{"SRI", "https://www.sri.gob.ec"},
                {"Registro Civil", "https://www.registrocivil.gob.ec"}, {"IESS", "https://www.iess.gob.ec"}});
        SITES.put("IT", new String[][]{{"Agenzia delle Entrate", "https://www.agenziaentrate.gov.it"},
                {"INPS", "https://www.inps.it"}});
        SITES.put("ES_GT", new String[][]{{"SAT", "https://portal.sat.gob.gt"}});
        SITES.put("ES_PE", new String[][]{{"SUNAT", "https://www.sunat.gob.pe"}});
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String country = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("country=")) {
                country = URLDecoder.decode(pair.substring(8), "UTF-8").toUpperCase();
            }
        }
        String[][] sites = SITES.get(country);
        StringBuilder body = new StringBuilder();
        int status = 200;
        if (sites == null) {
            status = 404;
            body.append("{\"error\":\"no sites for country '").append(country.replace("\"", "")).append("'\"}");
        } else {
            body.append("{\"sites\":[");
            for (int i = 0; i < sites.length; i++) {
                body.append(i == 0 ? "" : ",").append("{\"url\":\"").append(sites[i][1])
                        .append("\",\"icon\":\"").append(sites[i][1]).append("/favicon.ico\",\"label\":\"")
                        .append(sites[i][0]).append("\"}");
            }
            body.append("]}");
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
