// Stand-in for Fast Android Networking's request (see AndroidNetworking): runs the HTTP(S) request
// on a background thread and calls the listener back on the main thread. No answer, an HTTP error
// status or a body that does not decode is an ANError.
package com.androidnetworking.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.BitmapRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ANRequest {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final String url;
    private final String formBody;

    private ANRequest(String url, String formBody) {
        this.url = url;
        this.formBody = formBody;
    }

    public static class GetRequestBuilder {
        private final String url;

        public GetRequestBuilder(String url) {
            this.url = url;
        }

        /** Tags only name a request for cancelling, which the app never does. */
        public GetRequestBuilder setTag(Object tag) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, null);
        }
    }

    public static class PostRequestBuilder {
        private final String url;
        private final StringBuilder form = new StringBuilder();

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8));
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, form.toString());
        }
    }

    private interface Decoder<T> {
        T decode(byte[] body) throws Exception;
    }

    private interface Delivery<T> {
        void deliver(T value);
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        execute(body -> new JSONObject(new String(body, StandardCharsets.UTF_8)), listener::onResponse, listener::onError);
    }

    public void getAsBitmap(final BitmapRequestListener listener) {
        execute(body -> {
            Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
            if (bitmap == null) {
                throw new IOException("not an image");
            }
            return bitmap;
        }, listener::onResponse, listener::onError);
    }

    private <T> void execute(Decoder<T> decoder, Delivery<T> onResponse, Delivery<ANError> onError) {
        final Handler main = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            try {
                T value = decoder.decode(fetch());
                main.post(() -> onResponse.deliver(value));
            } catch (Exception e) {
                ANError error = new ANError(url + ": " + e, e);
                main.post(() -> onError.deliver(error));
            }
        });
    }

    private byte[] fetch() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (formBody != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(formBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        if (status >= 400) {
            // A status of 400 or more becomes an IOException holding only the status, and the body
            // is never read. So the ANError this stub delivers has no error code or error body,
            // unlike the library's ANError, which carries both.
            throw new IOException("HTTP " + status);
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return body.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
