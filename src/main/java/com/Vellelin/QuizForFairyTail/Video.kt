/*
 * Loads a rewarded video ad and reacts to its callbacks on behalf of MainActivity. videoInit must
 * run first, because it creates the lateinit ad instance, registers this object as its listener
 * and starts loading with the activity's ad request. Only a load failure and a finished video do
 * anything. A completed video swaps the ad layout for the test layout and restarts the quiz at the
 * activity's current level.
 */
package com.Vellelin.QuizForFairyTail

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener

class Video(private val activity: MainActivity): RewardedVideoAdListener {
    lateinit var mRewardedVideoAd: RewardedVideoAd
    /**
     * Stays false until the first load failure, so that first failure is silent and each later one
     * shows a connection toast.
     */
    var showAd = false

    fun videoInit(context: Context){
        MobileAds.initialize(context, object : OnInitializationCompleteListener {
            override fun onInitializationComplete(status: InitializationStatus) {
            }
        })
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context)
        // The listener is set before loadAd runs, so the callbacks for this load reach this
        // object.
        mRewardedVideoAd.rewardedVideoAdListener = this
        loadRewardedVideoAd()
    }
    private fun loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd(activity.resources.getString(R.string.video_ad),
                activity.currentAdRequest())
    }
    override fun onRewardedVideoAdLoaded() {

    }

    override fun onRewardedVideoAdOpened() {
    }

    override fun onRewardedVideoStarted() {

    }

    override fun onRewardedVideoAdClosed() {

    }

    override fun onRewarded(reward: RewardItem?) {
    }

    override fun onRewardedVideoAdLeftApplication() {

    }

    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
        if (showAd) {
            Toast.makeText(activity.applicationContext, "Не удалось загрузить видео, проверьте соединение.", Toast.LENGTH_SHORT).show()
        }
        showAd = true
    }

    /**
     * The ad layout is hidden and the test layout shown before adCounter = -1 and quiz() run for
     * activity.level.
     */
    override fun onRewardedVideoCompleted() {
        activity.findViewById<LinearLayout>(R.id.WALayout).visibility = View.GONE
        activity.findViewById<ConstraintLayout>(R.id.TestLayout).visibility = View.VISIBLE
        activity.adCounter = -1
        activity.quiz(activity.level)
    }
}
