// Stand-in for Google's Consent SDK, which is not rebuilt here: the location is never looked up, so it
// counts as unknown; the form shows nothing and closes at once as if non-personalized ads were chosen,
// and that answer is kept in SharedPreferences for the next start.
package com.google.ads.consent

import android.content.Context
import android.util.Log
import java.net.URL

/**
 * This stub has two values; the Consent SDK also has PERSONALIZED.
 */
enum class ConsentStatus { UNKNOWN, NON_PERSONALIZED }

interface ConsentInfoUpdateListener {
    fun onConsentInfoUpdated(consentStatus: ConsentStatus)
    fun onFailedToUpdateConsentInfo(errorDescription: String)
}

abstract class ConsentFormListener {
    open fun onConsentFormLoaded() {}
    open fun onConsentFormOpened() {}
    open fun onConsentFormClosed(consentStatus: ConsentStatus, userPrefersAdFree: Boolean) {}
    open fun onConsentFormError(errorDescription: String) {}
}

class ConsentInformation private constructor(context: Context) {
    private val preferences = context.getSharedPreferences("consent", Context.MODE_PRIVATE)
    val isRequestLocationInEeaOrUnknown = true

    internal var consentStatus: ConsentStatus
        get() = ConsentStatus.valueOf(preferences.getString("status", null) ?: ConsentStatus.UNKNOWN.name)
        set(value) = preferences.edit().putString("status", value.name).apply()

    /**
     * Answers at once with the stored status, whereas the Consent SDK fetches the status over the
     * network and answers asynchronously.
     */
    fun requestConsentInfoUpdate(publisherIds: Array<String>, listener: ConsentInfoUpdateListener) {
        val status = consentStatus
        Log.i("ConsentInformation", "status for ${publisherIds.joinToString()}: $status")
        listener.onConsentInfoUpdated(status)
    }

    companion object {
        fun getInstance(context: Context) = ConsentInformation(context.applicationContext)
    }
}

class ConsentForm private constructor(
        private val context: Context, private val privacyUrl: URL, private val listener: ConsentFormListener?) {
    fun load() {
        Log.i("ConsentForm", "loaded, privacy policy at $privacyUrl")
        listener?.onConsentFormLoaded()
    }

    fun show() {
        Log.i("ConsentForm", "shown, closed with ${ConsentStatus.NON_PERSONALIZED}")
        listener?.onConsentFormOpened()
        ConsentInformation.getInstance(context).consentStatus = ConsentStatus.NON_PERSONALIZED
        listener?.onConsentFormClosed(ConsentStatus.NON_PERSONALIZED, false)
    }

    class Builder(private val context: Context, private val privacyUrl: URL) {
        private var listener: ConsentFormListener? = null

        fun withListener(listener: ConsentFormListener) = apply { this.listener = listener }
        /**
         * Both option calls are ignored here; in the Consent SDK they set which choices the form
         * offers.
         */
        fun withPersonalizedAdsOption() = this
        fun withNonPersonalizedAdsOption() = this
        fun build() = ConsentForm(context, privacyUrl, listener)
    }
}
