// Stand-in for the Google Mobile Ads SDK's rewarded video (see ../Ads.kt): a loaded video "plays" at
// once, reporting each step of a whole viewing to its listener.
package com.google.android.gms.ads.reward

import android.util.Log
import com.google.android.gms.ads.AdRequest

class RewardItem

interface RewardedVideoAdListener {
    fun onRewardedVideoAdLoaded()
    fun onRewardedVideoAdOpened()
    fun onRewardedVideoStarted()
    fun onRewardedVideoAdClosed()
    fun onRewarded(reward: RewardItem?)
    fun onRewardedVideoAdLeftApplication()
    fun onRewardedVideoAdFailedToLoad(errorCode: Int)
    fun onRewardedVideoCompleted()
}

class RewardedVideoAd {
    var rewardedVideoAdListener: RewardedVideoAdListener? = null
    private var loaded = false

    fun loadAd(adUnitId: String, request: AdRequest) {
        loaded = true
        Log.i("RewardedVideoAd", "loaded $adUnitId, $request")
        rewardedVideoAdListener?.onRewardedVideoAdLoaded()
    }

    fun show() {
        val listener = rewardedVideoAdListener
        if (!loaded || listener == null) {
            Log.i("RewardedVideoAd", "not loaded, not shown")
            return
        }
        loaded = false
        Log.i("RewardedVideoAd", "shown to the end")
        listener.onRewardedVideoAdOpened()
        listener.onRewardedVideoStarted()
        listener.onRewardedVideoCompleted()
        listener.onRewarded(RewardItem())
        listener.onRewardedVideoAdClosed()
    }
}
