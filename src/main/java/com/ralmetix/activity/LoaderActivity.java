/*
 * Refreshes the local server list on a splash screen, then returns a result to its caller. It
 * fetches and decodes a remote timestamp. If that matches the stored one and servers already
 * exist, only the health file is downloaded; otherwise the full list is downloaded. The downloaded
 * file is copied to list.csv in the cache directory and imported row by row inside one
 * ActiveAndroid transaction. Each outcome is posted as a Message whose arg1 picks the action in
 * handler: 0 finishes as cancelled, and 3 followed by 4 saves the timestamp when needed and
 * finishes with RESULT_OK.
 */
package com.ralmetix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

import app.config.util.FileUtils;
import app.config.prefs.PrefsStore;
import app.config.util.StringCodec;
import app.serverselect.ServerSelector;
import app.telemetry.ConnectionAnalytics;

import com.activeandroid.ActiveAndroid;
import com.github.ybq.android.spinkit.SpinKitView;
import com.ralmetix.App;
import com.ralmetix.R;

import modules.networking.Networking;
import modules.networking.error.NetworkError;
import modules.networking.listener.DownloadListener;
import modules.networking.listener.DownloadProgressListener;
import modules.networking.listener.StringResponseListener;
import modules.networking.request.NetworkRequest;
import modules.networking.request.Priority;

