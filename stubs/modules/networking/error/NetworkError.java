// Part of the stand-in for the app's HTTP client library (see Networking): a failed request, with
// the server's answer when there was one.
package modules.networking.error;

import okhttp3.Response;

public class NetworkError extends Exception {

    private final Response response;

    public NetworkError(Response response) {
        super("HTTP " + response.code() + " from " + response.request().url());
        this.response = response;
    }

    public NetworkError(Throwable cause) {
        super(String.valueOf(cause.getMessage()), cause);
        this.response = null;
    }

    /**
     * The HTTP status, 0 without a response.
     */
    public int getErrorCode() {
        return response == null ? 0 : response.code();
    }

    public Response getResponse() {
        return response;
    }
}
