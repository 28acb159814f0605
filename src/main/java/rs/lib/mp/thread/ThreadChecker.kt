package rs.lib.mp.thread

import android.os.Looper

object ThreadChecker {
    /** Throws unless called on the main thread. */
    @JvmStatic
    fun checkThread() {
        // Compares loopers; a thread without a looper gets null and fails the check.
        check(Looper.myLooper() == Looper.getMainLooper()) { "Not the main thread: " + Thread.currentThread().name }
    }
}
