// Part of the stand-in for the app's HTTP client library (see Networking).
package modules.networking.listener;

import modules.networking.error.NetworkError;

public interface DownloadListener {

    void onDownloadComplete();

    void onError(NetworkError error);
}
