package net.renvezo.galaxysettingstools

import java.text.NumberFormat
import java.util.Locale
import kotlin.math.roundToInt

/** An animation scale in whole steps of 0.05, the editor's smallest move. */
internal object AnimationScaleValue {
    const val STEPS_PER_UNIT = 20
    const val MAX_TICKS = 10 * STEPS_PER_UNIT

    fun ticks(scale: Float): Int = (scale * STEPS_PER_UNIT).roundToInt()

    /** For example 30 ticks give "1.5", 200 give "10"; Locale.ROOT gives text that toFloat reads. */
    fun format(ticks: Int, locale: Locale): String =
        NumberFormat.getNumberInstance(locale).apply {
            maximumFractionDigits = 2
            isGroupingUsed = false
        }.format(ticks.toDouble() / STEPS_PER_UNIT)
}
