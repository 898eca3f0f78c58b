/*
 * Downloads HTTP resources into memory and logs each failure to analytics. fetchCached sends the
 * validators from an earlier response and returns the body with the new ETag and Last-Modified
 * values, or throws NoCacheChangeException when the server reports no change. fetchJson and its
 * two wrappers parse the body as a JSON array or object through readText. Both fetch paths read
 * the status, buffer the whole body, close the stream and disconnect in finally blocks, and wrap
 * the result in Response with the measured latency.
 */
package app.feed.cache;

import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.evvetor.busview.datafeed.ex.NoCacheChangeException;

import app.bus.UserAgent;
import app.bus.core.updater.io.SizeLimitedStream;

public class UrlLoader {
    public static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Conditional GET: pass the eTag and lastModified from an earlier TaggedInputStream, or null
     * to omit either header. A 200 yields the buffered body; a 304 throws NoCacheChangeException;
     * any other status throws IOException, and this includes redirects because they are not
     * followed.
     */
    public static Response<TaggedInputStream> fetchCached(
            String url, int maxSize, String eTag, String lastModified
    ) throws IOException, NoCacheChangeException {
        URL parsedUrl = new URL(url);
        HttpURLConnection activeConnection = null;
        // Stays 0 when the failure comes before any status is received, so those error reports
        // show status 0.
        int statusCode = 0;

        try {
            long timeStart = System.currentTimeMillis();
            activeConnection = (HttpURLConnection) parsedUrl.openConnection();
            activeConnection.setRequestProperty("User-Agent", UserAgent.userAgent);
            if (lastModified != null) {
                activeConnection.setRequestProperty("If-Modified-Since", lastModified);
            }
            if (eTag != null) {
                activeConnection.setRequestProperty("If-None-Match", eTag);
            }

            // Without the flag the connection keeps the platform default timeouts; with it both
            // are fixed at 30 seconds.
            if (BusDataRepository.remoteConfig.getBoolean("use_app_socket_timeouts")) {
                activeConnection.setReadTimeout(30000);
                activeConnection.setConnectTimeout(30000);
            }
            activeConnection.setInstanceFollowRedirects(false);
            activeConnection.setUseCaches(false);

            // The status is read before the input stream is opened, so a failure surfacing from
            // getInputStream is reported with the real status.
            statusCode = activeConnection.getResponseCode();
            SizeLimitedStream limitedStream = new SizeLimitedStream(activeConnection.getInputStream(), maxSize);

            try {
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] transferBuffer = new byte[16384];
                    int bytesRead;

                    // The whole body is drained into memory so the connection can be released in
                    // the finally blocks before the caller reads the returned stream.
                    while ((bytesRead = limitedStream.read(transferBuffer)) != -1) {
                        baos.write(transferBuffer, 0, bytesRead);
                    }

                    // Measured from before openConnection to the last byte read, so it covers the
                    // full download and not only time to first byte.
                    long loadDuration = System.currentTimeMillis() - timeStart;
                    // getHeaderField returns null for an absent header, so the returned tags may
                    // be null, and passing them back next time sends no conditional header.
                    String loadedLastModified = activeConnection.getHeaderField("Last-Modified");
                    String loadedETag = activeConnection.getHeaderField("ETag");

                    ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
                    return new Response<TaggedInputStream>(loadDuration, parsedUrl,
                            new TaggedInputStream(bais, loadedETag, loadedLastModified));
                } else if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    throw new NoCacheChangeException("Cache is valid");
                } else {
                    throw new IOException("Invalid status code. Expected 200 or 304, received " + statusCode
                            + ", URL: " + url);
                }

            } finally {
                limitedStream.source.close();
            }
        } catch (IOException e) {
            // The error is logged with whatever status was seen and then rethrown unchanged.
            reportLoadError(parsedUrl, e, statusCode);
            throw e;
        } finally {
            if (activeConnection != null) {
                activeConnection.disconnect();
            }
        }
    }

    /**
     * The timeouts are in milliseconds and only take effect when the remote config flag is set.
     */
    public static Response<JSONArray> fetchJsonArray(
            String url, int maxSize, int readTimeout, int connectTimeout
    ) throws IOException, JSONException {
        return fetchJson(url, maxSize, JSONArray.class, readTimeout, connectTimeout);
    }

    public static Response<JSONObject> fetchJsonObject(String url, int maxSize)
            throws IOException, JSONException {
        return fetchJson(url, maxSize, JSONObject.class, 30000, 30000);
    }

    public static <T> Response<T> fetchJson(
            String url, int maxSize, Class<T> valueType, int readTimeout, int connectTimeout
    ) throws IOException, JSONException {
        HttpURLConnection activeConnection = null;
        // Only the exact JSONArray class selects array parsing; every other valueType is parsed as
        // a JSONObject and cast unchecked, so callers should pass JSONArray.class or
        // JSONObject.class.
        boolean isArray = (JSONArray.class == valueType);
        URL parsedUrl = new URL(url);
        int statusCode = 0;

        try {
            long timeStart = System.currentTimeMillis();
            activeConnection = (HttpURLConnection) parsedUrl.openConnection();
            activeConnection.setRequestProperty("User-Agent", UserAgent.userAgent);
            activeConnection.setRequestProperty("Accept", "application/json, text/javascript, */*; q=0.01");

            if (BusDataRepository.remoteConfig.getBoolean("use_app_socket_timeouts")) {
                activeConnection.setReadTimeout(readTimeout);
                activeConnection.setConnectTimeout(connectTimeout);
            }
            activeConnection.setUseCaches(false);
            activeConnection.setInstanceFollowRedirects(false);

            statusCode = activeConnection.getResponseCode();
            SizeLimitedStream limitedStream = new SizeLimitedStream(activeConnection.getInputStream(), maxSize);

            try {
                if (activeConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    byte[] transferBuffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = limitedStream.read(transferBuffer)) != -1) {
                        baos.write(transferBuffer, 0, bytesRead);
                    }

                    long loadDuration = System.currentTimeMillis() - timeStart;
                    // readText decodes these bytes as UTF-8, applies maxSize again as a character
                    // count and closes bais.
                    ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
                    if (isArray) {
                        //noinspection unchecked
                        return (Response<T>) new Response<JSONArray>(loadDuration, parsedUrl,
                                new JSONArray(readText(bais, maxSize)));
                    } else {
                        //noinspection unchecked
                        return (Response<T>) new Response<JSONObject>(loadDuration, parsedUrl,
                                new JSONObject(readText(bais, maxSize)));
                    }

                } else {
                    throw new IOException("Invalid status code. Expected 200, received " + statusCode
                            + ", URL: " + url);
                }

            } finally {
                limitedStream.source.close();
            }
        } catch (IOException | JSONException e) {
            reportLoadError(parsedUrl, e, statusCode);
            throw e;
        } finally {
            if (activeConnection != null) {
                activeConnection.disconnect();
            }
        }
    }

    /**
     * Fails once more than maxLength characters have been decoded, counting chars rather than
     * bytes. With maxLength 10000, reads of 4096, 4096 and 2000 chars bring the total to 10192, so
     * the third read throws and the partial text is discarded.
     */
    public static String readText(InputStream dataStream, int maxLength) throws IOException {
        char[] transferBuffer = new char[4096];
        StringBuilder out = new StringBuilder();
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(dataStream, UTF8);
            int len, totalLen = 0;
            while ((len = reader.read(transferBuffer, 0, transferBuffer.length)) != -1) {
                if ((totalLen += len) > maxLength) {
                    throw new IOException("FIle too big");
                }
                out.append(transferBuffer, 0, len);
            }
            return out.toString();
        } finally {
            // The nested finally closes dataStream even if closing the reader throws.
            try {
                if (reader != null) {
                    reader.close();
                }
            } finally {
                if (dataStream != null) {
                    dataStream.close();
                }
            }
        }
    }

    /**
     * overhead_latency is the caller's time beyond the network: totalTime 500 ms with latency 320
     * ms gives 180 ms.
     */
    public static void reportLoadTime(Response response, String contentType, long totalTime) {
        Bundle param = new Bundle();
        param.putString("content_type", contentType);
        URL url = response.url;
        param.putString("protocol", url.getProtocol());
        param.putString("host", url.getHost());
        param.putLong("total_latency", totalTime);
        param.putLong("network_latency", response.latency);
        param.putLong("overhead_latency", totalTime - response.latency);
        BusDataRepository.analytics.logEvent("url_load_time", param);
    }

    /**
     * Only the protocol and host go into the report, not the path or query, along with the
     * exception's simple class name.
     */
    public static void reportLoadError(URL url, Exception e, int statusCode) {
        Bundle param = new Bundle();
        param.putString("protocol", url.getProtocol());
        param.putString("host", url.getHost());
        param.putInt("status_code", statusCode);
        param.putString("exception_name", e.getClass().getSimpleName());
        BusDataRepository.analytics.logEvent("url_load_error", param);
    }

    /**
     * Immutable fetch result holding the body, its source URL and the network latency in
     * milliseconds.
     */
    public static final class Response<T> {
        public final long latency;
        public final URL url;
        public final T body;

        public Response(long latency, URL url, T body) {
            this.latency = latency;
            this.url = url;
            this.body = body;
        }
    }

}
