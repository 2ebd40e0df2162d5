// Part of the stand-in for the app's HTTP client library (see Networking).
package modules.networking.listener;

import modules.networking.error.NetworkError;

import org.json.JSONObject;

public interface JsonResponseListener {

    void onResponse(JSONObject response);

    void onError(NetworkError error);
}
