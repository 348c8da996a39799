package com.fenvanix.northdakotausa;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Looks up a live stream's server status page /7.html, on the stream's scheme, host and port
 * (http://h:8000/;stream.mp3 gives http://h:8000/7.html). The server sends the page only to a
 * browser's User-Agent; any other agent gets the audio stream.
 */
final class StreamInfoTask extends MetadataTask<String, StreamInfo> {

    /**
     * Results on the main thread. A failed lookup calls onError and then onStreamInfo(null).
     */
    interface Listener {
        void onStreamInfo(StreamInfo info);

        /**
         * @param url the address given to execute()
         * @param errorCode ERROR_BAD_RESPONSE and ERROR_HTTP_STATUS mean the address can never
         *        answer; ERROR_NETWORK is a passing problem
         */
        default void onError(String url, int errorCode) {
        }
    }

    // The address or answer can never give a status: a malformed address, a status line that is
    // not HTTP (e.g. "ICY 200 OK") or a body that is not the seven-field line.
    static final int ERROR_BAD_RESPONSE = -1;
    // Timeout, unknown host, refused connection: worth trying again later.
    static final int ERROR_NETWORK = -2;
    // The server answered with another status than 200, e.g. 404: it has no 7.html.
    static final int ERROR_HTTP_STATUS = -3;

    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36";
    private static final int TIMEOUT_MILLIS = 15000;
    private static final int MAX_BODY_CHARS = 8192;

    private final Listener listener;
    private String url;
    private int errorCode;

    StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            URLConnection opened = statusPage.openConnection();
            if (!(opened instanceof HttpURLConnection)) {
                errorCode = ERROR_BAD_RESPONSE;
                return null;
            }
            connection = (HttpURLConnection) opened;
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int status = connection.getResponseCode();
            if (status == -1) {
                errorCode = ERROR_BAD_RESPONSE;
                return null;
            }
            if (status != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            StringBuilder body = new StringBuilder();
            InputStream in = connection.getInputStream();
            try {
                Reader reader = new InputStreamReader(in, "UTF-8");
                char[] buffer = new char[1024];
                int n;
                while (!isCancelled() && body.length() < MAX_BODY_CHARS && (n = reader.read(buffer)) != -1) {
                    body.append(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            StreamInfo info = StreamInfo.parse(body.toString());
            if (info == null) {
                errorCode = ERROR_BAD_RESPONSE;
            }
            return info;
        } catch (MalformedURLException e) {
            errorCode = ERROR_BAD_RESPONSE;
            return null;
        } catch (IOException e) {
            errorCode = ERROR_NETWORK;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            listener.onError(url, errorCode);
        }
        listener.onStreamInfo(info);
    }
}
