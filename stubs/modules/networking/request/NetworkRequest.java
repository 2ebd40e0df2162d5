// Part of the stand-in for the app's HTTP client library (see Networking): one GET or download,
// built by its builder and run through OkHttp.
package modules.networking.request;

import modules.networking.Networking;
import modules.networking.error.NetworkError;
import modules.networking.listener.DownloadListener;
import modules.networking.listener.DownloadProgressListener;
import modules.networking.listener.JsonResponseListener;
import modules.networking.listener.StringResponseListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkRequest {

    /**
     * The work of a request, queued by its priority.
     */
    public interface Work {
        void run() throws IOException, NetworkError, JSONException;
    }

    public interface ErrorListener {
        void onError(NetworkError error);
    }

    public final Request request;
    public final Priority priority;
    public final OkHttpClient client;
    public final File file;
    public DownloadProgressListener progressListener;

    public NetworkRequest(Request request, Priority priority, OkHttpClient client, File file) {
        this.request = request;
        this.priority = priority;
        this.client = client;
        this.file = file;
    }

    public void getAsJSONObject(final JsonResponseListener listener) {
        submit(() -> {
            JSONObject json = new JSONObject(body());
            Networking.onMainThread(() -> listener.onResponse(json));
        }, listener::onError);
    }

    public void getAsString(final StringResponseListener listener) {
        submit(() -> {
            String text = body();
            Networking.onMainThread(() -> listener.onResponse(text));
        }, listener::onError);
    }

    public NetworkRequest setDownloadProgressListener(DownloadProgressListener listener) {
        this.progressListener = listener;
        return this;
    }

    /**
     * Writes the body to the builder's dirPath/fileName.
     */
    public void startDownload(final DownloadListener listener) {
        submit(() -> {
            try (Response response = execute(); InputStream in = response.body().byteStream();
                 OutputStream out = new FileOutputStream(file)) {
                long total = response.body().contentLength();
                long done = 0;
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    done += read;
                    final long sofar = done;
                    if (progressListener != null) {
                        Networking.onMainThread(() -> progressListener.onProgress(sofar, total));
                    }
                }
            }
            Networking.onMainThread(listener::onDownloadComplete);
        }, listener::onError);
    }

    public Response execute() throws IOException, NetworkError {
        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new NetworkError(response);
        }
        return response;
    }

    public String body() throws IOException, NetworkError {
        try (Response response = execute()) {
            return response.body().string();
        }
    }

    /**
     * Runs the work off the main thread; an I/O failure, a non-2xx answer or a body that doesn't
     * parse reaches onError on the main thread.
     */
    public void submit(final Work work, final ErrorListener onError) {
        Networking.executor.execute(new Queued(priority) {
            @Override
            public void run() {
                try {
                    work.run();
                } catch (NetworkError e) {
                    Networking.onMainThread(() -> onError.onError(e));
                } catch (IOException | JSONException e) {
                    NetworkError error = new NetworkError(e);
                    Networking.onMainThread(() -> onError.onError(error));
                }
            }
        });
    }

    /**
     * A queued run, ordered by priority, the higher first.
     */
    public abstract static class Queued implements Runnable, Comparable<Queued> {
        public final Priority priority;

        public Queued(Priority priority) {
            this.priority = priority;
        }

        @Override
        public int compareTo(Queued other) {
            return other.priority.compareTo(priority);
        }
    }

    public static class GetRequestBuilder {
        public final Request.Builder request;
        public Priority priority = Priority.MEDIUM;

        public GetRequestBuilder(String url) {
            request = new Request.Builder().url(url);
        }

        public GetRequestBuilder setTag(Object tag) {
            request.tag(tag);
            return this;
        }

        public GetRequestBuilder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        /**
         * The answer must come from the server, never from a cache.
         */
        public GetRequestBuilder doNotCacheResponse() {
            request.cacheControl(CacheControl.FORCE_NETWORK);
            return this;
        }

        public NetworkRequest build() {
            return new NetworkRequest(request.build(), priority, Networking.client, null);
        }
    }

    public static class DownloadBuilder {
        public final Request.Builder request;
        public final File file;
        public Priority priority = Priority.MEDIUM;
        public OkHttpClient client = Networking.client;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            request = new Request.Builder().url(url);
            file = new File(dirPath, fileName);
        }

        public DownloadBuilder setTag(Object tag) {
            request.tag(tag);
            return this;
        }

        public DownloadBuilder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public DownloadBuilder setOkHttpClient(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public NetworkRequest build() {
            return new NetworkRequest(request.build(), priority, client, file);
        }
    }
}
