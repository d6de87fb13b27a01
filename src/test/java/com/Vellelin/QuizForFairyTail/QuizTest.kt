/*
 * Robolectric tests that play the quiz through MainActivity. They check what the screens show and
 * what ProgressFiles.kt writes: kek.txt holds each level's best right count and lol.txt its
 * attempts, one line per level. Some tests put values in these files before startLevel so play
 * starts at level 4. Others call setRightAnsInfo and setWrongAnsInfo directly. The expected texts
 * come from the app's Russian strings and level 1's questions.
 */
package com.Vellelin.QuizForFairyTail

import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The level list, playing, wrong answers, results and progress files. */
@RunWith(RobolectricTestRunner::class)
class QuizTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun MainActivity.fails(level: Int) = row(level).findViewById<TextView>(R.id.Level_fails).text.toString()
    private fun MainActivity.progress(level: Int) = row(level).findViewById<TextView>(R.id.Level_progress).text.toString()

    @Test
    fun levelListShowsProgressAndLocks() {
        val activity = launch()
        activity.click(R.id.MainScreenStartButton)
        assertTrue(activity.shown(R.id.LevelsLayout))
        // On a clean start level 1 is open with no tries. Level 2 gets its own hint text, and
        // level 3 gets the plain locked text.
        assertEquals("Попыток: 0", activity.fails(1))
        assertEquals("0/5", activity.progress(1))
        assertEquals("Пройдите предыдущий, чтобы открыть", activity.fails(2))
        assertEquals("Заблокирован", activity.fails(3))
        activity.tapLevel(2)
        assertTrue(activity.shown(R.id.LevelsLayout))
        activity.click(R.id.LevelsBackButton)
        assertTrue(activity.shown(R.id.MainScreenLayout))
        assertFalse(activity.shown(R.id.LevelsLayout))
    }

    @Test
    fun playingALevelSavesEachRightAnswer() {
        val activity = startLevel(1)
        assertTrue(activity.shown(R.id.TestLayout))
        assertEquals("Арифметика", activity.text(R.id.TestLevelName))
        assertEquals("1/5", activity.text(R.id.TestProgress))
        assertEquals("2 + 2 = ?", activity.text(R.id.TestQuestion))
        val buttons = listOf(R.id.TestAnsBtn1, R.id.TestAnsBtn2, R.id.TestAnsBtn3, R.id.TestAnsBtn4)
        assertEquals(listOf("4", "3", "5", "6"), buttons.map { activity.text(it) })
        // Entering level 1 already writes an attempt to lol.txt, before any answer is given.
        assertEquals(listOf("1"), progressFile("lol.txt").readLines())
        activity.answer()
        activity.answer()
        assertEquals("3/5", activity.text(R.id.TestProgress))
        assertEquals(activity.str("l_1_q_3"), activity.text(R.id.TestQuestion))
        // kek.txt holds the right answers so far: two answers give 2.
        assertEquals(listOf("2"), progressFile("kek.txt").readLines())
    }

    @Test
    fun wrongAnswerOffersRetryVideoAndBack() {
        val activity = startLevel(1)
        activity.answer()
        activity.answer(right = false)
        assertTrue(activity.shown(R.id.WALayout))
        assertTrue(activity.shown(R.id.WAwatchAd))
        // Watching the video resumes at the failed question 2. After a second wrong answer in the
        // same run the video is no longer offered.
        activity.click(R.id.WAwatchAd)
        assertTrue(activity.shown(R.id.TestLayout))
        assertEquals("2/5", activity.text(R.id.TestProgress))
        activity.answer(right = false)
        assertFalse(activity.shown(R.id.WAwatchAd))
        // Retrying restarts at question 1 and counts another attempt, 1 + 1 = 2 in lol.txt, and
        // the video button comes back for the new run.
        activity.click(R.id.WAagain)
        assertEquals("1/5", activity.text(R.id.TestProgress))
        assertEquals(listOf("2"), progressFile("lol.txt").readLines())
        activity.answer(right = false)
        assertTrue(activity.shown(R.id.WAwatchAd))
        activity.click(R.id.WAback)
        assertTrue(activity.shown(R.id.LevelsLayout))
        assertEquals("Попыток: 2", activity.fails(1))
    }

    @Test
    fun finishedLevelOpensTheNext() {
        val activity = startLevel(1)
        // Five right answers finish level 1. Because it is not the last level, the end screen
        // offers the next level and no rate button.
        repeat(5) { activity.answer() }
        assertTrue(activity.shown(R.id.ETlayout))
        assertEquals(activity.getString(R.string.test_completed), activity.text(R.id.ETText))
        assertTrue(activity.shown(R.id.ETNextBtn))
        assertFalse(activity.shown(R.id.ETRateBtn))
        activity.click(R.id.ETNextBtn)
        assertEquals(activity.str("level_2"), activity.text(R.id.TestLevelName))
        assertEquals("1/5", activity.text(R.id.TestProgress))
        activity.onBackPressed()
        assertEquals("Пройдено с 1-ой попытки", activity.fails(1))
        assertEquals("5/5", activity.progress(1))
        assertEquals("Попыток: 1", activity.fails(2))
    }

    /**
     * Writes full scores for levels 1 to 3 and the given attempt counts, then plays level 4 to its
     * end screen.
     */
    private fun finishLastLevel(attempts: String): MainActivity {
        progressFile("kek.txt").writeText("5\n5\n5\n")
        progressFile("lol.txt").writeText(attempts)
        return startLevel(4).apply { repeat(5) { answer() } }
    }

    @Test
    fun lastLevelShowsRankAndRanking() {
        val activity = finishLastLevel("1\n3\n1\n")
        assertEquals(activity.getString(R.string.game_completed), activity.text(R.id.ETText))
        assertEquals("Ваш ранг: Мастер", activity.text(R.id.ETtitle))
        // The expected 2 fits total attempts less one per level: 1 + 3 + 1, plus level 4's own 1,
        // is 6, and 6 less 4 levels is 2. The same rule gives 4 and 6 in triesTextsAndRanks.
        assertEquals("Ваши неудачные попытки - 2\n0-2 - Мастер\n3-5 - Знаток\nБольше 5 - Новичок",
                activity.text(R.id.ETRankings))
        assertTrue(activity.shown(R.id.ETRateBtn))
        assertTrue(activity.shown(R.id.ETMoreTestLayout))
        assertFalse(activity.shown(R.id.ETNextBtn))
    }

    @Test
    fun interstitialLoadsAtFourthQuizCallAndShowsAtSixth() {
        val activity = startLevel(1)
        val logsAfterEachAnswer = (1..5).map {
            activity.answer()
            ShadowLog.getLogsForTag("InterstitialAd").map { it.msg.substringBefore(' ') }
        }
        // Entering the level is the first quiz call, so answer 3 is the fourth call, when the ad
        // loads. Answer 5 is the sixth call, when the level ends and the ad is shown.
        assertEquals(listOf(listOf(), listOf(), listOf("loaded"), listOf("loaded"), listOf("loaded", "shown")),
                logsAfterEachAnswer)
    }

    @Test
    fun progressFilesKeepOneNumberALevel() {
        assertEquals(emptyList<String>(), readFile(context, "kek.txt"))
        progressFile("kek.txt").writeText("5\n3\n")
        // Level 2 holds the last line, and 2 < 3 keeps 3. Level 1 is below the last line, so that
        // call returns without writing.
        setRightAnsInfo(context, 2, 2)
        setRightAnsInfo(context, 1, 1)
        assertEquals(listOf("5", "3"), readFile(context, "kek.txt"))
        setRightAnsInfo(context, 2, 4)
        assertEquals(listOf("5", "4"), readFile(context, "kek.txt"))

        progressFile("lol.txt").writeText("2\n")
        // Level 1 already holds its maximum of 5, so the wrong answer is not counted.
        setWrongAnsInfo(context, 1, 1)
        assertEquals(listOf("2"), readFile(context, "lol.txt"))
        // lol.txt has no line for level 2 yet, so the first call appends 1. The second call finds
        // that line and adds value 1, giving 2.
        setWrongAnsInfo(context, 2, 1)
        setWrongAnsInfo(context, 2, 1)
        assertEquals(listOf("2", "2"), readFile(context, "lol.txt"))
    }

    @Test
    fun triesTextsAndRanks() {
        // Each text comes straight from LevelsListAdapter for one completed row; 1, 3 and 7 tries
        // each give a different wording.
        val texts = listOf(1, 3, 7).map { tries ->
            val level = Level().apply { locked = false; completed = true; fails = tries }
            LevelsListAdapter(arrayListOf(level)).getView(0, null, FrameLayout(context))
                    .findViewById<TextView>(R.id.Level_fails).text.toString()
        }
        assertEquals(listOf("Пройдено с 1-ой попытки", "Пройдено за 3 попытки", "Пройдено за 7 попыток"), texts)
        assertEquals("Ваш ранг: Знаток", finishLastLevel("5\n1\n1\n").text(R.id.ETtitle))
        assertEquals("Ваш ранг: Новичок", finishLastLevel("1\n1\n7\n").text(R.id.ETtitle))
    }

    @Test
    fun failedVideoLoadToastsAfterTheFirst() {
        // The failure callback is called directly on a Video built for a launched activity, with
        // no video loaded.
        val video = Video(launch())
        video.onRewardedVideoAdFailedToLoad(0)
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        video.onRewardedVideoAdFailedToLoad(0)
        assertEquals("Не удалось загрузить видео, проверьте соединение.", ShadowToast.getTextOfLatestToast())
    }
}
