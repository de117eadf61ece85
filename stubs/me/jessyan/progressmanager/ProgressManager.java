/*
 * Small working replacement for ProgressManager (not served in this API): with(builder) adds a
 * network interceptor that wraps each request body sent to a url with listeners, so that writing
 * the body reports its progress to the listeners added for that url (on the writing thread), and
 * a failed write reports onError.
 */
package me.jessyan.progressmanager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.jessyan.progressmanager.body.ProgressInfo;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public final class ProgressManager {
    private static final ProgressManager INSTANCE = new ProgressManager();

    private final Map<String, List<ProgressListener>> requestListeners = new HashMap<>();

    private ProgressManager() {
    }

    public static ProgressManager getInstance() {
        return INSTANCE;
    }

    public OkHttpClient.Builder with(OkHttpClient.Builder builder) {
        return builder.addNetworkInterceptor(chain -> {
            Request request = chain.request();
            List<ProgressListener> listeners = listenersFor(request.url().toString());
            if (request.body() == null || listeners.isEmpty()) {
                return chain.proceed(request);
            }
            RequestBody body = new ProgressRequestBody(request.body(), listeners);
            return chain.proceed(request.newBuilder().method(request.method(), body).build());
        });
    }

    public void addRequestListener(String url, ProgressListener listener) {
        synchronized (requestListeners) {
            List<ProgressListener> list = requestListeners.get(url);
            if (list == null) {
                list = new ArrayList<>();
                requestListeners.put(url, list);
            }
            list.add(listener);
        }
    }

    private List<ProgressListener> listenersFor(String url) {
        synchronized (requestListeners) {
            List<ProgressListener> list = requestListeners.get(url);
            return list == null ? new ArrayList<ProgressListener>() : new ArrayList<>(list);
        }
    }

    private static final class ProgressRequestBody extends RequestBody {
        private final RequestBody delegate;
        private final List<ProgressListener> listeners;

        ProgressRequestBody(RequestBody delegate, List<ProgressListener> listeners) {
            this.delegate = delegate;
            this.listeners = listeners;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long id = System.currentTimeMillis();
            final long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                private long written;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    // Each listener hears onProgress on the writing thread after every chunk
                    // written, with the running byte count. In this stub there is no throttling
                    // and no hand-off to another thread, unlike ProgressManager itself, which
                    // posts its progress reports to the main thread at a set refresh interval.
                    for (ProgressListener l : listeners) {
                        l.onProgress(new ProgressInfo(total, written));
                    }
                }
            });
            try {
                delegate.writeTo(counting);
                counting.flush();
            } catch (IOException e) {
                for (ProgressListener l : listeners) {
                    l.onError(id, e);
                }
                throw e;
            }
        }
    }
}
