/*
 * Defers the stock Settings suggestions service bind that the top-level account preference
 * controller starts during onStart. The bind is released only after the activity's enter animation
 * has finished and a frame has been committed, or after a fallback delay. The onStart hook records
 * a Start snapshot, and the bindService hook reads it. When that hook sees the matching bind, it
 * returns true without binding and stores a pending Binding; entrance and frame-commit signals
 * then drive that Binding to connect, and the onStop hook cancels or unbinds it. A separate hook
 * answers one PolicyManager lookup from the manager's own saved list while that list is still
 * current.
 */
package net.renvezo.galaxysettingstools

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Trace
import android.view.View
import android.view.ViewTreeObserver

import java.util.ConcurrentModificationException
import java.util.Locale

import net.renvezo.galaxysettingstools.compat.DexSymbols
import net.renvezo.galaxysettingstools.compat.compatibleDeclaredField
import net.renvezo.galaxysettingstools.compat.compatibleDeclaredMethod

/** Defers the stock Settings suggestions service bind until the home screen has entered and drawn. */
internal class StockSettingsStartupHooks {
    /**
     * Every hook compares Looper.myLooper() with this handler's looper before touching shared
     * state, and all Binding callbacks are posted to it.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Only binds to this exact component are deferred; binds to any other component go through
     * unchanged.
     */
    private val suggestions = ComponentName(
        "com.samsung.android.smartsuggestions",
        "com.samsung.android.smartsuggestions.mde.MDEService",
    )
    private var accountProfile: StockSettingsAccountProfileHooks? = null
    private var categoryQueries: StockSettingsCategoryQueries? = null
    /**
     * Set only while a hooked onStart is running, so the bindService hook can recognise a bind
     * made from inside that call.
     */
    private var starting: Start? = null
    /**
     * The deferred bind that has not been issued yet. There is at most one, because the bind hook
     * passes through while this is non-null.
     */
    private var pending: Binding? = null
    /**
     * A bind issued by connect whose onServiceConnected has not run yet; it is cleared in that
     * callback or by cancelFor.
     */
    private var connecting: Binding? = null

    /**
     * Reports readiness only when no bind is waiting and none is awaiting its connection callback.
     */
    fun readyForHotReload(): Boolean = pending == null && connecting == null

    fun close() {
        // Removes the waiting Binding's callbacks without binding, then closes the helper hook
        // sets.
        pending?.cancel()
        pending = null
        accountProfile?.close()
        accountProfile = null
        categoryQueries?.close()
        categoryQueries = null
    }

    fun install(loader: ClassLoader, settingsVersion: Long) {
        if (!HookEntry.supportsPlatform()) return
        // Only Settings version 37 is handled; any other value installs nothing here.
        if (settingsVersion != 37L) return

        // The helper is kept only if its install returned true.
        accountProfile = StockSettingsAccountProfileHooks(main).takeIf { it.install(loader) }
        val queries = StockSettingsCategoryQueries()
        // A helper that failed to install is closed at once instead of being kept.
        if (queries.install(loader)) categoryQueries = queries else queries.close()
        // Each hook group is installed in its own try, so a missing class or failed check in one
        // still lets the other install. Failures log only the exception's class name.
        try {
            installBindingHooks(loader)
        } catch (error: Exception) {
            HookEntry.log("STOCK_SETTINGS_SUGGESTIONS_UNAVAILABLE ${error.javaClass.simpleName}")
        }
        try {
            installHomePolicyLookup(loader)
        } catch (error: Exception) {
            HookEntry.log("STOCK_SETTINGS_HOME_POLICY_UNAVAILABLE ${error.javaClass.simpleName}")
        }
    }

