/*
 * Adds an app-playback entry to the sound settings screen and guards the deep-linked playback page
 * inside the settings process. install looks up the preference classes by reflection and stores
 * three lambdas: one that builds the native playback list, one that inserts the entry and one that
 * removes it. It then hooks SettingsActivity.onCreate and the sound fragment's onResume. Each
 * resumed sound fragment gets the entry through attach, and its screen is remembered weakly so
 * close can take the entries back out. liveState and reattach carry fragments and activities
 * across a hot reload, while the playback list is built lazily and cached.
 */
package net.renvezo.galaxysettingstools

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import java.lang.ref.WeakReference
import java.lang.reflect.Proxy
import java.util.WeakHashMap
import net.renvezo.galaxysettingstools.compat.DexSymbols
import net.renvezo.galaxysettingstools.compat.compatibleDeclaredMethod
import net.renvezo.galaxysettingstools.compat.compatibleMethod

internal class SoundPlaybackSettingsHook {
    /**
     * Keyed weakly by fragment, with weak screen values, so tracking never keeps a destroyed
     * fragment or screen alive; close walks the values to remove entries.
     */
    private val screens = WeakHashMap<Any, WeakReference<Any>>()
    private var reconnect: ((Any) -> Unit)? = null
    private var remove: ((Any) -> Unit)? = null
    /**
     * Set by install and used by ensurePlayback until one build succeeds; close clears it so
     * nothing is rebuilt after teardown.
     */
    private var buildPlayback: (() -> NativeAppPlaybackList)? = null
    private var playback: NativeAppPlaybackList? = null

