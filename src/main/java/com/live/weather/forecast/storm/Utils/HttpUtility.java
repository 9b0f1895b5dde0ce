/*
 * Fetches a URL's body as lines through one static connection that the three methods share. Calls
 * must go send, read, disconnect, and a second send before the first read replaces the connection
 * that read would use.
 */
package com.live.weather.forecast.storm.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * One GET connection at a time, kept between sendGetRequest, readMultipleLinesRespone and
 * disconnect.
 */
public class HttpUtility {
    private static HttpURLConnection httpConn;

    public static void sendGetRequest(String requestURL) throws IOException {
        // openConnection only prepares the request; it is sent when the read calls getInputStream,
        // so a bad host or port fails there rather than here.
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
    }

    /** The response body's lines; an error status throws an IOException. */
    public static String[] readMultipleLinesRespone() throws IOException {
        List<String> response = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                httpConn.getInputStream(), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
        }
        // An empty body yields an empty array, not null.
        return response.toArray(new String[0]);
    }

    public static void disconnect() {
        if (httpConn != null) {
            httpConn.disconnect();
        }
    }
}
