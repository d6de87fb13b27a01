/*
 * Robolectric tests of MainActivity's menus, built on the helpers in App.kt. Files written to
 * filesDir before startLevel decide where play starts; the rate-dialog tests put three scores in
 * kek.txt and then enter level 4. Opened links are read from the shadow activity's queue of
 * started intents, and the dialog is found by its fragment tag "Dialog". Consent and ad behaviour
 * is read from the log lines written by the stub SDKs.
 */
package com.Vellelin.QuizForFairyTail

import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** About, links, the rate dialog, the back button and ad consent. */
@RunWith(RobolectricTestRunner::class)
class MenuTest {
    private fun MainActivity.opened(): String {
        // nextStartedActivity removes the intent it returns, so successive calls check the links
        // in the order they were opened.
        val intent = shadowOf(this).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        return intent.dataString!!
    }

    /**
     * Gives null when no fragment has the tag Dialog, so assertNull can show that no dialog was
     * opened.
     */
    private fun MainActivity.rateDialog() =
            (supportFragmentManager.findFragmentByTag("Dialog") as DialogFragment?)?.dialog as AlertDialog?

    @Test
    fun aboutAndBack() {
        val activity = launch()
        activity.click(R.id.MainScreenAbout)
        assertTrue(activity.shown(R.id.AboutLayout))
        assertFalse(activity.shown(R.id.MainScreenLayout))
        activity.click(R.id.AboutBackButton)
        assertTrue(activity.shown(R.id.MainScreenLayout))
        activity.click(R.id.MainScreenAbout)
        activity.onBackPressed()
        assertTrue(activity.shown(R.id.MainScreenLayout))
        assertFalse(activity.shown(R.id.AboutLayout))
    }

    @Test
    fun linksOpenInTheBrowser() {
        val activity = launch()
        activity.click(R.id.MainScreenRate)
        assertEquals(activity.getString(R.string.link_to_app), activity.opened())
        activity.click(R.id.PrivacyPolicy)
        assertEquals(activity.getString(R.string.link_to_policy), activity.opened())
        activity.click(R.id.ETRateBtn)
        assertEquals(activity.getString(R.string.link_to_app), activity.opened())
        activity.click(R.id.ETMoreTest)
        assertEquals(activity.getString(R.string.link_to_developer), activity.opened())
    }

    @Test
    fun rateDialogAtLevel4UntilAnswered() {
        progressFile("kek.txt").writeText("5\n5\n5\n")
        val activity = startLevel(4)
        val dialog = activity.rateDialog()!!
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.dialog_title),
                dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals(activity.getString(R.string.dialog_msg), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        // The neutral button only closes the dialog. dialog.txt stays empty, yet the same activity
        // does not show the dialog again when level 4 is tapped a second time.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertEquals(emptyList<String>(), readFile(activity, "dialog.txt"))
        activity.onBackPressed()
        activity.tapLevel(4)
        assertNull(activity.rateDialog())

        // A new launch shows the dialog again, so the neutral choice was not saved. The positive
        // button opens the store link and writes NO, and after that a later launch shows no
        // dialog.
        val nextRun = startLevel(4)
        nextRun.rateDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(nextRun.getString(R.string.link_to_app), nextRun.opened())
        assertEquals(listOf("NO"), readFile(nextRun, "dialog.txt"))
        assertNull(startLevel(4).rateDialog())
    }

    @Test
    fun rateDialogKeptOnRecreateNegativeButtonForbidsIt() {
        progressFile("kek.txt").writeText("5\n5\n5\n")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().click(R.id.MainScreenStartButton)
        controller.get().tapLevel(4)
        // recreate() destroys and rebuilds the activity. The dialog fragment is restored with it,
        // and its negative button still writes NO.
        controller.recreate()
        controller.get().rateDialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(listOf("NO"), progressFile("dialog.txt").readLines())
    }

    @Test
    fun backButtonByScreen() {
        // Back steps from the quiz to the levels and then to the main screen. On the main screen
        // the first press only shows a toast, and the second finishes the activity.
        val activity = startLevel(1)
        activity.onBackPressed()
        assertTrue(activity.shown(R.id.LevelsLayout))
        activity.onBackPressed()
        assertTrue(activity.shown(R.id.MainScreenLayout))
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.press_again), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun consentFormOnFirstStartNonPersonalizedAfter() {
        // On the first start no status is stored, so the form is loaded and shown. The stub closes
        // it with NON_PERSONALIZED, and the banner request then carries npa=1.
        launch()
        assertEquals(listOf("loaded", "shown"), ShadowLog.getLogsForTag("ConsentForm").map { it.msg.substringBefore(',') })
        assertTrue(ShadowLog.getLogsForTag("AdView").last().msg.contains("npa=1"))
        // The log is cleared so that the checks below see only the second launch. The status
        // stored by the first launch means the form is skipped.
        ShadowLog.clear()
        startLevel(1).apply { repeat(3) { answer() } }
        assertTrue(ShadowLog.getLogsForTag("ConsentInformation").single().msg.endsWith("NON_PERSONALIZED"))
        assertTrue(ShadowLog.getLogsForTag("ConsentForm").isEmpty())
        // The three answers above are what makes the interstitial load, so each ad kind has at
        // least one request to check.
        for (tag in listOf("AdView", "RewardedVideoAd", "InterstitialAd")) {
            val loads = ShadowLog.getLogsForTag(tag)
            assertTrue(tag, loads.isNotEmpty() && loads.all { it.msg.contains("npa=1") })
        }
    }
}
