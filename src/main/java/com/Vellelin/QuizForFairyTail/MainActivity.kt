/*
 * Runs a single-screen quiz game whose menu, about, level list, question, wrong-answer and
 * end-of-test panels are layouts that are shown or hidden by toggling visibility. Question text,
 * answers, correct-answer indices, level names and rank tables are all string resources looked up
 * by names built from the level and question number. A run goes startQuiz, then quiz() once per
 * correct answer, then openTestResultScreen, with shared counters reset at each start or retry.
 * Ads run alongside: a consent check may switch every request to non-personalized, the banner
 * loads at start, an interstitial is loaded and shown on a cycle of quiz() calls, and a rewarded
 * video offers one second chance per run. backButtonMode records which panel is active so
 * onBackPressed knows where to go.
 */
package com.Vellelin.QuizForFairyTail

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import java.net.URL

class MainActivity : AppCompatActivity() {

	/**
	 * Holds a bare Activity until onCreate assigns this; getStr, the consent code and the question
	 * views all go through it, so it must be reassigned before any of them run.
	 */
	private var activity: Activity = Activity()
	/**
	 * Number of questions shown so far in the current run; quiz() increments it before displaying,
	 * so it equals the 1-based index of the visible question.
	 */
	private var questionNum: Int = 0
	/**
	 * 1-based number of the level being played, set by quiz() and used to build resource keys and
	 * to pick the next level.
	 */
	var level: Int = 0
	private var rightAnswers: Int = 0
	private var wrongAnswers: Int = 0
	private lateinit var mInterstitialAd: InterstitialAd
	/**
	 * Wraps the rewarded video that the wrong-answer screen's watch-ad button plays.
	 */
	private lateinit var showvid: Video
	/**
	 * Time in milliseconds of the last back press on the main menu, compared by doSmartExit.
	 */
	private var back_pressed: Long = 0

	//переменная показывающая в каком окне находится пользователь и что
	//делать при нажатии кнопки назад
	private var backButtonMode: Int = 0

