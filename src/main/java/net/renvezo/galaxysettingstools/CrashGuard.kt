/*
 * Counts failed process starts in a Properties file kept in an AtomicFile, so that repeated
 * failures can switch the app into a blocked state. enter loads the previous state and finds the
 * most recent exit record of the previous pid. It feeds the attempt count and exit kind to
 * StartupPolicy.nextCount, then records this start as not yet healthy and saves. healthy, called
 * once startup succeeds, resets attempts and saves again. resume only reloads the file, and once
 * blocked is set, neither enter nor healthy changes the count or clears the flag.
 */
package net.renvezo.galaxysettingstools

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Process
import android.os.SystemClock
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Properties
import kotlin.math.max

internal class CrashGuard private constructor(context: Context, fileName: String) {
    private val file = AtomicFile(File(context.filesDir, fileName))
    /**
     * In-memory copy of the file; save always writes the whole set.
     */
    private val state = Properties()
    fun blocked() = state.getProperty("blocked", "false").toBoolean()

    @Synchronized
    fun healthy() {
        // A blocked guard stays blocked, since healthy never clears the flag.
        if (blocked()) return
        state.setProperty("healthy", "true")
        state.setProperty("attempts", "0")
        try {
            save()
        } catch (error: Exception) {
            HookEntry.log("GUARD_HEALTH_WRITE_ERROR ${error.javaClass.simpleName}")
        }
    }

    @Synchronized
    private fun save() {
        var output: FileOutputStream? = null
        try {
            output = file.startWrite()
            state.store(output, "Galaxy Settings Tools startup protection")
            file.finishWrite(output)
        } catch (error: IOException) {
            // failWrite discards the partial write, so the previous file stays intact.
            output?.let(file::failWrite)
            throw error
        }
    }

    companion object {
        const val FILE = "net.renvezo.galaxysettingstools.guard"

        @JvmStatic
        @Throws(Exception::class)
        fun enter(context: Context): CrashGuard = enter(context, context.packageName, FILE)

        /**
         * Expects the file that enter wrote; openRead throws if it does not exist.
         */
        internal fun resume(context: Context): CrashGuard =
            CrashGuard(context, FILE).apply { file.openRead().use(state::load) }

        @Throws(IOException::class)
        private fun enter(context: Context, processName: String, fileName: String): CrashGuard {
            val guard = CrashGuard(context, fileName)
            try {
                // No file means a first start, and every property takes its default.
                guard.file.openRead().use(guard.state::load)
            } catch (_: FileNotFoundException) {
            }
            val started = System.currentTimeMillis()
            val elapsed = SystemClock.elapsedRealtime()
            var attempts = guard.state.getProperty("attempts", "0").toInt()
            // State without schema "2" has one attempt taken off, floored at 0: 2 becomes 1 and 0
            // stays 0. Writing schema below limits this to once.
            if ("2" != guard.state.getProperty("schema")) attempts = max(0, attempts - 1)
            val priorStarted = guard.state.getProperty("started", "0").toLong()
            val priorPid = guard.state.getProperty("pid", "0").toInt()
            val healthy = guard.state.getProperty("healthy", "true").toBoolean()
            if (!guard.blocked()) {
                var exit = StartupPolicy.Exit.UNKNOWN
                try {
                    val entries = context.getSystemService(ActivityManager::class.java)
                        ?.getHistoricalProcessExitReasons(
                            context.packageName,
                            if (priorPid > 0) priorPid else 0,
                            8,
                        )
                        .orEmpty()
                    // The first record for this process with the prior pid, not older than the
                    // prior start, decides the exit. A crash, native crash or ANR counts as CRASH
                    // and anything else as INTENTIONAL. With no match the exit stays UNKNOWN.
                    for (entry in entries) {
                        if (processName != entry.processName) continue
                        if (priorPid > 0 && entry.pid != priorPid) continue
                        if (entry.timestamp < priorStarted) continue
                        exit = when (entry.reason) {
                            ApplicationExitInfo.REASON_CRASH,
                            ApplicationExitInfo.REASON_CRASH_NATIVE,
                            ApplicationExitInfo.REASON_ANR -> StartupPolicy.Exit.CRASH

                            else -> StartupPolicy.Exit.INTENTIONAL
                        }
                        break
                    }
                } catch (_: RuntimeException) {
                }
                attempts = StartupPolicy.nextCount(
                    previousCount = attempts,
                    healthy = healthy,
                    previousElapsed = guard.state.getProperty("elapsed", "0").toLong(),
                    elapsed = elapsed,
                    exit = exit,
                )
                // Three or more attempts blocks, and the time and exit kind of the blocking start
                // are kept.
                guard.state.setProperty("blocked", (attempts >= 3).toString())
                if (attempts >= 3) {
                    guard.state.setProperty("blockedSince", started.toString())
                    guard.state.setProperty("blockedReason", exit.name)
                }
                guard.state.setProperty("lastExit", exit.name)
            }
            guard.state.setProperty("schema", "2")
            guard.state.setProperty("attempts", attempts.toString())
            guard.state.setProperty("started", started.toString())
            guard.state.setProperty("elapsed", elapsed.toString())
            guard.state.setProperty("pid", Process.myPid().toString())
            // Stays false unless healthy runs in this process, so a death before then is seen by
            // the next enter.
            guard.state.setProperty("healthy", "false")
            // An IOException from saving propagates out of enter.
            guard.save()
            return guard
        }
    }
}
