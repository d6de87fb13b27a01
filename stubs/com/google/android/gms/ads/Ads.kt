// Stand-in for the Google Mobile Ads SDK, which is not rebuilt here: it shows no ads and reaches no
// network, it only logs what it is asked to do, so that the app's code runs.
package com.google.android.gms.ads

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.util.Log
import android.view.View
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.reward.RewardedVideoAd

class AdRequest private constructor(private val networkExtras: Map<Class<*>, Bundle>) {
    override fun toString() = "request with network extras $networkExtras"

    class Builder {
        private val networkExtras = HashMap<Class<*>, Bundle>()

        fun addNetworkExtrasBundle(adapter: Class<*>, extras: Bundle): Builder {
            networkExtras[adapter] = extras
            return this
        }

        fun build() = AdRequest(networkExtras)
    }
}

object MobileAds {
    fun initialize(context: Context, appId: String) {
        Log.i("MobileAds", "initialized for $appId")
    }

    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        Log.i("MobileAds", "initialized")
        listener.onInitializationComplete(InitializationStatus())
    }

    fun getRewardedVideoAdInstance(context: Context): RewardedVideoAd = RewardedVideoAd()
}

/** A banner's place: a plain view that takes a request and shows nothing. */
class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(request: AdRequest) {
        Log.i("AdView", "banner loaded, $request")
    }
}

class InterstitialAd(context: Context) {
    var adUnitId: String = ""
    private var loaded = false

    fun loadAd(request: AdRequest) {
        loaded = true
        Log.i("InterstitialAd", "loaded $adUnitId, $request")
    }

    fun show() {
        Log.i("InterstitialAd", if (loaded) "shown $adUnitId" else "not loaded, not shown")
        loaded = false
    }
}
