/*
 * Replaces the stock list dialog of the three Settings developer animation scale preferences with
 * a numeric scale editor, working inside the host process through reflection and method hooks.
 * install resolves and checks the preference and controller members, then hooks each controller's
 * update method to record a Binding between the refreshed preference and its controller, and hooks
 * DialogPreference.onClick to open AnimationScaleDialog for bound preferences. The first binding
 * starts a content observer and activity callbacks that read the enabled flag from ConfigProvider.
 * Any exception goes through fail, which sets failed, removes the hooks and reports status; close
 * tears down the observer, callbacks and maps.
 */
package net.renvezo.galaxysettingstools

import android.app.Activity
import android.app.Application
import android.content.Context
import android.database.ContentObserver
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.WeakHashMap
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import net.renvezo.galaxysettingstools.compat.DexSymbols
import net.renvezo.galaxysettingstools.compat.compatibleDeclaredField
import net.renvezo.galaxysettingstools.compat.compatibleDeclaredMethod
import net.renvezo.galaxysettingstools.compat.compatibleMethod
import net.renvezo.galaxysettingstools.compat.compatibleName

class DeveloperAnimationHooks {
    private var context: Context? = null
    private var failed = false
    private var enabled = false
    /**
     * Set when ConfigProvider could not be read; a later resumed activity or content change
     * retries, and the next successful read then updates every binding even if enabled did not
     * change.
     */
    private var waitingForConfig = false
    private val main = Handler(Looper.getMainLooper())
    /**
     * Keys are preference objects held weakly, so a collected preference drops its Binding; each
     * Binding also holds its controller and preference only weakly.
     */
    private val bindings = WeakHashMap<Any, Binding>()
    private val hooks = mutableListOf<ModernHook.Handle>()
    private var configObserver: ContentObserver? = null
    private var activityCallbacks: Application.ActivityLifecycleCallbacks? = null
    private var dialog: AnimationScaleDialog? = null

    /**
     * False after any failure or while the editor dialog is open.
     */
    fun readyForHotReload(): Boolean = !failed && dialog?.showing() != true

    /**
     * Returns weak references to controllers that are still reachable, in the form
     * reattachControllers accepts.
     */
    fun liveControllers(): Array<WeakReference<Any>> {
        return bindings.values.map { it.controller }.filter { it.get() != null }.toTypedArray()
    }

    /**
     * Matches each controller by simple class name against CONTROLLERS and invokes the update
     * method at the same index, so the update hook rebuilds its binding; for example a
     * TransitionAnimationScalePreferenceController gets index 1 and updateAnimationScaleValue$1.
     * Entries that are not WeakReference, are cleared, or have an unknown class are skipped.
     */
    fun reattachControllers(controllers: Array<out Any?>) {
        val names = CONTROLLERS.map { it.substringAfterLast('.') }
        for (reference in controllers) {
            val controller = (reference as? WeakReference<*>)?.get() ?: continue
            val index = names.indexOf(controller.javaClass.compatibleName().substringAfterLast('.'))
            if (index < 0) continue
            controller.javaClass.compatibleDeclaredMethod(UPDATE[index])
                .apply { isAccessible = true }(controller)
        }
    }

    fun close() {
        // Setting failed first makes hook callbacks and readConfig return early from here on.
        failed = true
        closeDialog()
        main.removeCallbacksAndMessages(null)
        runCatching { configObserver?.let { context?.contentResolver?.unregisterContentObserver(it) } }
            .onFailure { HookEntry.log("ANIMATION_EDITOR_RETIRE $it") }
        // The cast holds because activityCallbacks is only set by startConfig, after install
        // stored an Application.
        activityCallbacks?.let {
            (context as Application).unregisterActivityLifecycleCallbacks(it)
        }
        bindings.clear()
        hooks.clear()
    }

