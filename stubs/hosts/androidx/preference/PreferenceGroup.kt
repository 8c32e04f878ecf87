// Stand-in for AndroidX PreferenceGroup and PreferenceScreen: a list of preferences by key.
package androidx.preference

import android.content.Context

open class PreferenceGroup(context: Context) : Preference(context) {
    private val children = ArrayList<Preference>()

    /** The preferences in the order they show. */
    val preferences: List<Preference> get() = children.sortedBy { it.getOrder() }

    fun addPreference(preference: Preference): Boolean = children.add(preference)

    fun removePreference(preference: Preference): Boolean = children.remove(preference)

    fun findPreference(key: CharSequence): Preference? = children.firstOrNull { it.getKey() == key.toString() }
}

class PreferenceScreen(context: Context) : PreferenceGroup(context)
