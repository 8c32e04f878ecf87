/*
 * Remembers the latest configuration change and uses it to stop a system UI fragment host from
 * reporting a reload when only asset paths changed between the recorded configurations.
 * configurationChanged records copies of the new and previous configurations, or drops the record
 * when a later call without a previous configuration brings different asset paths. The hooked
 * lambda `run` stashes the host's config-changes tracker together with that record when its new
 * configuration matches it. The hooked `applyNewConfig` then reads the stash for that same
 * tracker. Both hooks act only on the main looper, which is the only thread that touches
 * `pendingPair`.
 */
package net.renvezo.galaxysettingstools

import android.content.res.Configuration
import android.os.Looper

class NavigationFragmentReload private constructor() {
    private data class Change(val current: Configuration, val previous: Configuration)

    private var pending: Change? = null

    /**
     * With a non-null previous, both configurations are copied so later changes to the caller's
     * objects do not alter the record. With a null previous, a recorded change is discarded once
     * the current asset paths differ from its recorded current configuration.
     */
    fun configurationChanged(previous: Configuration?, current: Configuration) {
        if (previous != null) {
            pending = Change(Configuration(current), Configuration(previous))
        } else {
            pending?.let { if (differentAssets(it.current, current)) pending = null }
        }
    }

    private fun hook(loader: ClassLoader) {
        val client = loader.loadClass("com.android.systemui.fragments.FragmentHostManager")
        val hostState = loader.loadClass(
            "com.android.systemui.fragments.FragmentService\$FragmentHostState"
        )
        // The synthetic lambda's captured fields `f$0` and `f$1` are read below as the host state
        // and the configuration it delivers.
        val task = loader.loadClass("${hostState.name}\$\$ExternalSyntheticLambda0")
        val host = hostState.getDeclaredField("mFragmentHostManager").apply {
            isAccessible = true
        }
        val configuration = client.getDeclaredField("mConfigChanges").apply {
            isAccessible = true
        }
        val state = task.getDeclaredField("f\$0").apply { isAccessible = true }
        val newConfiguration = task.getDeclaredField("f\$1").apply { isAccessible = true }
        val lastConfiguration = configuration.type
            .getDeclaredField("mLastConfiguration")
            .apply { isAccessible = true }
        val flags = configuration.type.getDeclaredField("mFlags").apply { isAccessible = true }
        val apply = configuration.type.getDeclaredMethod(
            "applyNewConfig",
            Configuration::class.java
        )
        val run = task.getDeclaredMethod("run")
        val main = Looper.getMainLooper()
        // Config-changes tracker of the host currently reloading, paired with the change being applied.
        var pendingPair: Pair<Any?, Change>? = null

        ModernHook.aroundMethod(run) { chain ->
            if (Looper.myLooper() != main) return@aroundMethod chain.proceed()
            val change = pending ?: return@aroundMethod chain.proceed()
            val candidate = newConfiguration.get(chain.thisObject) as Configuration
            // The diff is checked in both directions because `diff` can skip fields left undefined
            // in its argument, so only a two-way match counts as the recorded configuration.
            if (change.current.diff(candidate) != 0 ||
                candidate.diff(change.current) != 0
            ) return@aroundMethod chain.proceed()
            val fragment = host.get(state.get(chain.thisObject))
            // The outer pair is saved and restored in `finally`, so a nested or failing `run`
            // cannot leave a stale tracker in place for later `applyNewConfig` calls.
            val previous = pendingPair
            pendingPair = configuration.get(fragment) to change
            try {
                chain.proceed()
            } finally {
                pendingPair = previous
            }
        }

        ModernHook.aroundMethod(apply) { applyChain ->
            if (Looper.myLooper() != main) return@aroundMethod applyChain.proceed()
            val (expectedFragment, change) = pendingPair
                ?: return@aroundMethod applyChain.proceed()
            if (expectedFragment !== applyChain.thisObject)
                return@aroundMethod applyChain.proceed()
            val currentFragment = applyChain.thisObject
            val last = lastConfiguration.get(currentFragment) as Configuration
            val next = applyChain.args[0] as Configuration
            val diff = last.diff(next)
            // A skip needs three things: the only tracked difference is the asset-paths bit, the
            // tracker's last configuration has the recorded previous assets, and the incoming one
            // has the recorded current assets. For example, with `diff` = asset bit | orientation
            // bit and orientation tracked, the masked value is not the asset bit alone, so nothing
            // is skipped.
            val skip = (diff and flags.getInt(currentFragment)) ==
                NavigationOverlayAssets.CONFIG_ASSETS_PATHS &&
                !differentAssets(last, change.previous) &&
                !differentAssets(next, change.current)
            // The original call always runs so the tracker still records the new configuration;
            // only a true result is replaced with false.
            val result = applyChain.proceed()
            if (skip && result == true) {
                HookEntry.log("NAVIGATION_ONLY_FRAGMENT_RELOAD_SKIPPED")
                return@aroundMethod false
            }
            result
        }
        ModernHook.deoptimize(run)
    }

    private fun differentAssets(before: Configuration, after: Configuration): Boolean =
        before.diff(after) and NavigationOverlayAssets.CONFIG_ASSETS_PATHS != 0

    companion object {
        /**
         * If any class, field or method lookup throws, the failure is logged with its exception
         * type and message and null is returned instead of an instance.
         */
        fun install(loader: ClassLoader): NavigationFragmentReload? = runCatching {
            NavigationFragmentReload().also { it.hook(loader) }
        }.onFailure {
            HookEntry.log("NAVIGATION_FRAGMENT_RELOAD_UNAVAILABLE ${it.javaClass.simpleName}: ${it.message}")
        }.getOrNull()
    }
}
