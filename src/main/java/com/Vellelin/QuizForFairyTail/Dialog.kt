package com.Vellelin.QuizForFairyTail

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * The dialog reads files through the activity passed in here; once shown, it builds its window and
 * writes files through the fragment's host, which is the new activity after a recreation.
 */
class Dialog(activity1: MainActivity = MainActivity()): DialogFragment(){
    private val filename: String = "dialog.txt"
    private var show = -1
    private var activity: MainActivity = activity1

    override fun onCreateDialog(savedInstanceState: Bundle?): android.app.Dialog {
        activity = requireActivity() as MainActivity
        // Используем Builder класс для удобного построения окна
        val builder = AlertDialog.Builder(activity)

        builder
                .setTitle(getString(R.string.dialog_title))
                .setMessage(getString(R.string.dialog_msg))
                // Добавляем кнопки
                .setPositiveButton(getString(R.string.dialog_positive),
                        { dialog, id ->
                            run {
                                // The link comes from R.string.link_to_app. The answer is recorded
                                // after it opens, so isAllowed() returns false from then on.
                                openWebURL(getString(R.string.link_to_app))
                                forbidToOpen()
                                dialog.cancel()
                            }
                        })
                .setNeutralButton(getString(R.string.dialog_neutral),
                        { dialog, id ->
                        })
                .setNegativeButton(R.string.dialog_negative,
                        { dialog, id ->
                            run {
                                forbidToOpen()
                                dialog.cancel()
                            }
                        })

        // Создаём AlertDialog
        return builder.create()
    }

    private fun openWebURL( inURL: String ) {
        val browse = Intent( Intent.ACTION_VIEW , Uri.parse( inURL ) )

        startActivity( browse )
    }

    /**
     * The dialog is allowed only while dialog.txt is absent or empty. Any line written there
     * blocks it for good.
     */
    fun isAllowed(): Boolean{
        return readFile(activity.applicationContext, filename).isEmpty()
    }

    private fun forbidToOpen(){
        // notRewrite = false replaces the file with "NO", so repeated answers keep a single line.
        writeFile(activity.applicationContext, "NO", filename, notRewrite = false)
    }


}
