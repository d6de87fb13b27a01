/*
 * Supplies the rows for a list of levels, one row for each Level in the list given at
 * construction, with a single view type and no data-change observers. getView inflates
 * level_list_item on every call and fills it in. An unlocked level shows its progress out of max
 * and a line about tries. A locked level shows a hint that depends on whether the level before it
 * is locked, and the font size of that line is chosen from its text.
 */
package com.Vellelin.QuizForFairyTail

import android.database.DataSetObserver
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListAdapter
import android.widget.TextView

class LevelsListAdapter(levels: ArrayList<Level>):ListAdapter {
    private var levels: ArrayList<Level> = ArrayList()

    init {
        this.levels = levels
    }

    override fun areAllItemsEnabled(): Boolean {
        return true
    }

    override fun isEnabled(position: Int): Boolean {
        return true
    }

    /**
     * Observers are not stored, so this adapter sends no change notifications.
     */
    override fun registerDataSetObserver(observer: DataSetObserver?) {
    }

    override fun unregisterDataSetObserver(observer: DataSetObserver?) {
    }

    override fun getCount(): Int {
        return levels.size
    }

    override fun getItem(position: Int): Any {
        return levels[position]
    }

    /**
     * The level's own number serves as its id, which is why hasStableIds reports true.
     */
    override fun getItemId(position: Int): Long {
        return levels[position].number.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    /**
     * A new row is inflated on every call, and convertView is not reused.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val inflater = LayoutInflater.from(parent!!.context)
        val view = inflater.inflate(R.layout.level_list_item, parent, false)

        val levelName = view.findViewById<TextView>(R.id.Level_name)
        levelName.text = levels[position].name
        if (!levels[position].locked) {
            val levelProgress = view.findViewById<TextView>(R.id.Level_progress)
            levelProgress.text = levels[position].progress.toString()+"/"+levels[position].max.toString()
            val levelFail = view.findViewById<TextView>(R.id.Level_fails)
            levelFail.text = setNumOfTriesText(levels[position].fails, levels[position].completed)
        } else {
            val levelFail = view.findViewById<TextView>(R.id.Level_fails)
            // A locked row reads the previous level's lock state: if that level is open, the hint
            // asks the player to finish it; otherwise the row just says it is blocked.
            levelFail.text = setPermissionText(levels[position-1].locked)
        }

        val levelFail = view.findViewById<TextView>(R.id.Level_fails)
        // Of the texts set above, only the hint for an open previous level contains this word, so
        // that line is shown at 12dp and every other line at 17dp.
        if (levelFail.text.contains("предыдущий")) {
            view.findViewById<TextView>(R.id.Level_fails).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12F)
        }
        else {
            view.findViewById<TextView>(R.id.Level_fails).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17F)
        }

        return view

    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun isEmpty(): Boolean {
        return levels.isEmpty()
    }

    /**
     * Each later range check overwrites the text from an earlier one, so the last match wins. For
     * example, 1 keeps the ordinal form, 3 becomes "за 3 попытки", 7 becomes "за 7 попыток", and 0
     * or 20 end on the "c … попытки" form. Unfinished levels just show the count.
     */
    private fun setNumOfTriesText(i: Int, isCompleted: Boolean): String {
        if (isCompleted) {
            var text = "Пройдено с $i-ой попытки"

            if (i == 0 || IntRange(2, 4).contains(i)) {
                text = "Пройдено за $i попытки" // 2-ой - нельзя, но "пройдено за 2 попытки" -- можно
            }

            if (i == 0 || IntRange(5, 20).contains(i)) {
                text = "Пройдено за $i попыток"
            }
            if (i == 0 || IntRange(20, 1000).contains(i)) {
                text = "Пройдено c $i попытки"
            }
            return text
        }
        return "Попыток: $i"
    }

    private fun setPermissionText(b: Boolean): String {
        if (!b) return "Пройдите предыдущий, чтобы открыть"
        return "Заблокирован"
    }

}
