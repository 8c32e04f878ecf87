/*
 * Fades a view's alpha between night-mode states as an Animation whose progress moves frame by
 * frame and can reverse part way. A shared AtomicReference holds the newest cue, and each frame
 * reads it at most once. A cue naming the origin mode turns the fade back toward full alpha.
 * Callers poll timeToReturn and canMergeReturn, set returnReady to force a return, and watch
 * atEndpoint to see when a run has settled.
 */
package net.renvezo.galaxysettingstools

import android.content.res.Configuration
import android.os.SystemClock
import android.view.animation.Animation
import android.view.animation.PathInterpolator
import android.view.animation.Transformation
import java.util.concurrent.atomic.AtomicReference

class NightModeFade(
    uiMode: Int,
    private val fadeDuration: Long,
    private val latestCue: AtomicReference<NightModeFadeCue?>
) : Animation() {
    private val easing = PathInterpolator(.24f, .13f, .26f, 1f)
    /**
     * Only the night bits of uiMode are kept, and origin flips both mask bits, so a target of
     * UI_MODE_NIGHT_YES (0x20) gives an origin of UI_MODE_NIGHT_NO (0x10).
     */
    val target = uiMode and Configuration.UI_MODE_NIGHT_MASK
    val origin = target xor Configuration.UI_MODE_NIGHT_MASK

    @Volatile private var progress = 0f
    private var startedAt = 0L
    private var lastFrame = 0L
    private var returning = false
    private var consumedCue: NightModeFadeCue? = null

    @Volatile private var consumedCueForMerge: NightModeFadeCue? = null
    var atEndpoint = false
        private set

    @Volatile
    var returnReady = false

    @Volatile
    var finished = false

    init {
        // Hard cap on a run: past it, getTransformation stops at once whatever the progress.
        duration = MAX_TRANSITION_MS
    }

    /**
     * Estimated delay to undo the fade. With progress 0.5 and fadeDuration 300 it gives 150 + 36 =
     * 186 ms, while a full 400 ms fade is capped at 255.
     */
    fun timeToReturn(cue: NightModeFadeCue): Int =
        if (finished || returnReady || cue.mode != origin) 0
        else (progress * fadeDuration + 36f)
            .toLong().coerceAtMost(NightModeFadeCue.MAX_HANDOFF_DELAY).toInt()

    /**
     * True only while the newest cue is the origin-mode cue this animation already took as its
     * return request.
     */
    fun canMergeReturn() = !finished && !returnReady &&
            latestCue.get().let { it?.mode == origin && it === consumedCueForMerge }

    // Progress advances by the time between frames; a newer cue toward the origin mode reverses it.
    override fun getTransformation(elapsed: Long, output: Transformation): Boolean {
        // Cues stamped before the first frame are ignored, because requestedAt is checked against
        // this uptime.
        if (startedAt == 0L) startedAt = SystemClock.uptimeMillis()
        if (elapsed >= duration) {
            output.alpha = if (returnReady) 1f else 0f
            atEndpoint = true
            return false
        }

        // Each frame adds the frame gap over fadeDuration, so a 16 ms frame with fadeDuration 320
        // moves progress by 0.05.
        val displayDelta = (elapsed - lastFrame).coerceAtLeast(0) / fadeDuration.toFloat()
        lastFrame = elapsed
        val cue = latestCue.get()
        val requestedReturn =
            if (!returnReady && cue != null && cue.requestedAt >= startedAt && cue !== consumedCue) {
                consumedCue = cue
                (cue.mode == origin).also { consumedCueForMerge = if (it) cue else null }
            } else returning
        // On the frame that flips direction, progress is held and only moves on the next frame.
        if (requestedReturn != returning) {
            returning = requestedReturn
            if (returning) HookEntry.log("NIGHT_MODE_SNAPSHOT_RETARGET")
        } else {
            progress = (progress + if (returnReady || returning) -displayDelta else displayDelta)
                .coerceIn(0f, 1f)
        }

        output.alpha = 1f - easing.getInterpolation(progress)
        // With returnReady the run ends back at progress 0; otherwise only a forward fade that
        // reaches 1 ends it.
        atEndpoint = if (returnReady) progress <= 0f else !returning && progress >= 1f
        return !atEndpoint
    }

    private companion object {
        const val MAX_TRANSITION_MS = 1_100L
    }
}
