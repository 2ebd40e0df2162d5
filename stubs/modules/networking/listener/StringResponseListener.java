// Part of the stand-in for the app's HTTP client library (see Networking).
package modules.networking.listener;

import modules.networking.error.NetworkError;

public interface StringResponseListener {

    void onResponse(String response);

    void onError(NetworkError error);
}
