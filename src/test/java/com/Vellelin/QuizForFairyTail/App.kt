/*
 * Runs the app under Robolectric and drives it as a user would. launch resolves the launcher
 * intent, checks that it names MainActivity and builds that activity. The MainActivity extensions
 * click views, read texts and string resources, and tap rows of LevelsList. Each action ends with
 * idle, so work posted to the main looper has run before a test asserts.
 */
package com.Vellelin.QuizForFairyTail

import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

// Test helpers: start the app as the launcher does and work its screen as a user would.

fun launch(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, intent.component!!.className)
    // setup() takes the activity through create, start and resume, so its views exist before a
    // test touches them.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

fun startLevel(level: Int) = launch().apply {
    click(R.id.MainScreenStartButton)
    tapLevel(level)
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun progressFile(name: String) = File(RuntimeEnvironment.getApplication().filesDir, name)

fun MainActivity.click(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun MainActivity.str(name: String) = getString(resources.getIdentifier(name, "string", packageName))

/**
 * Asks the adapter for the view at position level-1 with no view to reuse, so a row can be read
 * whether or not it is on screen.
 */
fun MainActivity.row(level: Int): View {
    val list = findViewById<ListView>(R.id.LevelsList)
    return list.adapter.getView(level - 1, null, list)
}

fun MainActivity.tapLevel(level: Int) {
    val list = findViewById<ListView>(R.id.LevelsList)
    list.performItemClick(row(level), level - 1, list.getItemIdAtPosition(level - 1))
    idle()
}

/** Taps the right answer to the shown question, or the next button after it. */
fun MainActivity.answer(right: Boolean = true) {
    val question = text(R.id.TestProgress).substringBefore('/')
    // The right button's number comes from the string resource r_<level>_<question>, where level
    // is the activity's level property; question 3 of level 1 reads r_1_3.
    val rightButton = str("r_${level}_$question").toInt()
    // A wrong choice is the next button, wrapping round: right button 2 gives 3, and right button
    // 4 gives 4 % 4 + 1 = 1.
    val button = if (right) rightButton else rightButton % 4 + 1
    click(resources.getIdentifier("TestAnsBtn$button", "id", packageName))
}