    /**
     * Returns false on any failure; a failed check throws IllegalStateException into fail, which
     * removes hooks already placed for earlier controllers.
     */
    fun install(context: Application, loader: ClassLoader): Boolean {
        this.context = context
        try {
            // fail reports this exception type as UNSUPPORTED rather than ERROR.
            if (!HookEntry.supportsPlatform()) throw UnsupportedOperationException("Unreviewed Settings contract")
            val preference = DexSymbols.findClass("androidx.preference.Preference", false, loader)
            val access = PreferenceAccess(preference)
            val dialogPreference = DexSymbols.findClass("androidx.preference.DialogPreference", false, loader)
            val click = dialogPreference.compatibleDeclaredMethod("onClick")
            check(click.returnType == Void.TYPE)

            // The index ties CONTROLLERS, KEYS and UPDATE together, so the three lists must stay
            // in the same order.
            CONTROLLERS.forEachIndexed { index, name ->
                val controller = DexSymbols.findClass("com.android.settings.development.$name", false, loader)
                val update = controller.compatibleDeclaredMethod(UPDATE[index])
                val onChange = controller.compatibleDeclaredMethod(
                    "onPreferenceChange",
                    preference,
                    Any::class.java,
                )
                val preferenceField = field(controller, "mPreference")
                val manager = field(controller, "mWindowManager")
                check(manager.type.name == "android.view.IWindowManager")
                val read = manager.type.compatibleMethod(
                    "getAnimationScale",
                    Int::class.javaPrimitiveType,
                )
                check(
                    update.returnType == Void.TYPE &&
                        onChange.returnType == Boolean::class.javaPrimitiveType
                )
                check(
                    preference.isAssignableFrom(preferenceField.type) &&
                        read.returnType == Float::class.javaPrimitiveType
                )
                // Bind each controller's preference once the controller has refreshed it.
                hooks += ModernHook.hookMethod(update, object : ModernHook.Callback() {
                    override fun afterHookedMethod(call: ModernHook.Param) {
                        // Nothing is bound if the original update threw.
                        if (failed || call.hasThrowable()) return
                        try {
                            val target = call.thisObject ?: return
                            val item = preferenceField[target] ?: return
                            // Skips a preference whose key does not match the one expected for
                            // this controller.
                            if (KEYS[index] != access.key(item)) return
                            // Config reading starts lazily with the first matching preference.
                            if (configObserver == null) startConfig(context)
                            var binding = bindings[item]
                            // A new Binding replaces the old one when the same preference is now
                            // driven by a different controller object.
                            if (binding == null || binding.controller.get() !== target) {
                                binding = Binding(
                                    item,
                                    target,
                                    index,
                                    manager,
                                    read,
                                    onChange,
                                    update,
                                    access,
                                )
                                bindings[item] = binding
                            }
                            // While disabled, the controller's own summary is left as it is.
                            if (enabled) binding.summary()
                        } catch (error: Exception) {
                            fail(error)
                        }
                    }
                })
                ModernHook.deoptimize(update)
            }

            // Replace the stock list dialog with the scale editor for bound preferences.
            hooks += ModernHook.hookMethod(click, object : ModernHook.Callback() {
                override fun beforeHookedMethod(call: ModernHook.Param) {
                    if (!enabled || failed) return
                    // Only preferences recorded by the update hook are taken over; others keep the
                    // stock onClick.
                    val binding = bindings[call.thisObject] ?: return
                    try {
                        // A null result skips the original onClick, so a second tap while the
                        // editor is open does nothing.
                        if (dialog?.showing() == true) {
                            call.result = null
                            return
                        }
                        dialog = AnimationScaleDialog(
                            access.context(call.thisObject) as Context,
                            access.title(call.thisObject) as? CharSequence,
                            binding.value(),
                            binding::save,
                        ).also { it.show() }
                        call.result = null
                    } catch (error: Exception) {
                        fail(error)
                    }
                }
            })
            HookEntry.log("ANIMATION_EDITOR_READY sdk=${Build.VERSION.SDK_INT}")
            // False if a hook callback already failed while install was running.
            return !failed
        } catch (error: Exception) {
            fail(error)
            return false
        }
    }

