/*
 * Keeps per-level quiz progress as text files in the app's files directory, with one line per
 * level, where line level-1 belongs to that level. One file holds the best right-answer count and
 * the other holds the wrong-answer count. Each update reads the whole file, changes or appends one
 * line, and writes it back. readFile and writeFile turn I/O errors into a toast.
 */
package com.Vellelin.QuizForFairyTail

import android.content.Context
import android.widget.Toast
import java.io.File

const val rightFileName = "kek.txt"
const val wrongFileName = "lol.txt"

fun setWrongAnsInfo(context: Context, level: Int, value: Int){
    //левел начинается с 1
    val rights = readFile(context, rightFileName).size
    val right = if (rights > level-1) readFile(context, rightFileName)[level-1].toInt() else 0
    // The level's maximum comes from a string resource named QA_ plus the level number, found by
    // reflection on R.string.
    val maxRight = context.getString(R.string::class.java.getField("QA_$level").getInt(context.resources)).toInt()

    if (right == maxRight){
        return
    }

    val wrongs = readFile(context, wrongFileName).toMutableList()
    if (wrongs.size > level) {
        return
    }

    // Only the last line is edited: with lines ["2","0"], level 2 and value 1, it becomes
    // ["2","1"]. With fewer lines, a new line starts at "1".
    if (wrongs.size == level) {
        wrongs[level-1] = (wrongs[level-1].toInt() + value).toString()
    } else {
        wrongs.add("1")
    }

    var text = ""

    for (i in wrongs) {
        text += "$i\n"
    }

    writeFile(context, text, wrongFileName, notRewrite = false)
}

fun setRightAnsInfo(context: Context, level: Int, record: Int){

    val rights = readFile(context, rightFileName).toMutableList()
    if (rights.size > level) {
        return
    }

    if (rights.size == level) {
        // A replay keeps the higher score, so a record of 5 replaces a stored 3, while a record of
        // 2 is ignored.
        if (rights.last().toInt() < record) {
            rights[rights.size-1] = record.toString()
        }
    }
    if (rights.size < level) {
        rights.add(record.toString())
    }

    var text = ""

    for (i in rights) {
        text += "$i\n"
    }

    writeFile(context, text, rightFileName, notRewrite = false)
}

fun writeFile(context: Context, string: String, filename: String, notRewrite: Boolean = true) {
    try {
        var text = string
        val file = File(context.filesDir, filename)
        // With notRewrite, the existing lines are appended after the new text, so the new content
        // ends up first in the file.
        if (notRewrite) {
            for (i in readFile(context, filename)) {
                text += i + "\n"
            }
        }
        file.writeText(text)
    }
    catch (e:Exception){
        Toast.makeText(context, "Exception: $e", Toast.LENGTH_SHORT).show()
    }
}


fun readFile(context: Context, filename: String): List<String> {

    try {
        val file = File(context.filesDir, filename)
        var str : List<String> = emptyList()
        if (file.exists()) {
            str = file.readLines()
            return str
        }
    }
    catch (e: Throwable) {
        Toast.makeText(context, "Exception: $e", Toast.LENGTH_SHORT).show()
    }
    return emptyList()
}
