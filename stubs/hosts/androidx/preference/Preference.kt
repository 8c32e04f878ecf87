// Stand-in for AndroidX Preference as Settings bundles it: the members the module reads or calls.
package androidx.preference

import android.content.Context

open class Preference(private val context: Context) {
    fun interface OnPreferenceClickListener {
        fun onPreferenceClick(preference: Preference): Boolean
    }

    private var key: String? = null
    private var title: CharSequence? = null
    private var summary: CharSequence? = null
    private var order = Int.MAX_VALUE
    private var enabled = true
    private var clickListener: OnPreferenceClickListener? = null

    fun getContext(): Context = context

    fun getKey(): String? = key

    fun setKey(value: String?) {
        key = value
    }

    fun getTitle(): CharSequence? = title

    fun setTitle(value: CharSequence?) {
        title = value
    }

    fun getSummary(): CharSequence? = summary

    fun setSummary(value: CharSequence?) {
        summary = value
    }

    fun getOrder(): Int = order

    fun setOrder(value: Int) {
        order = value
    }

    /**
     * Ignores its argument, where AndroidX records whether values persist.
     */
    fun setPersistent(value: Boolean) {}

    fun isEnabled(): Boolean = enabled

    fun setOnPreferenceClickListener(listener: OnPreferenceClickListener?) {
        clickListener = listener
    }

    /** A tap on the preference's row. */
    fun performClick() {
        if (!enabled) return
        onClick()
        // The listener's result is ignored, where AndroidX stops on true and otherwise passes the
        // click on.
        clickListener?.onPreferenceClick(this)
    }

    protected open fun onClick() {}
}
