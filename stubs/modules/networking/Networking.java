// Stands in for the app's HTTP client library, which no registry serves: the same calls, handing
// the HTTP work to OkHttp. Requests run on background threads, the higher priority first; every
// callback comes on the main thread.
package modules.networking;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import modules.networking.request.NetworkRequest;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class Networking {

    public static OkHttpClient client;
    public static final ThreadPoolExecutor executor =
            new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());

    public static void initialize(Context context) {
        client = new OkHttpClient();
    }

    public static NetworkRequest.GetRequestBuilder get(String url) {
        return new NetworkRequest.GetRequestBuilder(url);
    }

    public static NetworkRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new NetworkRequest.DownloadBuilder(url, dirPath, fileName);
    }

    public static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
