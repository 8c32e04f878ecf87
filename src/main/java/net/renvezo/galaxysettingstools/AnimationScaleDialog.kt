/*
 * Builds an AlertDialog that edits one animation scale as a number field between minus and plus
 * buttons, with a default button and a save button. The scale is kept as an integer count of 0.05
 * steps in ticks. The step and default buttons rewrite both ticks and the field, while save reads
 * only the field text. Callers construct it and then call show(), which wires the neutral and
 * positive buttons. A failed check or a save that throws leaves the dialog open, with a message in
 * the note line.
 */
package net.renvezo.galaxysettingstools

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale

/**
 * Editor for one animation scale, shown in place of the stock list dialog. The text it hands to
 * save is locale-free ("1.5"), because the binding reads it back with toFloat.
 */
internal class AnimationScaleDialog(
    context: Context,
    title: CharSequence?,
    value: Float,
    private val save: (String) -> Unit,
) {
    // The R ids belong to this module, so text is read through its package context.
    private val strings = context.createPackageContext(BuildConfig.APPLICATION_ID, 0)
    /**
     * Starts from the given scale rounded to 0.05 steps, so 1.53 gives 31 ticks, shown as "1.55".
     */
    private var ticks = AnimationScaleValue.ticks(value)
    private val field = EditText(context).apply {
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        hint = strings.getText(R.string.animation_scale_hint)
        setText(AnimationScaleValue.format(ticks, Locale.ROOT))
    }
    private val message = TextView(context).apply { text = strings.getText(R.string.animation_scale_note) }
    private val dialog = AlertDialog.Builder(context)
        .setTitle(title)
        .setView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                val padding = (20 * context.resources.displayMetrics.density).toInt()
                setPadding(padding, padding / 2, padding, 0)
                addView(
                    TextView(context).apply {
                        // This line is built once in the device locale, so it keeps the opening
                        // value and does not follow later steps or resets.
                        text = strings.getString(
                            R.string.animation_scale_value,
                            AnimationScaleValue.format(ticks, context.resources.configuration.locales[0]),
                        )
                    },
                )
                addView(
                    LinearLayout(context).apply {
                        addView(step(context, R.string.animation_scale_decrease, -1))
                        addView(field, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                        addView(step(context, R.string.animation_scale_increase, 1))
                    },
                )
                addView(message)
            },
        )
        .setNeutralButton(strings.getText(R.string.animation_scale_default), null)
        .setPositiveButton(strings.getText(R.string.animation_scale_save), null)
        .create()

    fun show() {
        dialog.show()
        // Set after show, so these buttons do not close the dialog on their own.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
            .setOnClickListener { setTicks(AnimationScaleValue.STEPS_PER_UNIT) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { submit() }
    }

    fun dismiss() = dialog.dismiss()

    fun showing(): Boolean = dialog.isShowing

    private fun step(context: Context, label: Int, delta: Int) = Button(context).apply {
        text = strings.getText(label)
        // A step starts from the typed value when it parses within 0..10, otherwise from the last
        // ticks. Typing 2 and then pressing plus gives 41 ticks, "2.05".
        setOnClickListener { setTicks((entered()?.let(AnimationScaleValue::ticks) ?: ticks) + delta) }
    }

    private fun setTicks(value: Int) {
        // Clamps to 0..200 ticks, so minus at "0" stays "0" and plus at "10" stays "10".
        ticks = value.coerceIn(0, AnimationScaleValue.MAX_TICKS)
        field.setText(AnimationScaleValue.format(ticks, Locale.ROOT))
        field.setSelection(field.length())
    }

    /** The typed scale, or null when the text is not a number from 0 to 10. */
    private fun entered(): Float? =
        field.text.toString().trim().toFloatOrNull()?.takeIf { it in 0f..10f }

    private fun submit() {
        // Checks the text rather than ticks, because typing does not update ticks. A value like
        // "12" shows the invalid note and keeps the dialog open.
        if (entered() == null) {
            message.text = strings.getText(R.string.animation_scale_invalid)
            return
        }
        try {
            // The trimmed text goes out as typed, not rounded to ticks, so "0.73" is saved as
            // "0.73".
            save(field.text.toString().trim())
        } catch (error: Exception) {
            message.text = strings.getText(R.string.animation_scale_failed)
            return
        }
        dialog.dismiss()
    }
}