    fun install(app: Application, loader: ClassLoader): Boolean {
        return runCatching {
            val settingsFragment = DexSymbols.findClass(
                "com.samsung.android.settings.asbase.audio.SoundSettings",
                loader
            )
            val preference = DexSymbols.findClass("androidx.preference.Preference", loader)
            val group = DexSymbols.findClass("androidx.preference.PreferenceGroup", loader)
            val listener = DexSymbols.findClass(
                "androidx.preference.Preference\$OnPreferenceClickListener",
                loader
            )
            val deepPage = ComponentName(app.packageName, NativeAppPlaybackList.SUB_SETTINGS)
            // Captured once here so the lambda can install the list under this same binding later,
            // on whichever thread first needs it.
            val bound = checkNotNull(SystemUiHookScopes.bound())
            // Both checks throw IllegalStateException, which ensurePlayback catches and logs,
            // leaving playback null so callers finish the activity or show a toast.
            buildPlayback = {
                check(
                    app.checkSelfPermission("android.permission.MANAGE_APP_OPS_MODES") ==
                        PackageManager.PERMISSION_GRANTED
                )
                val activity = app.packageManager.getActivityInfo(deepPage, 0)
                check(!activity.exported && activity.processName == app.packageName)
                NativeAppPlaybackList(app) {
                    isAudioPage(deepPage, it)
                }.also { list ->
                    try {
                        // If the thread already carries this binding, install directly; otherwise
                        // set it for the install and afterwards restore the previous value, or
                        // remove it if there was none, so the thread-local does not outlive this
                        // call.
                        val previousBound = SystemUiHookScopes.binding.get()
                        if (previousBound == bound) {
                            list.install(loader)
                        } else {
                            SystemUiHookScopes.binding.set(bound)
                            try {
                                list.install(loader)
                            } finally {
                                if (previousBound == null) {
                                    SystemUiHookScopes.binding.remove()
                                } else {
                                    SystemUiHookScopes.binding.set(previousBound)
                                }
                            }
                        }
                    } catch (error: Exception) {
                        // Releases whatever the list set up before the failure is rethrown to
                        // ensurePlayback.
                        list.close()
                        throw error
                    }
                }
            }
            val settingsActivity = loader.loadClass("com.android.settings.SettingsActivity")
            val onCreate = settingsActivity.compatibleDeclaredMethod("onCreate", Bundle::class.java)
            ModernHook.hookMethod(onCreate, object : ModernHook.Callback() {
                override fun beforeHookedMethod(param: ModernHook.Param) {
                    val activity = param.thisObject as? Activity ?: return
                    // Runs before the original onCreate, so a deep-linked audio page whose
                    // playback list cannot be built is finished before its content is created.
                    if (isAudioPage(deepPage, activity) && ensurePlayback() == null) activity.finish()
                }
            })
            ModernHook.deoptimize(onCreate)


            val getActivity = settingsFragment.compatibleMethod("getActivity")
            val getScreen = settingsFragment.compatibleMethod("getPreferenceScreen")
            val findPreference = group.compatibleMethod(
                "findPreference",
                CharSequence::class.java
            )
            val addPreference = group.compatibleMethod(
                "addPreference",
                preference
            )
            val removePreference = group.compatibleMethod(
                "removePreference",
                preference
            )
            val newPreference = preference.getConstructor(Context::class.java)
            val setKey = preference.compatibleMethod("setKey", String::class.java)
            val setTitle = preference.compatibleMethod("setTitle", CharSequence::class.java)
            val setSummary = preference.compatibleMethod("setSummary", CharSequence::class.java)
            val order = preference.compatibleMethod("getOrder")
            val setOrder = preference.compatibleMethod("setOrder", Int::class.java)
            val setPersistent = preference.compatibleMethod(
                "setPersistent",
                Boolean::class.java
            )
            val setListener = preference.compatibleMethod(
                "setOnPreferenceClickListener",
                listener
            )
            // Removes the entry only if the screen still holds a preference with KEY; otherwise
            // the screen is left alone.
            remove = { screen ->
                findPreference.invoke(screen, KEY)?.let { removePreference.invoke(screen, it) }
                Unit
            }
            // Places the entry right after multi_sound, or after sound_effect when that is missing.
            reconnect = reconnect@{ fragment ->
                if (settingsFragment.isInstance(fragment)) {
                    // Returns without tracking when the activity or screen is missing; the
                    // fragment is recorded only after a successful add at the end.
                    val activity = getActivity.invoke(fragment) as? Activity ?: return@reconnect
                    val screen = getScreen.invoke(fragment) ?: return@reconnect
                    // Makes repeated onResume calls harmless: when the entry is already present,
                    // nothing is added and screens is not touched.
                    if (findPreference.invoke(screen, KEY) != null) return@reconnect
                    // R.string ids belong to this module, so the texts are read through its
                    // package context rather than the host activity.
                    val strings = activity.createPackageContext(BuildConfig.APPLICATION_ID, 0)
                    val item = newPreference.newInstance(activity)
                    setKey.invoke(item, KEY)
                    setTitle.invoke(item, strings.getText(R.string.app_playback_title))
                    setSummary.invoke(item, strings.getText(R.string.app_playback_summary))
                    setPersistent.invoke(item, false)
                    // Example: multi_sound at order 5 gives the entry order 6. If neither key is
                    // found, or the anchor is Int.MAX_VALUE where adding one would overflow, the
                    // entry keeps its default order.
                    val anchor = (findPreference.invoke(screen, "multi_sound")
                        ?: findPreference.invoke(screen, "sound_effect"))?.let { order.invoke(it) as Int }
                    if (anchor != null && anchor < Int.MAX_VALUE) {
                        setOrder.invoke(item, anchor + 1)
                    }
                    setListener.invoke(
                        item,
                        Proxy.newProxyInstance(listener.classLoader, arrayOf(listener)) { proxy, method, args ->
                            when (method.name) {
                                "onPreferenceClick" -> {
                                    // Any failure is logged, and the handler still returns true so
                                    // the click counts as handled; the unavailable case already
                                    // shows a toast inside openPage.
                                    runCatching {
                                        openPage(activity, strings)
                                    }.onFailure { error ->
                                        HookEntry.log("APP_PLAYBACK_NAVIGATE " + error.javaClass.simpleName)
                                    }
                                    true
                                }
                                "hashCode" -> System.identityHashCode(proxy)
                                "equals" -> proxy === args?.firstOrNull()
                                "toString" -> KEY
                                else -> null
                            }
                        }
                    )
                    // Throws if the screen refuses the item; attach catches and logs this, and the
                    // fragment is then not recorded.
                    check(addPreference.invoke(screen, item) == true)
                    screens[fragment] = WeakReference(screen)
                }
            }
            val resumed = settingsFragment.compatibleDeclaredMethod("onResume")
            ModernHook.hookMethod(resumed, object : ModernHook.Callback() {
                override fun afterHookedMethod(param: ModernHook.Param) {
                    // Only resumes that completed without an exception add the entry.
                    if (!param.hasThrowable()) attach(param.thisObject)
                }
            })
            ModernHook.deoptimize(resumed)
        }.onFailure { HookEntry.log("APP_PLAYBACK_SETTINGS " + it.javaClass.simpleName) }
            .isSuccess
    }

