package com.Vellelin.QuizForFairyTail

/**
 * A row of the level list. A new level is locked until getLevelsList opens it.
 */
class Level {
    var name: String = ""
    var number: Int = 0
    var progress: Int = 0
    var fails: Int = 0
    var max: Int = 0
    var locked: Boolean = true
    var completed: Boolean = false
}
