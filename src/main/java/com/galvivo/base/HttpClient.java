package com.galvivo.base;

import android.text.TextUtils;

import com.galvivo.Configuration;
import com.galvivo.ResultAPI;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * HttpURLConnection 기반 HTTP 요청.
 * <p>
 * With a listener a request runs on its own background thread and the listener is answered on
 * that thread; without one it runs on the calling thread and the response is returned.
 * The ResultAPI handed over is a success whenever the exchange completed, whatever the HTTP
 * status; a transport failure gives CommonNetworkError, still with a response object.
 */
public class HttpClient {

    /** Header carrying the hex hash of the request body when a hash type is given. */
    public static final String BODY_HASH_HEADER = "X-Body-Hash";

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";

    public enum HttpMethodType {
        GET,
        POST
    }

    public enum HttpContentType {
        JSON("application/json"),
        TEXT_PLAIN("text/plain");

        private final String value;

        HttpContentType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public interface HttpRequestListener {
        void onHttpRequest(ResultAPI result, HttpClientResponse response);
    }

    /** HTTP 응답 */
    public static class HttpClientResponse {
        /** HTTP status, or -1 when no answer arrived */
        public int code = -1;
        /** 응답 본문 (error 응답이면 error 본문), null when no answer arrived */
        public String content = null;
        /** 응답 헤더, names matched without regard to case */
        public Map<String, List<String>> headerFields = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
        public ResultAPI resultApi = new ResultAPI();

        @Override
        public String toString() {
            return "HttpClientResponse { code = " + code + ", content = " + content + ", resultApi = " + resultApi + " }";
        }
    }

    private final String url;
    private final HttpMethodType methodType;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private boolean retry = true;

    /** POST 요청 */
    public HttpClient(String url) {
        this(url, HttpMethodType.POST);
    }

    public HttpClient(String url, HttpMethodType methodType) {
        this.url = url;
        this.methodType = methodType;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /** GET: query string. POST: form-encoded body when no body is given. */
    public void addParam(String name, String value) {
        params.put(name, value);
    }

    /** With retry on (the default) a request that fails in transport is sent once more. */
    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    public void setContentTypeHeader(String contentType) {
        headers.put("Content-Type", contentType);
    }

    public void setAcceptHeader(String accept) {
        headers.put("Accept", accept);
    }

    /**
     * Sends body with the hex hash of it (by hashType) in the {@value #BODY_HASH_HEADER} header.
     */
    public HttpClientResponse requestHttp(String body, Crypto.CryptoHashType hashType, HttpRequestListener listener) {
        // A null body is hashed as an empty string. The header stays in this client's headers, so
        // a retry, or any later request on the same client, sends it again.
        addHeader(BODY_HASH_HEADER, Crypto.createHash(hashType, (body != null ? body : "").getBytes(UTF8)));
        return requestHttp(body, listener);
    }

    public HttpClientResponse requestHttp(JSONObject body, HttpRequestListener listener) {
        return requestHttp(body.toString(), listener);
    }

    /**
     * @return the response when listener is null; null otherwise (the listener gets it)
     */
    public HttpClientResponse requestHttp(final String body, final HttpRequestListener listener) {
        // Without a listener the exchange blocks the calling thread, so Android does not allow
        // this call from the main thread.
        if (listener == null) {
            return execute(body);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClientResponse response = execute(body);
                // Runs on the "HttpClient" thread, not the main thread. Callers that touch UI have
                // to post to the main thread themselves.
                listener.onHttpRequest(response.resultApi, response);
            }
        }, "HttpClient").start();
        return null;
    }

    private HttpClientResponse execute(String body) {
        HttpClientResponse response = send(body);
        // Only a transport failure is retried, so there are at most two attempts. An HTTP error
        // status counts as success and is never retried.
        if (retry && response.resultApi.isFailure()) {
            LoggerImpl.wB(null, "[HttpClient] retry " + url + " : " + response.resultApi.message);
            response = send(body);
        }
        return response;
    }

    private HttpClientResponse send(String body) {
        HttpClientResponse response = new HttpClientResponse();
        HttpURLConnection connection = null;
        try {
            String requestUrl = url;
            byte[] payload = null;
            String contentType = null;

            if (methodType == HttpMethodType.GET) {
                if (!params.isEmpty()) {
                    // Appends to a query the URL already has. For example, "…/p?a=1" with b=2
                    // becomes "…/p?a=1&b=2".
                    requestUrl += (url.contains("?") ? "&" : "?") + encodeParams();
                }
            } else if (!TextUtils.isEmpty(body)) {
                payload = body.getBytes(UTF8);
                contentType = HttpContentType.JSON.getValue();
            } else if (!params.isEmpty()) {
                payload = encodeParams().getBytes(UTF8);
                contentType = FORM_CONTENT_TYPE;
            }

            LoggerImpl.dB(null, "[HttpClient] " + methodType + " " + requestUrl);

            connection = (HttpURLConnection) new URL(requestUrl).openConnection();
            connection.setRequestMethod(methodType.name());
            // The settings are in seconds; a setting of 10 gives 10000 ms.
            connection.setConnectTimeout(Configuration.getHttpConnectTimeout() * 1000);
            connection.setReadTimeout(Configuration.getHttpReadTimeout() * 1000);
            connection.setUseCaches(false);
            // The check matches only the exact name "Content-Type", the one setContentTypeHeader
            // uses. Caller headers are applied next and override any header set here.
            if (contentType != null && !headers.containsKey("Content-Type")) {
                connection.setRequestProperty("Content-Type", contentType + "; charset=utf-8");
            }
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }

            if (payload != null) {
                connection.setDoOutput(true);
                // Sends a Content-Length of exactly payload.length bytes and streams the body
                // without buffering it.
                connection.setFixedLengthStreamingMode(payload.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(payload);
                } finally {
                    out.close();
                }
            }

            // This is where the exchange happens. An IOException from here on is reported as a
            // transport failure.
            response.code = connection.getResponseCode();
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                // The status line comes with a null name.
                if (field.getKey() != null) {
                    response.headerFields.put(field.getKey(), Collections.unmodifiableList(new ArrayList<String>(field.getValue())));
                }
            }
            // For a status of 400 or more, getInputStream would throw, so the error stream is read
            // instead. It can be null when there is no body.
            InputStream in = response.code >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
            response.content = in != null ? readAll(in) : "";
            // A new success result, whatever the status code. Callers must check code and content
            // themselves.
            response.resultApi = new ResultAPI();

            LoggerImpl.dB(null, "[HttpClient] " + response.code + " " + requestUrl);
        } catch (IOException e) {
            response.resultApi = new ResultAPI(ResultAPI.Code.CommonNetworkError, e.toString());
            LoggerImpl.wB(null, "[HttpClient] " + url + " failed : " + e);
        } finally {
            if (connection != null) {
                // Runs on failure too, so neither attempt leaves its connection open.
                connection.disconnect();
            }
        }
        return response;
    }

    private String encodeParams() throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(URLEncoder.encode(param.getKey(), "UTF-8"));
            builder.append('=');
            // A null value is sent as empty, and URLEncoder turns spaces into '+'. For example,
            // {q:"a b", n:null} becomes "q=a+b&n=".
            builder.append(URLEncoder.encode(param.getValue() != null ? param.getValue() : "", "UTF-8"));
        }
        return builder.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            // Always decoded as UTF-8, whatever charset the response declares.
            return new String(buffer.toByteArray(), UTF8);
        } finally {
            in.close();
        }
    }
}
