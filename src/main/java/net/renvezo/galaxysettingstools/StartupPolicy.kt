/*
 * Computes the next consecutive-crash counter, kept within 0..3. A healthy start, a missing or
 * backward clock, a gap over ten minutes, or a non-crash exit resets it to 0; for example, 3
 * followed by a quick crash stays 3.
 */
package net.renvezo.galaxysettingstools

object StartupPolicy {
    @JvmStatic
    fun nextCount(
        previousCount: Int,
        healthy: Boolean,
        previousElapsed: Long,
        elapsed: Long,
        exit: Exit
    ): Int {
        val count = previousCount.coerceIn(0, 3)
        if (healthy) return 0
        if (previousElapsed <= 0L || elapsed < previousElapsed) return 0
        if (elapsed - previousElapsed > 10L * 60L * 1000L) return 0
        return if (exit == Exit.CRASH) {
            (count + 1).coerceAtMost(3)
        } else {
            0
        }
    }

    enum class Exit {
        CRASH,
        INTENTIONAL,
        UNKNOWN
    }
}