    private fun startConfig(context: Application) {
        val callback = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, state: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            // Retries a config read that failed earlier.
            override fun onActivityResumed(activity: Activity) {
                if (waitingForConfig) readConfig()
            }
            override fun onActivityPaused(activity: Activity) = Unit
            // Closes the editor so it does not stay open past the visible activity.
            override fun onActivityStopped(activity: Activity) {
                closeDialog()
            }
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        }
        context.registerActivityLifecycleCallbacks(callback)
        activityCallbacks = callback
        // Bound to the main handler, so readConfig from content changes runs on the main thread.
        val observer = object : ContentObserver(main) {
            override fun onChange(self: Boolean) {
                readConfig()
            }
        }
        context.contentResolver.registerContentObserver(ConfigProvider.URI, false, observer)
        configObserver = observer
        readConfig()
    }

    private fun closeDialog() {
        dialog?.dismiss()
        dialog = null
    }

    /**
     * Only a change of enabled, or recovery from waiting, updates bindings: enabling writes editor
     * summaries, disabling runs each controller's own update. For example enabled false and a read
     * of true gives changed true, summaries are rewritten and ACTIVE is reported.
     */
    private fun readConfig() {
        if (failed) return
        val context = context ?: return
        val value = try {
            ConfigProvider.animationEnabled(context)
        } catch (error: Exception) {
            enabled = false
            waitingForConfig = true
            closeDialog()
            HostStatus.report(
                context,
                "WAITING",
                "Animation editor configuration: ${error.message ?: error.javaClass.simpleName}",
            )
            HookEntry.log("ANIMATION_EDITOR_CONFIG_UNAVAILABLE $error")
            return
        }
        val changed = enabled != value
        val reveal = waitingForConfig
        waitingForConfig = false
        try {
            enabled = value
            if (!value) closeDialog()
            if (!changed && !reveal) return
            // Iterates a copy because refresh runs the controller update, whose hook can write
            // into bindings.
            bindings.values.toList().forEach { if (value) it.summary() else it.refresh() }
            HostStatus.report(
                context,
                if (value) "ACTIVE" else "OFF",
                "Developer animation scale editor",
            )
        } catch (error: Exception) {
            fail(error)
        }
    }

    private fun fail(error: Exception) {
        failed = true
        enabled = false
        closeDialog()
        hooks.forEach { it.unhook() }
        hooks.clear()
        // Unwraps one cause level, such as the target exception of a reflective call, for the
        // status text, e.g. "Animation editor: IllegalStateException: Check failed."
        val cause = error.cause ?: error
        HostStatus.report(
            context,
            if (error is UnsupportedOperationException) "UNSUPPORTED" else "ERROR",
            "Animation editor: ${cause.javaClass.simpleName}${cause.message?.let { ": $it" } ?: ""}",
        )
        HookEntry.log("ANIMATION_EDITOR_DISABLED $error")
    }

    /**
     * Links one preference to its controller and the reflected members needed to read, display and
     * apply its scale.
     */
    private class Binding(
        value: Any,
        target: Any,
        private val index: Int,
        private val manager: Field,
        private val read: Method,
        private val changed: Method,
        private val update: Method,
        private val access: PreferenceAccess,
    ) {
        val preference = WeakReference(value)
        val controller = WeakReference(target)

        /**
         * Reads the scale through the controller's IWindowManager, passing the controller index as
         * the int argument, so CONTROLLERS order also fixes which scale is read.
         */
        fun value(): Float {
            val target = controller.get() ?: error("Settings closed")
            return read(manager[target], index) as Float
        }

        /**
         * Formats the current scale in the first locale of the preference context and appends ×.
         */
        fun summary() {
            val value = preference.get() ?: return
            val formatted = AnimationScaleValue.format(
                AnimationScaleValue.ticks(value()),
                (access.context(value) as Context).resources.configuration.locales[0],
            ) + "×"
            access.setSummary(value, formatted)
        }

        /**
         * Runs the controller's update, which also passes through the update hook.
         */
        fun refresh() {
            controller.get()?.let { update(it) }
        }

        /**
         * Applies text through the controller's onPreferenceChange, then reads the scale back and
         * throws unless it is within 0.0001 of the parsed text; "1.5" passes when 1.5 is read
         * back. Unparseable text throws from toFloat after the change call.
         */
        fun save(text: String) {
            val target = controller.get()
            val item = preference.get()
            if (target == null || item == null) error("Settings closed")
            if (access.isEnabled(item) != true) error("Preference disabled")
            if (changed(target, item, text) != true) error("Native change rejected")
            if (abs(value() - text.toFloat()) > 0.0001f) {
                error("Native value not applied")
            }
        }
    }

    /**
     * Resolves the Preference getters and setSummary once, to be invoked on preference objects by
     * reflection.
     */
    private class PreferenceAccess(type: Class<*>) {
        val key = type.compatibleMethod("getKey")
        val context = type.compatibleMethod("getContext")
        val title = type.compatibleMethod("getTitle")
        val setSummary = type.compatibleMethod("setSummary", CharSequence::class.java)
        val isEnabled = type.compatibleMethod("isEnabled")
    }

    companion object {
        private val CONTROLLERS = listOf(
            "WindowAnimationScalePreferenceController",
            "TransitionAnimationScalePreferenceController",
            "AnimatorDurationScalePreferenceController",
        )
        /**
         * Preference keys expected for each controller, in CONTROLLERS order.
         */
        private val KEYS = listOf(
            "window_animation_scale",
            "transition_animation_scale",
            "animator_duration_scale_pref_key",
        )

        // Update method of each controller, in the order of CONTROLLERS.
        private val UPDATE =
            listOf("updateAnimationScaleValue\$2", "updateAnimationScaleValue\$1", "updateAnimationScaleValue")

        // Looks the field up on the class and then on its superclasses.
        @JvmStatic
        private fun field(owner: Class<*>?, name: String): Field {
            // Each missing level moves to the superclass; the top without a match throws
            // NoSuchFieldException with the name.
            var current = owner
            while (current != null) {
                try {
                    val field = current.compatibleDeclaredField(name)
                    field.isAccessible = true
                    return field
                } catch (missing: NoSuchFieldException) {
                    current = current.superclass
                }
            }
            throw NoSuchFieldException(name)
        }
    }
}