    /**
     * When no list has been built there is nothing to drain, so a reload is allowed.
     */
    fun readyForHotReload() = playback?.readyForHotReload() ?: true

    /**
     * Fragments are wrapped in WeakReference; reattach treats WeakReference items as fragments and
     * array items as holding a weak activity reference first.
     */
    fun liveState(): List<Any> = screens.keys.map(::WeakReference) +
        (playback?.liveState() ?: emptyList())

    fun reattach(state: Array<Any?>) {
        state.forEach { item ->
            if (item is WeakReference<*>) {
                val fragment = item.get()
                attach(fragment)
                // An adapter fragment from the playback list gets the list built if needed and is
                // reattached to it.
                if (fragment?.javaClass?.name == NativeAppPlaybackList.ADAPTER) {
                    ensurePlayback()?.reattach(fragment)
                }
            } else if (item is Array<*>) {
                // A still-live activity gets the page reopened through this instance, and the old
                // activity is finished only if the new page was actually started.
                val activity = (item.firstOrNull() as? WeakReference<*>)?.get() as? Activity
                if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                    runCatching {
                        val strings = activity.createPackageContext(BuildConfig.APPLICATION_ID, 0)
                        if (openPage(activity, strings)) activity.finish()
                    }.onFailure { HookEntry.log("APP_PLAYBACK_MIGRATE " + it.javaClass.simpleName) }
                }
            }
        }
    }

    /**
     * Returns the cached list, or else runs the factory; a failure is logged and yields null with
     * playback still unset, so a later call tries again. After close the factory is null and this
     * returns null.
     */
    private fun ensurePlayback() = playback ?: buildPlayback?.let { factory ->
        runCatching(factory).onSuccess {
            playback = it
            HookEntry.log("APP_PLAYBACK_NATIVE_READY")
        }.onFailure {
            HookEntry.log("APP_PLAYBACK_NATIVE_UNAVAILABLE " + it.javaClass.simpleName + ": " + it.message)
        }.getOrNull()
    }

    /**
     * Returns false after showing a toast when the list cannot be built; returns true once the
     * start request has been sent.
     */
    private fun openPage(activity: Activity, strings: Context): Boolean {
        if (ensurePlayback() == null) {
            Toast.makeText(
                activity,
                strings.getText(R.string.app_playback_failed),
                Toast.LENGTH_SHORT
            ).show()
            return false
        }
        activity.startActivity(
            Intent().setClassName(activity.packageName, NativeAppPlaybackList.SUB_SETTINGS)
                .putExtra(NativeAppPlaybackList.KEY, true)
                .putExtra(NativeAppPlaybackList.SHOW_FRAGMENT, NativeAppPlaybackList.PROFILE_FRAGMENT)
                .putExtra(
                    ":settings:show_fragment_title",
                    strings.getText(R.string.app_playback_title)
                )
        )
        return true
    }

    private fun attach(fragment: Any?) {
        if (fragment == null) return
        // After close, reconnect is null and this does nothing; exceptions are logged rather than
        // thrown into the host's onResume.
        runCatching { reconnect?.invoke(fragment) }
            .onFailure { HookEntry.log("APP_PLAYBACK_ATTACH " + it.javaClass.simpleName) }
    }

    fun close() {
        // The list is closed and the factory dropped first so nothing can be rebuilt; then each
        // still-reachable screen loses its entry, with each failure logged separately so one bad
        // screen does not stop the rest.
        playback?.close()
        playback = null
        buildPlayback = null
        screens.values.forEach { screen ->
            runCatching { screen.get()?.let { remove?.invoke(it) } }
                .onFailure { error ->
                    HookEntry.log("APP_PLAYBACK_RETIRE " + error.javaClass.simpleName)
                }
        }
        screens.clear()
        reconnect = null
        remove = null
    }

    private companion object {
        const val KEY = "oneui_mods_app_playback"

        /**
         * True only for the exact deep-link component with an intent that isAudioIntent accepts; a
         * null activity yields false.
         */
        fun isAudioPage(name: ComponentName, activity: Activity?) =
            activity != null && activity.componentName == name &&
                NativeAppPlaybackList.isAudioIntent(activity.intent)
    }
}