    private fun installHomePolicyLookup(loader: ClassLoader) {
        val policyManager = DexSymbols.findClass(
            "com.samsung.android.settings.goodsettings.policy.PolicyManager",
            false,
            loader,
        )
        val policyInfo = DexSymbols.findClass(
            "com.samsung.android.settings.goodsettings.policy.PolicyInfo",
            false,
            loader,
        )
        val getPolicy = policyManager.compatibleDeclaredMethod(
            name = "getPolicy",
            Context::class.java,
            String::class.java,
        )
        val policies = policyManager.compatibleDeclaredField("mPolicies")
            .apply { isAccessible = true }
        val locale = policyManager.compatibleDeclaredField("mPolicyLocale")
            .apply { isAccessible = true }
        val lastUpdated = policyManager.compatibleDeclaredField("mLastUpdated")
            .apply { isAccessible = true }
        val key = policyInfo.compatibleDeclaredField("mKey").apply { isAccessible = true }
        // check throws IllegalStateException if a field or return type differs, which stops the
        // install before any hook is placed.
        check(
            getPolicy.returnType == policyInfo &&
                policies.type == ArrayList::class.java,
        )
        check(
            locale.type == String::class.java &&
                key.type == String::class.java &&
                lastUpdated.type == Long::class.javaPrimitiveType,
        )

        ModernHook.aroundMethod(getPolicy) { invocation ->
            val manager = invocation.thisObject
            // Only main-thread lookups of the home configuration key with a non-null receiver are
            // candidates; every other call runs the real method.
            if (
                invocation.args[1] != "home_configuration_top_level_preferences" ||
                manager == null || Looper.myLooper() != main.looper
            ) return@aroundMethod invocation.proceed()

            val currentLocale = Locale.getDefault().language
            val cached = try {
                // The version is read before the list, so the re-check after the search can detect
                // a replacement made in between.
                val version = lastUpdated.getLong(manager)
                val values = policies.get(manager) as? ArrayList<*>
                // The saved list is used only when its locale matches the current default
                // language. For example, a list saved for "en" while the device now reports "de"
                // gives null and the real lookup.
                val match = if (locale.get(manager) == currentLocale && values != null) {
                    values.firstOrNull { value ->
                        policyInfo.isInstance(value) &&
                            key[value] == "home_configuration_top_level_preferences"
                    }
                } else {
                    null
                }
                // Reuse the saved policy only if it was not replaced while being read.
                match?.takeIf {
                    lastUpdated.getLong(manager) == version &&
                        locale.get(manager) == currentLocale
                }
            } catch (error: ReflectiveOperationException) {
                null
            } catch (error: ConcurrentModificationException) {
                null
            }
            if (cached == null) return@aroundMethod invocation.proceed()

            // The empty trace section only marks in a system trace that the saved value was
            // returned.
            Trace.beginSection("OneUI Settings reused saved home policy")
            Trace.endSection()
            // Returned as the result of getPolicy without calling the original.
            cached
        }
        HookEntry.log("STOCK_SETTINGS_HOME_POLICY_READY")
    }

