/*
 * Hooks into a known Application class in Samsung Settings, Launcher or System UI processes and
 * installs that host's hooks once the app has started, and again after a hot reload.
 * onPackageReady hooks the host's onCreate. The first onCreate that does not throw waits for
 * HostStartupGate, consults CrashGuard and calls installHost, which goes to the Settings or
 * auxiliary installer. Each installer binds a SystemUiHookScope to the thread while installing,
 * makes it the active scope and records host plus runtime or auxiliary. Hot reload saves host,
 * loader, live objects and health deadline in a four-element array, which onHotReloaded reads back
 * in the same order.
 */
package net.renvezo.galaxysettingstools

import android.app.Application
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.os.UserHandle
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface

class HookEntry : XposedModule() {
    /**
     * Set only by installAuxiliary (Launcher or System UI); runtime is set only by
     * installSettings. Both are cleared when a hot reload retires the hooks.
     */
    private var auxiliary: AuxiliaryRuntime? = null
    private var runtime: Runtime? = null
    /**
     * Non-null once a host's onCreate has been taken over; onPackageReady and the onCreate
     * callback then do nothing.
     */
    private var host: Application? = null
    /**
     * Handle of the onCreate hook, kept so it can be removed after its first useful call.
     */
    private var startHook: ModernHook.Handle? = null
    /**
     * Main-thread handler for health-check posts and for running reloads through MainThreadReload.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Settings hook objects kept so a hot reload can check they are ready and collect their live
     * state. healthAt is the uptime at which the crash guard is marked healthy, or 0 when there is
     * no guard.
     */
    private data class Runtime(
        val loader: ClassLoader,
        val editor: DeveloperAnimationHooks,
        val filter: StockAppsFilterHooks,
        val extended: ExtendedSettingsHooks?,
        val healthAt: Long,
    )

    private data class AuxiliaryRuntime(
        val loader: ClassLoader,
        val healthAt: Long,
    )

    /**
     * Created only on SDK 37; on other SDKs Settings gets only the editor and filter hooks.
     */
    private class ExtendedSettingsHooks {
        val startup = StockSettingsStartupHooks()
        val sound = SoundPlaybackSettingsHook()
        val navigation = StockNavigationModeHooks()
        val nightMode = StockNightModeHooks()

        // A reload goes ahead only when all four hooks report ready.
        fun readyForHotReload(): Boolean =
            startup.readyForHotReload() && sound.readyForHotReload() &&
                navigation.readyForHotReload() && nightMode.readyForHotReload()
    }

    /**
     * Also called from onHotReloaded, so a reloaded instance attaches to ModernHook in the same
     * way.
     */
    override fun onModuleLoaded(param: XposedModuleInterface.ModuleLoadedParam) {
        val process = param.processName
        if (!canAttach(process)) {
            detach()
            return
        }
        ModernHook.attach(this)
    }

