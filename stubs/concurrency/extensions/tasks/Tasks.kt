// Stands in for the task extension library: a plain thread for background work and a main-looper
// post for UI work.
package concurrency.extensions.tasks

import android.os.Handler
import android.os.Looper

/**
 * Runs the block on a new background thread.
 */
fun runInBackground(block: () -> Unit) {
    Thread { block() }.start()
}

/**
 * Runs the block on the main thread.
 */
fun runOnUi(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post { block() }
}