    private fun installBindingHooks(loader: ClassLoader) {
        val controller = DexSymbols.findClass(
            "com.samsung.android.settings.homepage.TopLevelSamsungAccountPreferenceController",
            false,
            loader,
        )
        val abstractController = DexSymbols.findClass(
            "com.android.settingslib.core.AbstractPreferenceController",
            false,
            loader,
        )
        // mContext is declared on the settingslib base class, so it is looked up there rather than
        // on the controller.
        val context = abstractController.compatibleDeclaredField("mContext")
            .apply { isAccessible = true }
        val manager = controller.compatibleDeclaredField("mMDEServiceBindingManager")
            .apply { isAccessible = true }
        // These lookups use the declared type of the binding manager field, not its runtime class.
        val callbacks = manager.type.compatibleDeclaredField("mCallbacks")
            .apply { isAccessible = true }
        val connection = manager.type.compatibleDeclaredField("mServiceConnection")
            .apply { isAccessible = true }
        val delete = manager.type.compatibleDeclaredMethod("deleteSuggestions")
            .apply { isAccessible = true }
        val onStart = controller.compatibleDeclaredMethod("onStart")
        val onStop = controller.compatibleDeclaredMethod("onStop")
        val enterComplete = Activity::class.java
            .compatibleDeclaredMethod("dispatchEnterAnimationComplete")
        val serviceConnected = connection.type.compatibleDeclaredMethod(
            name = "onServiceConnected",
            ComponentName::class.java,
            IBinder::class.java,
        )

        val bindService = DexSymbols.findClass("android.app.ContextImpl")
            .compatibleDeclaredMethod(
                name = "bindService",
                Intent::class.java,
                ServiceConnection::class.java,
                Int::class.java,
            )
        // All type checks run before any hook is placed, so a changed signature aborts the install
        // cleanly.
        check(bindService.returnType == Boolean::class.javaPrimitiveType)
        check(delete.returnType == Void.TYPE)
        check(context.type == Context::class.java && callbacks.type.let(List::class.java::isAssignableFrom))
        check(connection.type.let(ServiceConnection::class.java::isAssignableFrom))

        // A non-empty callback list means something still waits for suggestions. It is tested
        // before binding and again after onStop.
        fun hasCallbacks(bindingManager: Any): Boolean =
            callbacks[bindingManager].let { (it as List<*>).isNotEmpty() }

        // The handle is kept so this hook can be removed if a later hook fails to install.
        val bind = ModernHook.aroundMethod(bindService) { invocation ->
            if (Looper.myLooper() != main.looper) return@aroundMethod invocation.proceed()
            val binding = starting ?: return@aroundMethod invocation.proceed()
            val requestedIntent = invocation.args[0] as? Intent ?: return@aroundMethod invocation.proceed()
            val serviceConnection =
                invocation.args[1] as? ServiceConnection ?: return@aroundMethod invocation.proceed()
            val bindFlags = invocation.args[2] as Int
            // Only the exact bind is deferred: the suggestions component, the connection captured
            // at onStart, flags equal to BIND_AUTO_CREATE, and no Binding already pending.
            if (
                requestedIntent.component != suggestions ||
                serviceConnection !== binding.connection ||
                bindFlags != Context.BIND_AUTO_CREATE ||
                pending != null
            ) return@aroundMethod invocation.proceed()
            val callerContext = invocation.thisObject as? Context
                ?: return@aroundMethod invocation.proceed()
            Binding(
                start = binding,
                context = callerContext,
                intent = Intent(requestedIntent),
                flags = bindFlags,
                hasCallbacks = { hasCallbacks(binding.manager) },
                onFailure = { delete.invoke(binding.manager) },
            ).also {
                pending = it
                it.schedule()
            }
            // Reports success to the caller even though nothing is bound yet; the real bind
            // happens later in connect.
            true
        }

        var afterEntrance: ModernHook.Handle? = null
        var afterConnect: ModernHook.Handle? = null
        var aroundStart: ModernHook.Handle? = null
        // If any later hook throws, the hooks already placed are removed in reverse order along
        // with the bind hook, and the error is rethrown for install to log.
        try {
            afterEntrance = ModernHook.aroundMethod(enterComplete) { invocation ->
                invocation.proceed().also {
                    if (Looper.myLooper() != main.looper) return@also
                    // Only the activity captured in Start counts; entrance completion in other
                    // activities is ignored.
                    pending?.takeIf { binding -> binding.start.activity === invocation.thisObject }
                        ?.entranceComplete()
                }
            }

            afterConnect = ModernHook.aroundMethod(serviceConnected) { invocation ->
                try { invocation.proceed() } finally {
                    // connecting is cleared after the real callback runs, even if that callback
                    // throws.
                    if (Looper.myLooper() == main.looper && connecting?.start?.connection === invocation.thisObject) {
                        connecting = null
                    }
                }
            }

            aroundStart = ModernHook.aroundMethod(onStart) { invocation ->
                if (Looper.myLooper() != main.looper || starting != null) return@aroundMethod invocation.proceed()
                val target = invocation.thisObject ?: return@aroundMethod invocation.proceed()
                val bindingManager = manager.get(target) ?: return@aroundMethod invocation.proceed()
                val serviceConnection =
                    connection.get(bindingManager) as? ServiceConnection
                        ?: return@aroundMethod invocation.proceed()
                val activity = activityOf(context.get(target) as? Context)
                    ?: return@aroundMethod invocation.proceed()
                // The frame-commit callback is registered on the decor view's observer. If no
                // decor view exists yet, nothing is deferred.
                val root = activity.window.peekDecorView() ?: return@aroundMethod invocation.proceed()
                starting = Start(bindingManager, serviceConnection, activity, root)
                try {
                    invocation.proceed()
                } finally {
                    starting = null
                }
            }

            // After the real stop, if the manager has no callbacks left, any pending or connecting
            // Binding for it is dropped.
            ModernHook.aroundMethod(onStop) { invocation ->
                invocation.proceed().also {
                    if (Looper.myLooper() == main.looper) {
                        manager.get(invocation.thisObject)
                            ?.takeIf { !hasCallbacks(it) }
                            ?.let(::cancelFor)
                    }
                }
            }
        } catch (error: Exception) {
            aroundStart?.unhook()
            afterConnect?.unhook()
            afterEntrance?.unhook()
            bind.unhook()
            throw error
        }
        HookEntry.log("STOCK_SETTINGS_SUGGESTIONS_READY")
    }