    override fun onPackageReady(param: XposedModuleInterface.PackageReadyParam) {
        val process = Application.getProcessName()
        // Package and process name must match, so a package loaded into another app's process is
        // skipped. startHook and host stop the hook from being installed twice.
        if (param.packageName != process || !canAttach(process) || startHook != null || host != null) {
            return
        }
        val applicationClassName = applicationClass(process) ?: return
        val loader = param.classLoader
        // Looks up onCreate declared on the host's own Application class and requires a void
        // return. Any failure is logged and no hook is set.
        val startUp = runCatching {
            loader.loadClass(applicationClassName)
                .getDeclaredMethod("onCreate")
                .also { check(it.returnType == Void.TYPE) }
        }.onFailure {
            Companion.log("HOST_CONTRACT_MISSING process=$process ${it::class.java.simpleName}")
        }.getOrNull() ?: return
        startHook = ModernHook.hookMethod(
            startUp,
            object : ModernHook.Callback() {
                override fun afterHookedMethod(call: ModernHook.Param) {
                    val application = call.thisObject as? Application ?: return
                    // Ignores an onCreate that threw, and any call after a host was taken.
                    if (call.hasThrowable() || host != null) return
                    // Removed after the first accepted call so later onCreate calls are not
                    // intercepted.
                    startHook?.unhook()
                    startHook = null
                    // Set before the deferred install, so another onCreate is ignored whether or
                    // not the install later succeeds.
                    host = application
                    // Both installers check HostStartupGate.unlocked, so the install must run
                    // inside this callback.
                    HostStartupGate.whenUnlocked(application) {
                        runCatching {
                            val guard = CrashGuard.enter(application)
                            // When the guard blocks, nothing is installed in this process.
                            if (guard.blocked()) {
                                Companion.log("HOST_CRASH_GUARD process=$process")
                                return@runCatching
                            }
                            // A fresh start has no earlier live objects and waits 90 seconds
                            // before the guard is marked healthy.
                            installHost(application, loader, guard, emptyArray(), 90_000L)
                        }.onFailure {
                            Companion.log("HOST_START process=$process ${it::class.java.simpleName}: ${it.message}")
                        }
                    }
                }
            },
        )
    }

    private fun installHost(
        application: Application,
        loader: ClassLoader,
        guard: CrashGuard?,
        previous: Array<Any?>,
        healthDelay: Long,
    ) {
        // Any other package throws IllegalStateException; the startup path catches it and logs
        // HOST_START.
        when (application.packageName) {
            LAUNCHER,
            SYSTEM_UI,
            -> installAuxiliary(application, loader, guard, healthDelay)

            SETTINGS -> installSettings(application, loader, guard, previous, healthDelay)
            else -> error("Unsupported host")
        }
    }

    private fun installAuxiliary(
        application: Application,
        loader: ClassLoader,
        guard: CrashGuard?,
        healthDelay: Long,
    ) {
        check(HostStartupGate.unlocked(application))
        val launcher = application.packageName == LAUNCHER
        // Logs the throwable type when the scope retires.
        val scope = SystemUiHookScope { throwable -> Companion.log("AUXILIARY_RETIRE ${throwable::class.java.simpleName}") }
        try {
            val installAll = {
                if (launcher) EdgePanelNightModeHooks.install(application, loader)
                else NavigationOverlayNotifications.install(application, loader)
            }
            // Binds this scope to the current thread while hooks install, so they register with
            // it. The earlier binding is restored afterwards, and a scope already bound is reused
            // as it is.
            val previousScope = SystemUiHookScopes.binding.get()
            val result = if (previousScope === scope) {
                installAll()
            } else {
                SystemUiHookScopes.binding.set(scope)
                try {
                    installAll()
                } finally {
                    // Restore whatever scope was bound before on this thread
                    if (previousScope == null) {
                        SystemUiHookScopes.binding.remove()
                    } else {
                        SystemUiHookScopes.binding.set(previousScope)
                    }
                }
            }
            // A false install result throws, and the catch block closes the scope.
            check(result)
            // Makes this scope the active one and closes the one it replaces. A refused switch
            // also fails the install.
            check(SystemUiHookScopes.trySwitch(scope) { it?.close() })
        } catch (throwable: Throwable) {
            // Closing the scope undoes whatever part of the install went through before the
            // throwable is rethrown.
            scope.close()
            throw throwable
        }
        // For example, uptime 1000 ms with a 90000 ms delay gives 91000. Without a guard the value
        // is 0, which onHotReloaded reads as no guard.
        val healthAt = guard?.let { SystemClock.uptimeMillis() + healthDelay } ?: 0L
        auxiliary = AuxiliaryRuntime(loader, healthAt)
        host = application
        // If the process is still alive after the delay, the guard is told the host is healthy.
        if (guard != null) main.postDelayed({ guard.healthy() }, healthDelay)
        Companion.log(
            if (launcher) "LAUNCHER_HOOKS_READY version=${BuildConfig.VERSION_CODE} pid=${Process.myPid()}"
            else "NAVIGATION_SYSTEMUI_READY version=${BuildConfig.VERSION_CODE} pid=${Process.myPid()}",
        )
    }

