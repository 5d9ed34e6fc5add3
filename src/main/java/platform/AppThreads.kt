/*
 * Wraps an Android Handler so that lambdas and tasks run on one looper's thread, one controller
 * per thread. AppThreads hands out the main-thread controller and wall-clock time.
 */
package platform

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import time.MpTime

interface AppTask {
    fun run()
}

/**
 * Runs work on one thread, in the order it was posted.
 */
class ThreadController(val looper: Looper) {
    private val handler = Handler(looper)

    fun post(action: () -> Unit) {
        handler.post(action)
    }

    /**
     * Posts with no delay, the same as post.
     */
    fun postLater(action: () -> Unit) = post(action)

    fun add(task: AppTask) = post { task.run() }

    fun assertThread() {
        // Throws IllegalStateException, naming the caller's thread, when called off the looper's
        // thread.
        check(Looper.myLooper() == looper) { "Wrong thread: ${Thread.currentThread().name}" }
    }

    companion object {
        /**
         * A controller on a new thread of its own, such as the GL thread.
         */
        fun startThread(name: String): ThreadController {
            val thread = HandlerThread(name)
            // Started before looper is read, since a HandlerThread has no looper until it runs.
            thread.start()
            return ThreadController(thread.looper)
        }
    }
}

object AppThreads {
    /**
     * Created on first use.
     */
    private val main by lazy { ThreadController(Looper.getMainLooper()) }

    fun mainThread(): ThreadController = main

    fun getThreadController(): ThreadController = main

    /**
     * Both time methods return wall-clock milliseconds.
     */
    fun getTimeMs(): Long = MpTime.now()

    fun currentTimeMs(): Long = MpTime.now()
}
