package com.cytevo.framework.utils;

import android.app.Activity;

import com.cytevo.framework.config.AdsConfig;
import com.cytevo.framework.listeners.OnRewardedVideoCallback;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * The app's ads: banners, and one loaded interstitial and one loaded rewarded video kept for the
 * next show. Each request uses the ad units of the AdsConfig it is given; a shown ad is used up.
 */
public class AdsHandler {

    private static AdsHandler instance;

    private InterstitialAd interstitial;
    private RewardedAd rewarded;

    public static AdsHandler getInstance() {
        if (instance == null) {
            instance = new AdsHandler();
        }
        return instance;
    }

    /**
     * Starts the ads SDK. onAdColony is the app's own set-up of the AdColony network, run when cfg
     * turns that network on.
     */
    public void initialize(Activity activity, AdsConfig cfg, Runnable onAdColony) {
        MobileAds.initialize(activity);
        if (cfg.isAdColony() && onAdColony != null) {
            onAdColony.run();
        }
    }

    public void loadAdView(Activity activity, AdsConfig cfg, AdView adView) {
        adView.setAdSize(AdSize.BANNER);
        adView.loadAd(new AdRequest.Builder().build());
    }

    public boolean isInterstitialAvailable() {
        return interstitial != null;
    }

    public boolean isRewardedVideoAvailable() {
        return rewarded != null;
    }

    public void requestInterstitial(Activity activity, AdsConfig cfg) {
        if (activity == null || cfg.getInterstitialId() == null) {
            return;
        }
        InterstitialAd.load(activity, cfg.getInterstitialId(), new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitial = ad;
                    }
                });
    }

    public void showInterstitial(Activity activity, AdsConfig cfg) {
        InterstitialAd ad = interstitial;
        if (ad == null || activity == null) {
            return;
        }
        interstitial = null;
        ad.show(activity);
    }

    /** A config without a rewarded unit (null) requests nothing. */
    public void requestRewarded(Activity activity, AdsConfig cfg) {
        if (activity == null || cfg.getRewardedId() == null) {
            return;
        }
        RewardedAd.load(activity, cfg.getRewardedId(), new AdRequest.Builder().build(),
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        rewarded = ad;
                    }
                });
    }

    /**
     * Plays the loaded rewarded video. With none loaded, no activity, or a video that cannot be
     * shown, the callback hears onRewardedVideoFailed; an earned reward gives onRewardedVideoGotPrize.
     */
    public void showRewarded(Activity activity, AdsConfig cfg, OnRewardedVideoCallback callback) {
        RewardedAd ad = rewarded;
        if (ad == null || activity == null) {
            callback.onRewardedVideoFailed();
            return;
        }
        rewarded = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                callback.onRewardedVideoFailed();
            }
        });
        ad.show(activity, reward -> activity.runOnUiThread(callback::onRewardedVideoGotPrize));
    }
}
