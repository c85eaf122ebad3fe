/*
 * Sends a POST with no body to the stored URL and keeps the outcome in fields that the getters
 * read afterwards. ExecutePostRequest sets the code and status message on every reply but the body
 * only on 200. Otherwise the body keeps its previous value, which is null on a new instance.
 */
package com.eltabex.net.dtcfix.activity.iletisim;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One blocking HTTP request to a URL that carries its parameters in the query. Call it off the
 * main thread; the code, body and status message are read after ExecutePostRequest returns.
 */
public class HttpServiceClass {

    private final String url;
    private int responseCode;
    private String response;
    private String errorMessage;

    public HttpServiceClass(String url) {
        this.url = url;
    }

    public void ExecutePostRequest() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The method has to be set before getResponseCode, which opens the connection and
            // sends the request.
            connection.setRequestMethod("POST");
            responseCode = connection.getResponseCode();
            errorMessage = connection.getResponseMessage();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                StringBuilder sb = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine strips line breaks, so a multi-line body is joined into one
                        // string without them.
                        sb.append(line);
                    }
                }
                response = sb.toString();
            }
        } finally {
            // Runs on success and on any exception, and the exception still reaches the caller.
            connection.disconnect();
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponse() {
        return response;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
