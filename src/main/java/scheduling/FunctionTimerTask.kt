/*
 * Lets a Kotlin function be scheduled on a java.util.Timer.
 */
package scheduling

import java.util.TimerTask

class FunctionTimerTask(private val function: () -> Unit) : TimerTask() {
    override fun run() = function()
}
