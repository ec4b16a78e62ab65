// Stand-in for Play services Tasks, which no registry here serves: a task completes later on the
// main looper, and its listeners run there.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<T> internal constructor() {
    private val listeners = mutableListOf<OnCompleteListener<T>>()
    var isComplete = false
        private set
    val isCanceled = false
    /**
     * Here result is null before completion or after failure, whereas Play services' getResult
     * throws in both cases.
     */
    var result: T? = null
        private set
    var exception: Exception? = null
        private set
    val isSuccessful get() = isComplete && exception == null

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        if (isComplete) main.post { listener.onComplete(this) } else listeners += listener
        return this
    }

    companion object {
        private val main = Handler(Looper.getMainLooper())

        /**
         * Runs work on the main looper after the caller returns, or after delay milliseconds; a
         * thrown exception fails the task.
         */
        internal fun <T> later(delay: Long = 0, work: () -> T?): Task<T> = Task<T>().also { task ->
            main.postDelayed({
                try {
                    task.result = work()
                } catch (e: Exception) {
                    task.exception = e
                }
                task.isComplete = true
                task.listeners.toList().forEach { it.onComplete(task) }
                task.listeners.clear()
            }, delay)
        }
    }
}
