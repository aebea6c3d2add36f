package com.cytevo.framework.config;

/**
 * The ad units a screen asks AdsHandler for: the interstitial unit, the rewarded unit (null when
 * the screen shows no rewarded video) and the mediation networks it turns on.
 */
public class AdsConfig {
    private final String interstitialId;
    private final String rewardedId;
    private boolean appLovin;
    private boolean adColony;
    private boolean unityAds;
    private boolean tapJoy;
    private String[] vunglePlacements;

    public AdsConfig(String interstitialId, String rewardedId) {
        this.interstitialId = interstitialId;
        this.rewardedId = rewardedId;
    }

    public String getInterstitialId() {
        return interstitialId;
    }

    public String getRewardedId() {
        return rewardedId;
    }

    public void setAppLovin() {
        appLovin = true;
    }

    public void setAdColony() {
        adColony = true;
    }

    public boolean isAdColony() {
        return adColony;
    }

    public void setUnityads() {
        unityAds = true;
    }

    public void setTapJoy() {
        tapJoy = true;
    }

    public void setVungle(String[] placementIds) {
        vunglePlacements = placementIds;
    }
}
