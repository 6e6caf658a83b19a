/*
 * Joins CSV lines into one body when constructed and posts it in upload as text/csv in UTF-8.
 * upload returns true when there is nothing to send; otherwise it returns whether the server
 * answered 200. IO failures are logged and return false.
 */
package core;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

class TraceUploader {

    private static final String LOG_TAG = "aisdk";

    private String csvBody = null;

    public TraceUploader(ArrayList<String> csvLines) {
        if (null == csvLines || csvLines.isEmpty()) {
            return;
        }

        StringBuilder builder = new StringBuilder(4096);
        Iterator<String> iter = csvLines.iterator();
        // The first line gets no separator, so CRLF appears only between lines: ["a","b"] gives
        // "a\r\nb".
        if (iter.hasNext()) {
            builder.append(iter.next());
        }
        while (iter.hasNext()) {
            builder.append("\r\n");
            builder.append(iter.next());
        }

        csvBody = builder.toString();
    }

    boolean upload() {
        if (null == csvBody || csvBody.isEmpty()) {
            return true;
        }

        boolean success = true;
        URL url;
        try {
            url = new URL("https://trace.cloud.example:444/upload");
        } catch (MalformedURLException e) {
            Logger.error(LOG_TAG, e.getMessage());
            return false;
        }

        HttpURLConnection conn = null;
        OutputStreamWriter out = null;

        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-type", "text/csv");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            // Only the connect timeout is set here.
            conn.setConnectTimeout(20000);
            conn.connect();

            out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            out.write(csvBody);
            out.flush();

            // getResponseCode completes the request. Any code other than 200, including other 2xx
            // codes, counts as a failure.
            if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
                success = false;
            }
        } catch (IOException e) {
            Logger.error(LOG_TAG, e.getMessage());
            success = false;
        } finally {
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing
                }
            }
            if (null != conn) {
                conn.disconnect();
            }
        }

        return success;
    }
}
