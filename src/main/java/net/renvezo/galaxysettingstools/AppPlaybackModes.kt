/*
 * Binds toggle buttons to each app's audio playback app-op mode. bind records the button's row,
 * renders whatever mode is cached and asks for a read when the mode is missing. Reads are batched
 * in a main-thread post, run on a single background worker, then posted back to be cached and
 * rendered. A toggle marks its key as writing, disables every button sharing that key, writes on
 * the worker and renders the mode read back. The worker never touches the shared fields, and
 * refresh bumps an epoch so that results started earlier are dropped.
 */
package net.renvezo.galaxysettingstools

import android.app.AppOpsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.LruCache
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast
import java.util.WeakHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal class AppPlaybackModes(
    private val ops: AppPlaybackOps,
) {
    /**
     * Package name plus uid, so the same package in another user profile is cached and written
     * separately.
     */
    private data class Key(val packageName: String, val uid: Int)
    private data class Row(
        val info: ApplicationInfo,
        val label: CharSequence,
        val strings: Context,
    ) {
        val key = Key(info.packageName, info.uid)
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * One core thread and an unbounded queue, so reads and writes run strictly one after another;
     * the thread exits after one idle second.
     */
    private val worker = ThreadPoolExecutor(
        1,
        1,
        1L,
        TimeUnit.SECONDS,
        LinkedBlockingQueue(),
        ThreadFactory { runnable ->
            Thread(
                {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                    runnable.run()
                },
                "AppPlaybackModes",
            )
        },
    ).apply { allowCoreThreadTimeOut(true) }
    /**
     * Weakly keyed by button, so buttons that are no longer referenced drop out without an
     * explicit unbind.
     */
    private val rows = WeakHashMap<CompoundButton, Row>()
    /**
     * A missing entry means "not read yet" (shown as loading); UNAVAILABLE means the read threw.
     */
    private val modes = LruCache<Key, Int>(256)
    /**
     * Keys with a write in flight; reads skip them and never overwrite their cached mode.
     */
    private val writing = linkedSetOf<Key>()
    /**
     * Set while render changes isChecked, so the checked listener does not treat that as a user
     * toggle.
     */
    private var rendering = false
    private var readPending = false
    /**
     * Set when a read is requested while one is pending, so exactly one more pass runs once the
     * current one finishes.
     */
    private var readAgain = false
    private var refreshEpoch = 0
    private var closed = false
    private val attachment = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) {
            rows[view]?.let(::scheduleIfMissing)
        }

        override fun onViewDetachedFromWindow(view: View) = Unit
    }

    fun bind(
        button: CompoundButton,
        info: ApplicationInfo,
        label: CharSequence,
        strings: Context,
    ) {
        val previous = rows[button]
        if (previous == null) {
            button.addOnAttachStateChangeListener(attachment)
            button.setOnCheckedChangeListener { view, checked ->
                if (!rendering) rows[view]?.let { change(view, it, checked) }
            }
        }
        // Keeps the old row only when it is the same ApplicationInfo instance with an equal label;
        // otherwise a fresh row replaces it.
        val row = previous?.takeIf { it.info === info && it.label == label }
            ?: Row(info, label, strings)
        rows[button] = row
        render(button, row)
        if (button.isAttachedToWindow) scheduleIfMissing(row)
    }

    private fun scheduleIfMissing(row: Row) {
        if (row.key !in writing && modes.get(row.key) == null) scheduleRead()
    }

    private fun scheduleRead() {
        if (closed) return
        if (readPending) {
            readAgain = true
            return
        }
        readPending = true
        main.post {
            readAgain = false
            // Two attached buttons for the same package and uid give a single entry, so each key
            // is read once per batch.
            val visible = rows.asSequence()
                .filter { (button, row) ->
                    button.isAttachedToWindow &&
                        row.key !in writing &&
                        modes.get(row.key) == null
                }
                .map { it.value }
                .distinctBy { it.key }
                .toList()
            if (visible.isEmpty()) {
                readPending = false
                return@post
            }
            // Results read before a refresh are discarded when they arrive.
            val epoch = refreshEpoch
            worker.execute {
                // Each read runs on its own, so a throwing app becomes UNAVAILABLE without losing
                // the others in the batch.
                val result = visible.associate { row ->
                    row.key to runCatching { ops.read(row.info) }.getOrDefault(UNAVAILABLE)
                }
                main.post {
                    if (closed) return@post
                    readPending = false
                    if (epoch == refreshEpoch) {
                        result.forEach { (key, mode) ->
                            if (key !in writing) modes.put(key, mode)
                        }
                        rows.forEach { (button, row) ->
                            if (row.key in result) render(button, row)
                        }
                    }
                    // Runs again if a read was requested meanwhile, or if a refresh made this
                    // batch stale and its results were dropped.
                    if (readAgain || epoch != refreshEpoch) scheduleRead()
                }
            }
        }
    }

    /**
     * Renders every button as loading before the new read, so no value from before the refresh
     * stays on screen.
     */
    fun refresh() {
        refreshEpoch += 1
        modes.evictAll()
        rows.forEach { (button, row) -> render(button, row) }
        scheduleRead()
    }

    private fun render(button: CompoundButton, row: Row) {
        val mode = modes.get(row.key)
        if (button.contentDescription != row.label) {
            button.contentDescription = row.label
        }
        // For example, MODE_ERRORED shows the same mute text as MODE_IGNORED, while a mode
        // matching no case shows the unknown text.
        val description = row.strings.getText(
            when {
                mode == AppOpsManager.MODE_ALLOWED -> R.string.app_playback_allow
                mode == AppOpsManager.MODE_IGNORED || mode == AppOpsManager.MODE_ERRORED ->
                    R.string.app_playback_mute
                mode == AppOpsManager.MODE_DEFAULT -> R.string.app_playback_default
                mode == AppOpsManager.MODE_FOREGROUND -> R.string.app_playback_foreground
                mode == null -> R.string.app_playback_loading
                mode == UNAVAILABLE -> R.string.app_playback_failed
                else -> R.string.app_playback_unknown
            },
        )
        if (button.stateDescription != description) {
            button.stateDescription = description
        }
        // Only MODE_ALLOWED is checked, so DEFAULT and FOREGROUND appear off even though they are
        // not muted.
        val checked = mode == AppOpsManager.MODE_ALLOWED
        if (button.isChecked != checked) {
            rendering = true
            try {
                button.isChecked = checked
            } finally {
                rendering = false
            }
        }
        button.isEnabled = mode != null &&
            mode != UNAVAILABLE &&
            row.key !in writing
    }

    private fun change(button: CompoundButton, row: Row, checked: Boolean) {
        // Ignores toggles after close, from a button whose row has since been replaced, or for a
        // key that already has a write in flight.
        if (closed || rows[button] !== row || !writing.add(row.key)) return
        rows.forEach { (view, candidate) -> if (candidate.key == row.key) render(view, candidate) }
        val requested = if (checked) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED
        worker.execute {
            // When the write throws, the cause is logged and the actual mode is read back, so the
            // button shows the real state.
            val result = runCatching { ops.set(row.info, requested) }.getOrElse { error ->
                HookEntry.log("APP_PLAYBACK_WRITE ${error.cause?.javaClass?.simpleName ?: error.javaClass.simpleName}")
                runCatching { ops.read(row.info) }.getOrDefault(UNAVAILABLE)
            }
            main.post {
                if (closed) return@post
                writing.remove(row.key)
                modes.put(row.key, result)
                rows.forEach { (view, candidate) -> if (candidate.key == row.key) render(view, candidate) }
                // For example, requesting ALLOWED and reading back IGNORED shows the failure
                // toast, provided the button is still on screen.
                if (result != requested && button.isAttachedToWindow) {
                    Toast.makeText(button.context, row.strings.getText(R.string.app_playback_failed), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Only true when no write is in flight.
     */
    fun readyForHotReload(): Boolean = writing.isEmpty()

    /**
     * Clears listeners and pending posts and interrupts the worker; callbacks already queued check
     * closed and return early.
     */
    fun close() {
        closed = true
        rows.keys.forEach { button ->
            button.removeOnAttachStateChangeListener(attachment)
            button.setOnCheckedChangeListener(null)
        }
        rows.clear()
        modes.evictAll()
        main.removeCallbacksAndMessages(null)
        worker.shutdownNow()
    }

    private companion object {
        const val UNAVAILABLE = -1
    }
}
