/*
 * AdsHandler.showRewarded reports through this whether the video failed or earned its reward.
 */
package com.cytevo.framework.listeners;

public interface OnRewardedVideoCallback {
    void onRewardedVideoFailed();

    void onRewardedVideoGotPrize();
}
