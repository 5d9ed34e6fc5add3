/*
 * Gives work a one-way life. start runs doInit and then doStart, and the first of done,
 * errorFinish or cancel finishes the task, calling doFinish, onFinishCallback and the parent, in
 * that order. CompositeTask starts its children and finishes when all of them have finished, or on
 * the first child error.
 */
package rs.core.task

import rs.core.RsError

class TaskEvent(val task: Task)

/**
 * A unit of work: started once, then finished once by done(), errorFinish() or cancel().
 * Subclasses add their work in doInit() and doStart().
 */
open class Task {
    var name: String? = null
    var error: RsError? = null
        private set
    var onFinishCallback: Listener? = null
    internal var parent: CompositeTask? = null
    var isStarted = false
        private set
    var isFinished = false
        private set
    var isCancelled = false
        private set
    private var disposed = false

    fun interface Listener {
        fun onFinish(e: TaskEvent)
    }

    fun start() {
        // A repeated start does nothing.
        if (isStarted) return
        isStarted = true
        doInit()
        // doInit may already have finished the task, in which case doStart is skipped.
        if (isFinished) return
        doStart()
    }

    fun done() = finish()

    fun errorFinish(error: RsError) {
        if (isFinished) return
        this.error = error
        finish()
    }

    fun cancel() {
        // isCancelled is set before doCancel, so children finishing during doCancel already see a
        // cancelled parent.
        if (isFinished) return
        isCancelled = true
        doCancel()
        finish()
    }

    fun dispose() {
        if (disposed) return
        disposed = true
        doDispose()
    }

    /**
     * A task that was cancelled or has an error is finished but not successful.
     */
    fun isSuccess(): Boolean = isFinished && !isCancelled && error == null

    fun isDisposed(): Boolean = disposed

    private fun finish() {
        if (isFinished) return
        isFinished = true
        val e = TaskEvent(this)
        doFinish(e)
        onFinishCallback?.onFinish(e)
        parent?.onChildFinish(this)
    }

    protected open fun doInit() {
    }

    protected open fun doStart() {
    }

    protected open fun doCancel() {
    }

    protected open fun doFinish(e: TaskEvent) {
    }

    protected open fun doDispose() {
    }

    override fun toString(): String = name ?: javaClass.simpleName
}

/**
 * Runs its children together and finishes when all of them have finished, or with the first
 * child error. A child added while it runs starts at once.
 */
open class CompositeTask : Task() {
    private val children = ArrayList<Task>()

    fun add(task: Task) {
        children.add(task)
        // A child added after the composite has finished is kept but never started here.
        task.parent = this
        if (isStarted && !isFinished) task.start()
    }

    fun remove(task: Task) {
        // Removing the last unfinished child can finish the composite.
        if (!children.remove(task)) return
        task.parent = null
        checkDone()
    }

    override fun doStart() {
        for (child in children.toList()) {
            // Stops when a child that started earlier has already finished this task with an
            // error.
            if (isFinished) return
            child.start()
        }
        // With no children, the composite finishes here at once.
        checkDone()
    }

    override fun doCancel() {
        // Cancelling the children finishes the composite through checkDone. With two children, the
        // second cancel calls done(), and the composite's own finish in cancel then does nothing.
        children.toList().forEach { it.cancel() }
    }

    override fun doDispose() {
        children.toList().forEach { it.dispose() }
    }

    internal fun onChildFinish(child: Task) {
        val childError = child.error
        if (childError != null) {
            // The first child error finishes the composite; later errors are ignored, since the
            // composite has already finished.
            errorFinish(childError)
            return
        }
        checkDone()
    }

    private fun checkDone() {
        if (isStarted && !isFinished && children.all { it.isFinished }) done()
    }
}

/**
 * A step run on the GL thread; whoever runs it calls done().
 */
class GlTask : Task()

/**
 * A task whose work runs outside the caller, finished by its own callbacks.
 */
abstract class BackgroundTask : Task() {
    abstract override fun doStart()
}