    private fun installSettings(
        application: Application,
        loader: ClassLoader,
        guard: CrashGuard?,
        previous: Array<Any?>,
        healthDelay: Long,
    ) {
        check(application.packageName == SETTINGS && HostStartupGate.unlocked(application))
        val scope = SystemUiHookScope { throwable -> Companion.log("SETTINGS_RETIRE ${throwable::class.java.simpleName}") }
        val editor = DeveloperAnimationHooks()
        val filter = StockAppsFilterHooks()
        val extended = if (Build.VERSION.SDK_INT == 37) ExtendedSettingsHooks() else null
        // Close actions are registered before any install, so a failed install still closes every
        // hook object through scope.close().
        scope.onRetire(editor::close)
        extended?.let {
            scope.onRetire(it.startup::close)
            scope.onRetire(it.sound::close)
        }
        scope.onRetire(filter::close)
        extended?.let {
            scope.onRetire(it.navigation::close)
            scope.onRetire(it.nightMode::close)
        }
        try {
            // Navigation gets the night-mode hooks and is installed before them. The filter is
            // told whether the extended hooks exist.
            val installAll = {
                editor.install(application, loader)
                extended?.startup?.install(
                    loader,
                    application.packageManager.getPackageInfo(application.packageName, 0).longVersionCode,
                )
                extended?.sound?.install(application, loader)
                filter.install(loader, extended != null)
                if (extended != null) {
                    StockCameraCutoutHooks.install(loader)
                    extended.navigation.install(application, loader, extended.nightMode)
                    extended.nightMode.install(application, loader)
                }
            }
            val previousScope = SystemUiHookScopes.binding.get()
            if (previousScope === scope) {
                installAll()
            } else {
                SystemUiHookScopes.binding.set(scope)
                try {
                    installAll()
                } finally {
                    // Restore whatever scope was bound before on this thread
                    if (previousScope == null) {
                        SystemUiHookScopes.binding.remove()
                    } else {
                        SystemUiHookScopes.binding.set(previousScope)
                    }
                }
            }
            // Live objects from a retired instance are handed on only after the new scope is
            // active; on a fresh start the array is empty.
            check(SystemUiHookScopes.trySwitch(scope) { it?.close() })
            editor.reattachControllers(previous)
            extended?.sound?.reattach(previous)
            filter.reattach(previous)
        } catch (throwable: Throwable) {
            scope.close()
            throw throwable
        }
        val healthAt = guard?.let { SystemClock.uptimeMillis() + healthDelay } ?: 0L
        runtime = Runtime(loader, editor, filter, extended, healthAt)
        host = application
        if (guard != null) main.postDelayed({ guard.healthy() }, healthDelay)
        // Reports readiness and the module version to ConfigProvider on a low-priority thread,
        // after the main thread's queued work. Any failure of the call is ignored.
        main.post {
            Thread(
                {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                    runCatching {
                        application.contentResolver.call(
                            ConfigProvider.URI,
                            "ready",
                            null,
                            Bundle().apply { putInt(ConfigProvider.ACTIVE_VERSION, BuildConfig.VERSION_CODE) },
                        )
                    }
                },
                "SettingsToolsReady",
            ).start()
        }
        Companion.log("SETTINGS_HOOKS_READY version=${BuildConfig.VERSION_CODE} pid=${Process.myPid()}")
    }

