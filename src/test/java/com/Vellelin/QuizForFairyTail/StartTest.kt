/*
 * Launches MainActivity on a fixed 360x640 dp xhdpi screen with native graphics. It checks that
 * only the main screen is visible, that the banner asked for non-personalized ads and that the
 * rewarded video was loaded once. It then draws the window into a bitmap and saves it as a PNG.
 */
package com.Vellelin.QuizForFairyTail

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File

/** The start: the launcher's intent opens the main screen; what it shows goes to target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {
    @Test
    fun launcherShowsMainScreen() {
        val activity = launch()
        idle()
        assertFalse(activity.supportActionBar!!.isShowing)
        assertTrue(activity.shown(R.id.MainScreenLayout))
        for (id in listOf(R.id.AboutLayout, R.id.LevelsLayout, R.id.TestLayout, R.id.WALayout, R.id.ETlayout)) {
            assertFalse(activity.shown(id))
        }
        assertTrue(ShadowLog.getLogsForTag("AdView").last().msg.contains("npa=1"))
        assertEquals(1, ShadowLog.getLogsForTag("RewardedVideoAd").size)

        val view = activity.window.decorView
        // At xhdpi one dp is two pixels, so the bitmap is 720 pixels wide.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