	//функция срабатывающая при создании
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_main)
		supportActionBar?.hide()

		// Must come before updateConsentInfo, which passes activity to the consent APIs.
		activity = this
		updateConsentInfo()
		adsInit()

		// The app opens on the main menu, where back needs a double press to exit.
		backButtonMode = 1
		setMainScreenButtons()
		setConstOnClickButtons()
		setQuizStarters()
	}

	/**
	 * The banner loads here with whatever currentAdRequest returns at this moment; the
	 * interstitial is only created here, and quiz() loads it later.
	 */
	private fun adsInit(){
		showvid = Video(this)
		MobileAds.initialize(this, resources.getString(R.string.app_id))
		var adRequest = currentAdRequest()

		findViewById<AdView>(R.id.adView).loadAd(adRequest)

		mInterstitialAd = InterstitialAd(this)
		mInterstitialAd.adUnitId = resources.getString(R.string.full_screen_ad)

		showvid.videoInit(applicationContext)
	}

	//расставляет onClickListeners на кнопки главного меню
	private fun setMainScreenButtons() {
		findViewById<Button>(R.id.MainScreenAbout).setOnClickListener{
			findViewById<LinearLayout>(R.id.MainScreenLayout).visibility = View.GONE
			findViewById<ConstraintLayout>(R.id.AboutLayout).visibility = View.VISIBLE
			// Mode 0 makes back return to the main menu.
			backButtonMode = 0
		}
		findViewById<Button>(R.id.MainScreenRate).setOnClickListener{
			openWebURL(resources.getString(R.string.link_to_app))
		}
		findViewById<Button>(R.id.PrivacyPolicy).setOnClickListener{
			openWebURL(resources.getString(R.string.link_to_policy))
		}
		findViewById<Button>(R.id.MainScreenStartButton).setOnClickListener{
			returnToLevels()
		}
	}

	//расставляет onClick кнпоки отвечающие за старт тестов
	private fun setQuizStarters() {
		// Resets all per-run state; adCounter is set to -1 so the first quiz() call brings it to
		// 0. The rate dialog is offered after starting the levels listed in showRateDialog.
		fun startQuiz(i: Int) {
			adCounter = -1
			rightAnswers = 0
			wrongAnswers = 0
			questionNum = 0
			setWrongAnsInfo(applicationContext, i, 1)
			backButtonMode = 2
			quiz(i)
			if (showRateDialog.contains(i)) {
				showDialog()
			}
		}
		// Only rows whose Level_fails text contains one of the two words start a level; other rows
		// ignore clicks. The list position is 0-based, so position 2 starts level 3.
		findViewById<ListView>(R.id.LevelsList)
				.setOnItemClickListener { parent, view, position, id ->
					if (view.findViewById<TextView>(R.id.Level_fails).text.contains("Попыток")
							|| view.findViewById<TextView>(R.id.Level_fails).text.contains("Пройден")
					) {
						findViewById<LinearLayout>(R.id.LevelsLayout).visibility = View.GONE
						findViewById<ConstraintLayout>(R.id.TestLayout).visibility = View.VISIBLE
						startQuiz(position + 1)
					}
				}
		findViewById<Button>(R.id.ETNextBtn).setOnClickListener{
				findViewById<ConstraintLayout>(R.id.TestLayout).visibility = View.VISIBLE
				findViewById<LinearLayout>(R.id.ETlayout).visibility = View.GONE
				// Starts the level after the one just completed.
				startQuiz(level + 1)
		}
	}

	private fun setConstOnClickButtons() {
		findViewById<Button>(R.id.AboutBackButton).setOnClickListener{
			returnToMainPage()
		}
		findViewById<Button>(R.id.LevelsBackButton).setOnClickListener{
			returnToMainPage()
		}
		findViewById<Button>(R.id.ETBackBtn).setOnClickListener{
			returnToLevels()
		}
		findViewById<Button>(R.id.WAback).setOnClickListener{
			returnToLevels()
		}
		findViewById<Button>(R.id.ETRateBtn).setOnClickListener{
			openWebURL(resources.getString(R.string.link_to_app))
		}
		findViewById<Button>(R.id.ETMoreTest).setOnClickListener{
			openWebURL(resources.getString(R.string.link_to_developer))
		}
	}

	/**
	 * If no installed app can handle the view intent, startActivity throws
	 * ActivityNotFoundException.
	 */
	private fun openWebURL(inURL: String) {
		startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(inURL)))
	}

	/**
	 * Assigned only by buildConsentForm, which has to run before form.load().
	 */
	private lateinit var form : ConsentForm
	/**
	 * Acts only when the request location is in the EEA or unknown: a non-personalized status
	 * switches ads to non-personalized requests, and an unknown status loads the consent form,
	 * which then shows itself. A personalized status, a location outside the EEA, or a failed
	 * update all leave the default request in use.
	 */
	private fun updateConsentInfo() {
		val consentInformation = ConsentInformation.getInstance(activity)
		val publisherIds = arrayOf(getString(R.string.pub_id_consent))
		consentInformation.requestConsentInfoUpdate(publisherIds, object : ConsentInfoUpdateListener {
			override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
				val consentInfo = ConsentInformation.getInstance(applicationContext)
				val inEea = consentInfo.isRequestLocationInEeaOrUnknown
				if (inEea) {
					if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
						buildAdRequestForNonPersonalized()
					} else if (consentStatus == ConsentStatus.UNKNOWN) {
						buildConsentForm()
						form.load()
					}
				}
			}

			override fun onFailedToUpdateConsentInfo(errorDescription: String) {
				// User's consent status failed to update.
			}
		})
	}

	// Set once consent calls for non-personalized ads.
	private var nonPersonalizedAdRequest: AdRequest? = null

	// The request for every banner, interstitial and rewarded video load.
	fun currentAdRequest(): AdRequest = nonPersonalizedAdRequest ?: AdRequest.Builder().build()

	/**
	 * The "npa" = "1" extra is the AdMob flag for non-personalized ads. The banner is reloaded
	 * right away so it uses the new request.
	 */
	private fun buildAdRequestForNonPersonalized() {
		val extras = Bundle()
		extras.putString("npa", "1")
		nonPersonalizedAdRequest = AdRequest.Builder()
				.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
				.build()
		findViewById<AdView>(R.id.adView).loadAd(currentAdRequest())
	}

	private fun buildConsentForm() {
		val privacyUrl = URL(getString(R.string.link_to_policy))
		// The form offers both the personalized and the non-personalized option; only a
		// non-personalized choice changes the ad request.
		form = ConsentForm.Builder(activity, privacyUrl)
				.withListener(object : ConsentFormListener() {
					// show() is called only from the load callback, because the form cannot be
					// displayed before loading finishes.
					override fun onConsentFormLoaded() {
						// Consent form loaded successfully.
						form.show()
					}
					override fun onConsentFormOpened() {
						// Consent form was displayed.
					}
					override fun onConsentFormClosed(
							consentStatus: ConsentStatus, userPrefersAdFree: Boolean) {
						if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
							buildAdRequestForNonPersonalized()
						}
					}
					
					override fun onConsentFormError(errorDescription: String) {
						// Consent form error.
					}
				})
				.withPersonalizedAdsOption()
				.withNonPersonalizedAdsOption()
				.build()
	}

	// функция запускающая тест
	fun quiz(level: Int ) {
		// QA_<level> holds the question count, so a non-numeric value throws
		// NumberFormatException.
		val howQuestions: Int = getStr("QA_$level").toInt()
		this.level = level
		// adCounter counts quiz() calls since the last interstitial. With distanceBetweenAds = 5,
		// the ad is loaded when adCounter reaches 3 and shown at 5, so it has two questions' time
		// to load before show().
		adCounter++
		if (adCounter == distanceBetweenAds-2) {
			val adRequest = currentAdRequest()
			mInterstitialAd.loadAd(adRequest)
		}
		// The counter resets to 0 rather than -1, so each later cycle again loads on the third
		// call and shows on the fifth.
		if (adCounter >= distanceBetweenAds) {
			adCounter = 0
			mInterstitialAd.show()
		}
		// With QA = 10, calls with questionNum 0 through 9 show questions 1 to 10, and the
		// eleventh call, after the tenth correct answer, opens the result screen.
		if (questionNum < howQuestions) {
			questionNum++
			findViewById<TextView>(R.id.TestProgress).text = "$questionNum/$howQuestions"
			findViewById<TextView>(R.id.TestLevelName).text = getStr("level_$level")
			// The correct answer is stored as a 1-based button index in r_<level>_<question>.
			val rightAns: Int = getStr("r_${level}_$questionNum").toInt()
			activity.findViewById<TextView>(R.id.TestQuestion).text = getStr("l_${level}_q_$questionNum")
			for (i in 0..3) {
				// The buttons are found by reflection on R.id as TestAnsBtn1 to TestAnsBtn4. The
				// loop index is 0-based, so it is shifted by one to match the resource names and
				// rightAns.
				activity.findViewById<Button>(R.id::class.java.getField("TestAnsBtn${i + 1}").get(null) as Int).text =
						getStr("l_${level}_a_${questionNum}_${i + 1}")
				// Each question replaces the listener, so every click checks the current
				// question's rightAns.
				activity.findViewById<Button>(R.id::class.java.getField("TestAnsBtn${i + 1}").get(null) as Int).setOnClickListener{
					testButtonClick(i, rightAns)
				}
			}
		} else {
			// Resets the ad cycle so the end of a run does not count toward the next interstitial.
			adCounter = -1
			openTestResultScreen()
		}
	}

	/**
	 * A correct answer records the run's right-answer count and goes straight to the next
	 * question. A wrong answer swaps to the wrong-answer panel and rewires its two buttons for
	 * this level.
	 */
	private fun testButtonClick(i: Int, rightAns: Int) {
		if (i + 1 == rightAns) {
			rightAnswers++
			setRightAnsInfo(applicationContext, level, rightAnswers)
			quiz(level)
		} else {
			wrongAnswers++
			findViewById<ConstraintLayout>(R.id.TestLayout).visibility = View.GONE
			findViewById<LinearLayout>(R.id.WALayout).visibility = View.VISIBLE
			// Mode 0 means back from the wrong-answer panel goes to the main menu, not the level
			// list.
			backButtonMode = 0
			// Retrying restarts the level from question 1 with fresh counters, the same as
			// startQuiz apart from the rate dialog.
			findViewById<Button>(R.id.WAagain).setOnClickListener{
				setWrongAnsInfo(applicationContext, level, 1)
				adCounter = -1
				findViewById<ConstraintLayout>(R.id.TestLayout).visibility = View.VISIBLE
				findViewById<LinearLayout>(R.id.WALayout).visibility = View.GONE
				rightAnswers = 0
				wrongAnswers = 0
				questionNum = 0
				backButtonMode = 2
				quiz(level)
			}
			findViewById<Button>(R.id.WAwatchAd).setOnClickListener{
				// Steps questionNum back by one, so the next quiz() call shows the missed question
				// again instead of the one after it.
				questionNum = questionNum - 1
				showvid.mRewardedVideoAd.show()
				showvid.videoInit(applicationContext)
			}
			// wrongAnswers is reset only by startQuiz and the retry button, so the second-chance
			// video is offered only for the first miss of a run.
			if (wrongAnswers == 1) {
				findViewById<Button>(R.id.WAwatchAd).visibility = View.VISIBLE
			} else {
				findViewById<Button>(R.id.WAwatchAd).visibility = View.INVISIBLE
			}
		}
	}
	//открывает страниу успешного завершения теста
	private fun openTestResultScreen() {
		// Passes -1 to setWrongAnsInfo, unlike the 1 passed when a run starts or restarts.
		setWrongAnsInfo(applicationContext, level, -1)
		findViewById<ConstraintLayout>(R.id.TestLayout).visibility = View.GONE
		findViewById<LinearLayout>(R.id.ETlayout).visibility = View.VISIBLE
		findViewById<TextView>(R.id.ETtitle).text = getRank(level)
		findViewById<TextView>(R.id.ETText).text = getTextForET(level)
		// After the last level there is no next level, so the screen shows rankings, a rate button
		// and more tests instead of the next and back buttons.
		if (getStr("levels_count").toInt() == level){
			findViewById<TextView>(R.id.ETRankings).visibility = View.VISIBLE
			findViewById<TextView>(R.id.ETRankings).text = getRanking(level)
			findViewById<Button>(R.id.ETBackBtn).visibility = View.GONE
			findViewById<Button>(R.id.ETRateBtn).visibility = View.VISIBLE
			findViewById<ConstraintLayout>(R.id.ETMoreTestLayout).visibility = View.VISIBLE
			findViewById<Button>(R.id.ETNextBtn).visibility = View.GONE
		}
		else {
			findViewById<Button>(R.id.ETNextBtn).visibility = View.VISIBLE
			findViewById<Button>(R.id.ETRateBtn).visibility = View.GONE
			findViewById<ConstraintLayout>(R.id.ETMoreTestLayout).visibility = View.GONE
			findViewById<Button>(R.id.ETBackBtn).visibility = View.VISIBLE
			findViewById<TextView>(R.id.ETRankings).visibility = View.GONE
		}
	}

	//считывает файлы прогресса и попыток и возвращает массив уровней
	private fun getLevelsList(): ArrayList<Level> {
		// Line i-1 of each progress file belongs to level i, and a missing line counts as 0. Level
		// 1 is always unlocked. A later level inherits a lock from the level before it, and it is
		// unlocked when the previous level's progress equals that level's question count.
		// Otherwise locked keeps the value Level() starts with.
		val levelsList: ArrayList<Level> = ArrayList()
		val levelsLen: Int = getStr("levels_count").toInt()
		val progr: List<String> = readFile(activity.applicationContext, rightFileName)
		val attempts: List<String> = readFile(activity.applicationContext, wrongFileName)
		for (i in 1..levelsLen) {
			val level = Level()
			level.name = getStr("level_$i")
			// number is 0-based, unlike the 1-based keys used for the resources.
			level.number = i - 1

			if (i <= progr.size) {
				level.progress = progr[i - 1].toInt()
			}
			else {
				level.progress = 0
			}
			if (i <= attempts.size) {
				level.fails = attempts[i - 1].toInt()
			}
			else {
				level.fails = 0
			}
			level.max = getStr("QA_$i").toInt()
			if (i > 1) {
				if (levelsList[levelsList.size - 1].locked) {
					level.locked = true
				} else {
					if (levelsList[levelsList.size - 1].progress == getStr("QA_${i - 1}").toInt()) {
						level.locked = false
					}
				}
			} else {
				level.locked = false
			}
			// A level counts as completed once its stored progress reaches its question count.
			if (level.progress == level.max) {
				level.completed = true
			}
			levelsList.add(level)
		}
		return levelsList
	}

	//возвращает значение ресурса по названию
	private fun getStr(key: String): String {
		// The key is resolved by reflection on R.string, so an unknown key throws
		// NoSuchFieldException.
		return activity.getString(R.string::class.java.getField(key).get(null) as Int)
	}

	//возвращает ранг по уровню
	private fun getRank(level: Int): String {
		val ranksCount = getStr("ranks_count").toInt()
		var str = ""
		// A rank is produced only for the final level; every other level gets an empty title.
		if (getStr("levels_count").toInt() == level) {
			var attempts: Int = 0
			val list: List<String> = readFile(applicationContext, wrongFileName)
			for (i in list) {
				attempts += i.toInt()
			}
			// Subtracts the level count from the summed values before comparing with the
			// thresholds; getRanking does the same.
			attempts -= getStr("levels_count").toInt()
			var rank = ""
			// Takes the first rank whose threshold is at least attempts, and otherwise falls back
			// to the last rank. With thresholds 0 and 3 and three ranks, 2 attempts give rank 2
			// and 5 attempts give rank 3.
			for (i in 1 until ranksCount) {
				if (attempts <= getStr("r_${i}_i").toInt()) {
					rank = getStr("r_${i}_name")
					break
				}
			}
			if (rank == "") {
				rank = getStr("r_${ranksCount}_name")
			}
			str = resources.getString(R.string.your_rank_is) + " $rank"
		}
		return str
	}
	//возвращает всю таблицу рейтингов
	private fun getRanking(level: Int): String {
		val ranksCount = getStr("ranks_count").toInt()
		var attempts: Int = 0
		val list: List<String> = readFile(applicationContext, wrongFileName)
		for (i in list) {
			attempts += i.toInt()
		}
		var str = "Ваши неудачные попытки - ${attempts - getStr("levels_count").toInt()}\n"
		var lastNum: Int = -1
		var curRank: Int
		// Each line covers the range from just after the previous threshold up to this one,
		// starting at 0. Thresholds 0 and 3 print "0-0" and "1-3".
		for (i in 1 until ranksCount) {
			curRank = getStr("r_${i}_i").toInt()
			val rankName = getStr("r_${i}_name")
			str += "${lastNum + 1}-$curRank - $rankName\n"
			lastNum = curRank
		}
		str += "Больше ${getStr("r_${ranksCount}_i").toInt()} - ${getStr("r_${ranksCount}_name")}"
		return str
	}

	//возвращает текст для ET
	private fun getTextForET(level: Int): String {
		// The final level gets the game-completed text, and all other levels get the
		// test-completed text.
		return if (getStr("levels_count").toInt() == level) {
			resources.getString(R.string.game_completed)
		} else {
			resources.getString(R.string.test_completed)
		}
	}
	override fun onBackPressed() {
		// Mode 0 goes to the main menu, 1 asks for a double press to exit, and 2 goes to the level
		// list. Any other value makes back do nothing.
		when (backButtonMode) {
			0 -> {
				returnToMainPage()
			}
			1 -> {
				doSmartExit()
			}
			2 -> {
				returnToLevels()
			}
		}
	}

	//возвращает на главную страницу
	private fun returnToMainPage() {
		findViewById<LinearLayout>(R.id.MainScreenLayout).visibility = View.VISIBLE
		findViewById<ConstraintLayout>(R.id.AboutLayout).visibility = View.GONE
		findViewById<LinearLayout>(R.id.ETlayout).visibility = View.GONE
		findViewById<LinearLayout>(R.id.WALayout).visibility = View.GONE
		findViewById<LinearLayout>(R.id.LevelsLayout).visibility = View.GONE
		findViewById<ConstraintLayout>(R.id.TestLayout).visibility = View.GONE
		backButtonMode = 1
	}

	//функция двойного нажатия
	private fun doSmartExit() {
		// The timestamp is updated on every press. Presses at 0 ms and 1500 ms exit, while presses
		// at 0 ms and 2500 ms show the toast twice.
		if (back_pressed + 2000 > System.currentTimeMillis()) super.onBackPressed()
		else Toast.makeText(applicationContext, getString(R.string.press_again), Toast.LENGTH_SHORT).show()
		back_pressed = System.currentTimeMillis()
	}

	//возвращает на страничку с уровнями
	private fun returnToLevels() {
		findViewById<LinearLayout>(R.id.MainScreenLayout).visibility = View.GONE
		findViewById<ConstraintLayout>(R.id.AboutLayout).visibility = View.GONE
		findViewById<LinearLayout>(R.id.ETlayout).visibility = View.GONE
		findViewById<LinearLayout>(R.id.WALayout).visibility = View.GONE
		findViewById<LinearLayout>(R.id.LevelsLayout).visibility = View.VISIBLE
		findViewById<ConstraintLayout>(R.id.TestLayout).visibility = View.GONE
		// The list is rebuilt on every visit, so progress from the last run is reflected.
		val levelsList: ArrayList<Level> = getLevelsList()
		findViewById<ListView>(R.id.LevelsList).adapter = LevelsListAdapter(levelsList)
		backButtonMode = 0
	}

	/**
	 * Counts quiz() calls in the current ad cycle; -1 means no call yet in this run.
	 */
	var adCounter: Int = -1
	private var distanceBetweenAds: Int = 5
	private var showRateDialog = listOf(4, 8)
	/**
	 * Levels that have already triggered the rate dialog. It is kept only in memory, so it starts
	 * empty with each new activity instance.
	 */
	var showed: ArrayList<Int> = arrayListOf()

	//функция вызывающая диалог
	private fun showDialog() {
		val dialog = Dialog(this)
		val fragmentManager = supportFragmentManager
		// level has already been set by quiz() in startQuiz, so this checks the level just
		// started.
		if (dialog.isAllowed() && !showed.contains(level)) {
			dialog.show(fragmentManager, "Dialog")
			showed.add(level)
		}
	}
}