import okhttp3.OkHttpClient;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LoaderActivity extends AppCompatActivity {

    /**
     * Decoded server timestamp; it is written under KEY_TIMESTAMP only after a full list import
     * succeeds.
     */
    public String timestamp;
    public SpinKitView progressBar;
    /**
     * Accumulated download percentage sent in arg1 1 messages; it only grows while it is at most
     * 90.
     */
    public int progress = 0;
    /**
     * True when the full list is fetched; importCsv then clears existing servers first, and case 4
     * stores the new timestamp.
     */
    public boolean listDownload = false;
    public Handler handler;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loader);
        setTitle("");

        progressBar = findViewById(R.id.mProgressBar);

        // The response is not cached, so each launch compares against the current remote
        // timestamp.
        NetworkRequest request = Networking.get(App.config.getTestTsUrl())
                .setTag(this)
                .doNotCacheResponse()
                .setPriority(Priority.MEDIUM)
                .build();

        request.getAsString(new StringResponseListener() {
            @Override
            public void onError(NetworkError e) {
                //Error occurred
                if (e.getResponse() != null)
                    ConnectionAnalytics.getInstance().logConnectionFailure(e.getResponse().request().url().toString(), e.getErrorCode());
                // The failure goes to analytics only when a response exists; arg1 0 then ends the
                // activity as cancelled, with the error string id in arg2.
                Message m = new Message();
                m.arg1 = 0;
                m.arg2 = R.string.network_error;
                handler.sendMessage(m);
            }

            @Override
            public void onResponse(String response) {
                //Request executed successfully
                try {
                    timestamp = StringCodec.decode(response);
                    ConnectionAnalytics.getInstance().logConnectionSuccess();

                    // A matching timestamp and a non-empty server table mean the stored list is
                    // current, so only the health file is fetched; a changed timestamp or an empty
                    // table forces the full list. A null decode result throws here and is handled
                    // by the catch below.
                    if (timestamp.equals(PrefsStore.getString("KEY_TIMESTAMP")) && ServerSelector.getInstance().getServerCount() > 0) {
                        listDownload = false;
                        startDownload(App.config.getTestHealthUrl(), "health.gz");
                    } else {
                        listDownload = true;
                        startDownload(App.config.getTestFileUrl(), "list.gz");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message m = new Message();
                    m.arg1 = 0;
                    m.arg2 = R.string.network_error;
                    handler.sendMessage(m);
                }
            }
        });

        handler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                // Progress (1) and row-count (2) messages match no case and fall through to return
                // true without effect.
                switch (msg.arg1) {
                    case 0:
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                        return true;
                    // Success takes two steps: the import schedules 3 after 200 ms, and 3
                    // schedules 4 after another 500 ms, so the activity closes about 700 ms after
                    // the import.
                    case 3:
                        Message m = new Message();
                        m.arg1 = 4;
                        handler.sendMessageDelayed(m, 500);
                        return true;
                    case 4:
                        // Saving only after a full list import means a failed list leaves the old
                        // timestamp, and the next launch sees a mismatch and retries the full
                        // download.
                        if (listDownload && timestamp != null)
                            PrefsStore.putString("KEY_TIMESTAMP", timestamp);
                        setResult(Activity.RESULT_OK);
                        finish();
                        return true;
                }

                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /*
     *
     *
     * Download CSV file to be used for importing servers
     * */
    public final void startDownload(String url, final String fileName) {
        // Each download gets its own client with 60-second connect, read and write timeouts, which
        // is passed to the request.
        OkHttpClient okHttpClient = new OkHttpClient();
        OkHttpClient.Builder builder = okHttpClient.newBuilder();
        builder.connectTimeout(60L, TimeUnit.SECONDS);
        builder.readTimeout(60L, TimeUnit.SECONDS);
        builder.writeTimeout(60L, TimeUnit.SECONDS);
        okHttpClient = builder.build();


        final NetworkRequest downloadRequest = Networking.download(url, getCacheDir().getPath(), fileName)
                .setTag("downloadCSV")
                .setPriority(Priority.LOW)
                .setOkHttpClient(okHttpClient)
                .build();

        downloadRequest.setDownloadProgressListener(new DownloadProgressListener() {
            @Override
            public void onProgress(long downloaded, long total) {
                // An unknown total is taken as 1200000 bytes; for example, starting at 0, a report
                // of 600000 bytes adds 600000*100/1200000 = 50.
                if (total <= 0) total = 1200000;

                if (progress <= 90)
                    progress = progress + (int) (downloaded * 100 / total);

                Message m = new Message();
                m.arg1 = 1;
                m.arg2 = progress;
                handler.sendMessage(m);
            }
        });

        downloadRequest.startDownload(new DownloadListener() {
            @Override
            public void onError(NetworkError e) {
                //download error occurred
                Message m = new Message();
                m.arg1 = 0;
                m.arg2 = R.string.network_error;
                handler.sendMessage(m);
            }

            @Override
            public void onDownloadComplete() {
                //download finished successfully
                FileUtils.copy(getCacheDir().getPath() + "/" + fileName, getCacheDir().getPath() + "/" + "list.csv");
                // Whichever file was fetched, health.gz or list.gz, is copied to list.csv and that
                // copy is imported, so both paths share one parser.
                importCsv("list.csv");
            }
        });
    }

    /*
     *
     *
     * Import downloaded CSV file to sqlite DB
     * */
    public final void importCsv(String fileName) {
        BufferedReader reader = null;
        try {
            // If the file cannot be opened, reader stays null, the csv_file_error cancel message
            // is sent, and the import block below is skipped.
            reader = new BufferedReader(new FileReader(getCacheDir().getPath().concat("/").concat(fileName)));
        } catch (IOException e) {
            e.printStackTrace();
            Message m = new Message();
            m.arg1 = 0;
            m.arg2 = R.string.csv_file_error;
            handler.sendMessage(m);
        }

        if (reader != null) {
            try {
                // The transaction begins before the servers are cleared, so the clear and every
                // inserted row are committed together.
                ActiveAndroid.beginTransaction();

                if (listDownload)
                    ServerSelector.getInstance().clearServers();

                String line;
                int count = 0;

                while ((line = reader.readLine()) != null) {
                    // The first line (count 0) is treated as a header and skipped; every later
                    // line goes to parseAndSaveServer.
                    if (count >= 1) {
                        ServerSelector.getInstance().parseAndSaveServer(line, 0);
                    }
                    count++;

                    Message m = new Message();
                    m.arg1 = 2;
                    // Counts lines read so far, header included; a header plus 3 rows ends with
                    // arg2 equal to 4.
                    m.arg2 = count;
                    handler.sendMessage(m);
                }

                // Reached only if every line parsed without throwing; otherwise endTransaction in
                // finally leaves the transaction unmarked and its changes are rolled back.
                ActiveAndroid.setTransactionSuccessful();

                Message m = new Message();
                m.arg1 = 3;
                handler.sendMessageDelayed(m, 200);

                reportServerCount();

            } catch (Exception e) {
                e.printStackTrace();
                //Show error
                Message m = new Message();
                m.arg1 = 0;
                m.arg2 = R.string.csv_file_error_parsing;
                handler.sendMessage(m);
            } finally {
                // Runs on both paths, committing when marked successful, and the reader is closed
                // afterwards.
                ActiveAndroid.endTransaction();
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public final void reportServerCount() {
        // The count is sent to analytics as a string dimension named Servers under the Total
        // servers event.
        long servers = ServerSelector.getInstance().getServerCount();
        Map<String, String> dimensions = new HashMap<>();
        dimensions.put("Servers", String.valueOf(servers));

        ConnectionAnalytics.getInstance().logCustomEvent("Total servers", dimensions);
    }
}