    override fun onHotReloading(param: XposedModuleInterface.HotReloadingParam): Boolean =
        MainThreadReload.run(main) {
            val current = runtime
            val currentAuxiliary = auxiliary
            // Nothing to carry over if no host was installed or no loader was recorded.
            val currentHost = host ?: return@run false
            val currentLoader = current?.loader ?: currentAuxiliary?.loader ?: return@run false
            val guardAt = current?.healthAt ?: currentAuxiliary?.healthAt ?: 0L
            // Settings hooks must all be ready; Launcher and System UI have no readiness check.
            if (
                current != null && (
                    !current.editor.readyForHotReload() ||
                        !current.filter.readyForHotReload() ||
                        current.extended?.readyForHotReload() == false
                    )
            ) return@run false
            // Saved state is written only inside tryRetire, so a refused retire leaves no state.
            val retired = SystemUiHookScopes.tryRetire {
                val previous = buildList<Any?> {
                    if (current != null) {
                        addAll(current.editor.liveControllers().asList())
                        current.extended?.sound?.liveState()?.let { addAll(it) }
                    }
                    current?.filter?.liveState()?.let { addAll(it) }
                }.toTypedArray()
                // Layout read back by onHotReloaded: host, loader, live state, health deadline
                param.setSavedInstanceState(arrayOf(currentHost, currentLoader, previous, guardAt))
            }
            // Clears state and pending health posts; the remaining deadline travels in the saved
            // array.
            if (!retired) return@run false
            runtime = null
            auxiliary = null
            host = null
            main.removeCallbacksAndMessages(null)
            true
        }

    override fun onHotReloaded(param: XposedModuleInterface.HotReloadedParam) {
        // Attaches the new instance (or detaches it) before any state is read.
        onModuleLoaded(param)
        val process = param.processName
        if (!canAttach(process)) return
        @Suppress("UNCHECKED_CAST")
        val state = param.savedInstanceState as Array<Any?>
        val host = state[0] as Application
        val loader = state[1] as ClassLoader
        @Suppress("UNCHECKED_CAST")
        val previous = state[2] as Array<Any?>
        // Health deadline in uptime ms; 0 means the old instance had no crash guard.
        val guardAt = state[3] as Long
        check(
            MainThreadReload.run(main) {
                installHost(
                    host,
                    loader,
                    if (guardAt > 0L) CrashGuard.resume(host) else null,
                    previous,
                    (guardAt - SystemClock.uptimeMillis()).coerceAtLeast(0L),
                )
                // Old hooks are removed only after the new install returns without throwing.
                param.oldHookHandles.forEach { it.unhook() }
                Companion.log(
                    "ONEUI_MODS_HOT_RELOAD package=${BuildConfig.APPLICATION_ID} " +
                        "version=${BuildConfig.VERSION_CODE} pid=${Process.myPid()}",
                )
                true
            },
        )
    }

    /**
     * Settings attaches on any supported SDK; Launcher and System UI attach only on SDK 37, and
     * only when their process has a known Application class.
     */
    private fun canAttach(process: String): Boolean =
        supportsPlatform() &&
            (process == SETTINGS || Build.VERSION.SDK_INT == 37) &&
            applicationClass(process) != null

    private fun applicationClass(process: String): String? =
        when (process) {
            LAUNCHER -> "com.sec.android.app.launcher.LauncherApplication"
            SETTINGS -> "com.android.settings.SettingsApplication"
            SYSTEM_UI ->
                "com.android.systemui.application.impl.SystemUIApplicationImpl"
                    .takeIf { Process.myUserHandle() == UserHandle.getUserHandleForUid(0) }
            else -> null
        }

    companion object {
        private const val LAUNCHER = "com.sec.android.app.launcher"
        const val SETTINGS = "com.android.settings"
        private const val SYSTEM_UI = "com.android.systemui"

        /**
         * True only for SDK 35 to 37 on devices whose manufacturer is Samsung, in any letter case.
         */
        fun supportsPlatform(sdkInt: Int = Build.VERSION.SDK_INT): Boolean =
            sdkInt in 35..37 &&
                Build.MANUFACTURER.equals("samsung", ignoreCase = true)

        fun log(message: String) {
            ModernHook.log(message)
        }
    }
}
