// Stand-in for lite-http's LiteHttp: runs requests over HttpURLConnection and reports to the
// request's HttpListener on the main looper.
package com.litesuits.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.litesuits.http.data.HttpStatus;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A request posts onStart, then runs on a daemon pool thread (executeAsync) or on the caller
 * (execute). An IOException retries until tries exceed defaultMaxRetryTimes, so 2 allows 3 tries,
 * while a status outside 200 to 299 fails at once. onSuccess or onFailure, then onEnd, are posted,
 * and a cancelled request or a null listener drops each post.
 */
public class LiteHttp {
    private static final String TAG = "LiteHttp";
    private static final int CHUNK = 32 * 1024;

    private final HttpConfig config;
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "lite-http");
            t.setDaemon(true);
            return t;
        }
    });

    protected LiteHttp(HttpConfig config) {
        this.config = config;
    }

    /**
     * Despite the Apache name, this gives the same HttpURLConnection client as the constructor.
     */
    public static LiteHttp newApacheHttpClient(HttpConfig config) {
        return new LiteHttp(config);
    }

    public HttpConfig getConfig() {
        return config;
    }

    public <T> void executeAsync(final AbstractRequest<T> request) {
        postStart(request);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                perform(request);
            }
        });
    }

    /** Runs the request on the calling thread; the listener still hears of it on the main looper. */
    public <T> Response<T> execute(AbstractRequest<T> request) {
        postStart(request);
        return perform(request);
    }

    private <T> void postStart(final AbstractRequest<T> request) {
        request.getDataParser();
        post(request, new Runnable() {
            @Override
            public void run() {
                request.getHttpListener().onStart(request);
            }
        });
    }

    private <T> Response<T> perform(final AbstractRequest<T> request) {
        final Response<T> response = new Response<T>(request);
        long start = System.currentTimeMillis();
        HttpException error = null;
        try {
            if (config.detectNetwork && !isNetworkAvailable()) {
                throw new HttpException("network is not available");
            }
            int tries = 0;
            while (true) {
                tries++;
                response.setTryTimes(tries);
                try {
                    response.setResult(connect(request, response));
                    break;
                } catch (IOException e) {
                    if (tries > config.defaultMaxRetryTimes || request.isCancelled()) {
                        throw new HttpException("connection failed: " + e, e);
                    }
                }
            }
        } catch (HttpException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new HttpException("request failed: " + e, e);
        }
        response.setException(error);
        if (config.doStatistics) {
            response.setUseTime(System.currentTimeMillis() - start);
        }
        if (config.debugged) {
            Log.d(TAG, response.toString());
        }
        final HttpException failure = error;
        post(request, new Runnable() {
            @Override
            public void run() {
                HttpListener<T> l = request.getHttpListener();
                if (failure == null) {
                    l.onSuccess(response.getResult(), response);
                } else {
                    l.onFailure(failure, response);
                }
            }
        });
        post(request, new Runnable() {
            @Override
            public void run() {
                request.getHttpListener().onEnd(response);
            }
        });
        return response;
    }

    private <T> T connect(final AbstractRequest<T> request, Response<T> response) throws IOException, HttpException {
        HttpURLConnection conn = (HttpURLConnection) new URL(request.getFullUri()).openConnection();
        try {
            conn.setConnectTimeout(config.connectTimeout);
            conn.setReadTimeout(config.socketTimeout);
            conn.setUseCaches(false);
            conn.setRequestMethod(request.getMethod().getMethodName());
            if (config.userAgent != null) {
                conn.setRequestProperty("User-Agent", config.userAgent);
            }
            byte[] body = null;
            if (request.getHttpBody() != null) {
                body = request.getHttpBody().getBytes();
                conn.setRequestProperty("Content-Type", request.getHttpBody().getContentType());
            }
            for (Map.Entry<String, String> h : request.getHeaders().entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                final long total = body.length;
                for (int off = 0; off < body.length; off += CHUNK) {
                    int n = Math.min(CHUNK, body.length - off);
                    out.write(body, off, n);
                    final long len = off + n;
                    post(request, new Runnable() {
                        @Override
                        public void run() {
                            request.getHttpListener().onUploading(request, total, len);
                        }
                    });
                }
                out.close();
            }
            int code = conn.getResponseCode();
            response.setHttpStatus(new HttpStatus(code, conn.getResponseMessage()));
            if (code < 200 || code >= 300) {
                InputStream err = conn.getErrorStream();
                if (err != null) {
                    err.close();
                }
                throw new HttpException("http status " + code + " " + conn.getResponseMessage());
            }
            InputStream in = conn.getInputStream();
            try {
                return request.getDataParser().parseNetStream(in, conn.getContentLengthLong(), charsetOf(conn.getContentType()));
            } catch (IOException e) {
                throw new HttpException("reading the answer failed: " + e, e);
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    private static String charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    return part.substring(8).replace("\"", "").trim();
                }
            }
        }
        return "UTF-8";
    }

    private boolean isNetworkAvailable() {
        Context context = config.context;
        if (context == null) {
            return true;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (RuntimeException e) {
            return true;
        }
    }

    private static <T> void post(final AbstractRequest<T> request, final Runnable callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!request.isCancelled() && request.getHttpListener() != null) {
                    callback.run();
                }
            }
        });
    }
}
