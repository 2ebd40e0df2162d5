// Part of the stand-in for the app's HTTP client library (see Networking).
package modules.networking.listener;

public interface DownloadProgressListener {

    /**
     * Bytes received so far, of totalBytes; totalBytes is 0 or less when the size is unknown.
     */
    void onProgress(long bytesDownloaded, long totalBytes);
}
