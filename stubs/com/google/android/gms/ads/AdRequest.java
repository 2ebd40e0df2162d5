// Stands in for the ad network's AdRequest: an empty request, since no ad server is reached.
package com.google.android.gms.ads;

public class AdRequest {

    /**
     * The error every load ends with here: the placeholder unit id never gets an ad.
     */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
