package n0;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/** Stands in for the player library's HTTP data source. */
public final class l_2 implements f_2 {
    private final b_2 settings;

    private l_2(b_2 settings) {
        this.settings = settings;
    }

    @Override
    public InputStream open(Uri uri) throws IOException {
        URL url = new URL(uri.toString());
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(settings.connectTimeoutMs);
            connection.setReadTimeout(settings.readTimeoutMs);
            settings.headers.forEach(connection::setRequestProperty);
            int code = connection.getResponseCode();
            // The JDK follows redirects within one protocol; one across http and https, here if allowed.
            String location = connection.getHeaderField("Location");
            if (code / 100 == 3 && location != null && settings.crossProtocolRedirects && redirects < 20) {
                url = new URL(url, location);
            } else if (code / 100 != 2) {
                throw new InvalidResponseCodeException(code);
            } else {
                return connection.getInputStream();
            }
        }
    }

    public static final class InvalidResponseCodeException extends IOException {
        InvalidResponseCodeException(int code) {
            super("Response code: " + code);
        }
    }

    public static final class b_2 implements f_2.a_2 {
        private final Map<String, String> headers = new HashMap<>();
        private int connectTimeoutMs;
        private int readTimeoutMs;
        private boolean crossProtocolRedirects;

        public b_2 e(Map<String, String> headers) {
            this.headers.clear();
            this.headers.putAll(headers);
            return this;
        }

        public b_2 d(int connectTimeoutMs) {
            this.connectTimeoutMs = connectTimeoutMs;
            return this;
        }

        public b_2 f(int readTimeoutMs) {
            this.readTimeoutMs = readTimeoutMs;
            return this;
        }

        public b_2 c(boolean crossProtocolRedirects) {
            this.crossProtocolRedirects = crossProtocolRedirects;
            return this;
        }

        @Override
        public f_2 a() {
            return new l_2(this);
        }
    }
}
