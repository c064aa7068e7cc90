// Stand-in for the IntelliJ Platform: plain HTTP requests over java.net.
package com.intellij.util.io;

import com.intellij.openapi.progress.ProgressIndicator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

public final class HttpRequests {
    private HttpRequests() {}

    public static RequestBuilder request(String url) { return new RequestBuilder(url, null); }

    public static RequestBuilder post(String url, String contentType) { return new RequestBuilder(url, contentType); }

    public interface Request {
        URLConnection getConnection() throws IOException;

        /** The response body; an error status throws {@link HttpStatusException}. */
        InputStream getInputStream() throws IOException;

        void write(String data) throws IOException;
    }

    public interface RequestProcessor<T> {
        T process(Request request) throws IOException;
    }

    public static final class HttpStatusException extends IOException {
        /**
         * Unlike the platform's exception, this one keeps the status and URL only in its message,
         * with no getters.
         */
        public HttpStatusException(String message, int statusCode, String url) {
            super(message + ": " + statusCode + " " + url);
        }
    }

    public static final class RequestBuilder {
        private final String url;
        private final String contentType;
        private String userAgent;

        private RequestBuilder(String url, String contentType) {
            this.url = url;
            this.contentType = contentType;
        }

        public RequestBuilder productNameAsUserAgent() {
            // A fixed string here, while the platform sends the product's name and version.
            userAgent = "IntelliJ Platform stand-in";
            return this;
        }

        public <T> T connect(RequestProcessor<T> processor) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(60_000);
            if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
            if (contentType != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
            }
            try {
                return processor.process(new Request() {
                    @Override public URLConnection getConnection() { return connection; }

                    @Override public InputStream getInputStream() throws IOException {
                        int status = connection.getResponseCode();
                        if (status >= 400) throw new HttpStatusException("Request failed with status", status, url);
                        return connection.getInputStream();
                    }

                    @Override public void write(String data) throws IOException {
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(data.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                });
            } finally {
                connection.disconnect();
            }
        }

        /** Reads the whole body; the indicator, when given, may cancel before the read. */
        public byte[] readBytes(ProgressIndicator indicator) throws IOException {
            return connect(request -> {
                // Checked once before reading here, while the platform also checks the indicator
                // and reports progress while the body is read.
                if (indicator != null) indicator.checkCanceled();
                try (InputStream in = request.getInputStream()) {
                    return in.readAllBytes();
                }
            });
        }
    }
}