    private fun cancelFor(manager: Any) {
        // Identity comparison ensures only bindings started by this manager instance are affected.
        pending?.takeIf { it.start.manager === manager }?.let {
            it.cancel()
            pending = null
        }
        connecting?.takeIf { it.start.manager === manager }?.let {
            connecting = null
            it.unbind()
        }
    }

    private fun activityOf(source: Context?): Activity? {
        var remaining = source
        // Unwraps at most 8 wrapper levels, and a chain that is still unresolved returns null. For
        // example, a ContextThemeWrapper around an Activity resolves on the second pass.
        repeat(8) {
            when (val current = remaining) {
                is Activity -> return current
                is ContextWrapper -> remaining = current.baseContext
                else -> return null
            }
        }
        return null
    }

    private inner class Binding(
        val start: Start,
        private val context: Context,
        private val intent: Intent,
        private val flags: Int,
        private val hasCallbacks: () -> Boolean,
        private val onFailure: () -> Unit,
    ) {
        /**
         * The same Runnable serves as the fallback and the ready post, so one removeCallbacks call
         * in cancel clears both.
         */
        private val run = Runnable { connect() }
        private var tree: ViewTreeObserver? = null
        private val frameReady = Runnable {
            firstFrameCommitted = true
            connectIfReady()
        }
        /**
         * The commit callback only re-posts frameReady to main, so the flag change and
         * connectIfReady run on the main looper.
         */
        private val committed = Runnable { main.post(frameReady) }
        private var entranceFinished = false
        private var firstFrameCommitted = false

        fun schedule() {
            val currentTree = start.root.viewTreeObserver
            // Without hardware acceleration or a live observer, no commit callback is registered;
            // firstFrameCommitted then stays false, and only the fallback delay can trigger the
            // bind.
            if (start.root.isHardwareAccelerated && currentTree.isAlive) {
                tree = currentTree
                currentTree.registerFrameCommitCallback(committed)
            }
            // Bind anyway after the fallback delay if the frame and entrance signals do not both arrive.
            main.postDelayed(run, SUGGESTIONS_BIND_FALLBACK_MS)
            if (Trace.isEnabled()) Trace.setCounter("OneUI Settings suggestion bind deferred", 1)
        }

        fun entranceComplete() {
            entranceFinished = true
            connectIfReady()
        }

        private fun connectIfReady() {
            // The identity check keeps a cancelled or replaced Binding from posting a connect.
            if (firstFrameCommitted && entranceFinished && pending === this) main.post(run)
        }

        /**
         * cancel leaves pending and connecting untouched; callers clear those themselves.
         */
        fun cancel() {
            main.removeCallbacks(run)
            main.removeCallbacks(frameReady)
            tree?.takeIf(ViewTreeObserver::isAlive)
                ?.unregisterFrameCommitCallback(committed)
            tree = null
        }

        /**
         * An IllegalArgumentException from unbinding is logged and not rethrown.
         */
        fun unbind() = try {
            context.unbindService(start.connection)
        } catch (error: IllegalArgumentException) {
            HookEntry.log("STOCK_SETTINGS_SUGGESTIONS_UNBIND ${error.javaClass.simpleName}")
        }

        private fun connect() {
            // run can fire twice, once as the ready post and once as the fallback. The first call
            // clears pending, so the second returns here.
            if (pending !== this) return
            cancel()
            pending = null
            // If no callbacks remain by now, the bind is dropped without calling onFailure.
            if (!hasCallbacks()) return
            Trace.beginSection("OneUI Settings suggestion bind after entrance")
            try {
                // A false result or a thrown exception both lead to onFailure; only a successful
                // bind waits in connecting.
                if (context.bindService(intent, start.connection, flags)) connecting = this
                else onFailure()
            } catch (error: Exception) {
                HookEntry.log("STOCK_SETTINGS_SUGGESTIONS_BIND_FAILED ${error.javaClass.simpleName}")
                onFailure()
            } finally {
                Trace.endSection()
            }
        }
    }

    /**
     * Snapshot taken in onStart that ties a deferred bind to its manager, connection, activity and
     * decor view.
     */
    private data class Start(
        val manager: Any,
        val connection: ServiceConnection,
        val activity: Activity,
        val root: View,
    )

    private companion object {
        /**
         * Delay in milliseconds (1.2 seconds) after which connect runs even if the entrance and
         * frame signals have not both arrived.
         */
        const val SUGGESTIONS_BIND_FALLBACK_MS = 1_200L
    }
}
