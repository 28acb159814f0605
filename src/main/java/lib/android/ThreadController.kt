package lib.android

import android.os.Handler
import android.os.Looper

/** Runs work on one thread through its Handler; work posted after setDisposed(true) is dropped. */
open class ThreadController(val handler: Handler) {
    @Volatile
    private var disposed = false

    fun setDisposed(disposed: Boolean) {
        this.disposed = disposed
    }

    /**
     * True only on the thread of the handler's looper.
     */
    fun isCurrentThread(): Boolean = handler.looper.thread === Thread.currentThread()

    /** Runs [r] on a later turn of this thread. */
    fun post(r: () -> Unit) {
        // Disposal is checked both here and when the work runs, so work queued before
        // setDisposed(true) is dropped too.
        if (disposed) return
        handler.post { if (!disposed) r() }
    }

    /**
     * The same as post(); there is no second queue.
     */
    fun enqueue(r: () -> Unit) = post(r)

    companion object {
        // Made on first use and bound to the main looper.
        val instance: ThreadController by lazy { ThreadController(Handler(Looper.getMainLooper())) }
    }
}

class AndroidEnvironment private constructor() {
    val mainThread: ThreadController
        get() = ThreadController.instance

    companion object {
        private val instance = AndroidEnvironment()

        @JvmStatic
        fun instance(): AndroidEnvironment = instance
    }
}
