// Stand-in for the IntelliJ Platform: every question the host asks the user is printed and answered from a queue
// the launcher (or test fixture) fills; nothing queued means Cancel.
package com.intellij.openapi.ui

import java.io.PrintStream
import java.util.concurrent.ConcurrentLinkedQueue

object HostQuestions {
    private val answers = ConcurrentLinkedQueue<String>()

    /** Where the host prints what it shows (notifications, questions, command results). */
    @JvmStatic
    @Volatile
    var out: PrintStream = System.out

    @JvmStatic
    fun queue(answer: String) {
        answers.add(answer)
    }

    @JvmStatic
    fun clear() = answers.clear()

    /** Prints the question and returns the next queued answer, or null (cancel) when none is queued. */
    @JvmStatic
    fun ask(kind: String, title: String?, message: String?, choices: List<String>): String? {
        out.println("[$kind] ${title.orEmpty()}: ${message.orEmpty()}" + if (choices.isEmpty()) "" else " ${choices.joinToString(" / ", "[", "]")}")
        val answer = answers.poll()
        out.println("  -> ${answer ?: "(cancel)"}")
        return answer
    }

    /** The index of the answer among [choices] (by text, ignoring case, or by number); -1 for cancel or no match (said). */
    @JvmStatic
    fun choose(kind: String, title: String?, message: String?, choices: List<String>): Int {
        val answer = ask(kind, title, message, choices) ?: return -1
        val byText = choices.indexOfFirst { it.replace("_", "").equals(answer, ignoreCase = true) || it.equals(answer, ignoreCase = true) }
        if (byText >= 0) return byText
        return answer.toIntOrNull()?.takeIf { it in choices.indices } ?: run { out.println("  (no such choice: $answer)"); -1 }
    }
}
