/*
 * Holds one shared interstitial ad and loads ads into it. requestInterstitial builds a default ad
 * request once and caches it, then passes it with the application context to loadInterstitial.
 * loadInterstitial creates the ad and sets its unit id on first use, then sets the listener and
 * starts a load.
 */
package app.ads;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ralmetix.App;

public class InterstitialAdManager {
    public static InterstitialAdManager instance;

    public InterstitialAd interstitialAd;

    public AdRequest adRequest;

    public InterstitialAdManager() {
    }

    public static InterstitialAdManager getInstance() {
        if (instance == null) {
            instance = new InterstitialAdManager();
        }

        return instance;
    }

    public final InterstitialAd loadInterstitial(Context context, AdRequest adRequest, AdListener listener) {

        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        }

        // Each call replaces the listener, so only the latest caller receives the ad's events.
        interstitialAd.setAdListener(listener);
        interstitialAd.loadAd(adRequest);
        return interstitialAd;
    }

    public InterstitialAd requestInterstitial(AdListener listener) {

        if (adRequest == null) {
        adRequest = new AdRequest.Builder()
                .build();
        }
        return loadInterstitial(App.getInstance(), adRequest, listener);

    }

}
