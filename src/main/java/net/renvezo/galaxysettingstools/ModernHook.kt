/*
 * Adapts callbacks that run before and after a method onto libxposed intercept chains, and checks
 * a scope on each call. attach must succeed before any hook, version or deoptimize call, because
 * requireModule throws while module is null. A hook registered while a SystemUiHookScopes scope is
 * bound to the registering thread runs its callback only while that scope is active. Otherwise the
 * hook calls the original method, and the hook's handle is passed to that scope's track. Param
 * copies the chain's arguments and tracks a result or throwable, so a result set in before skips
 * the original call.
 */
package net.renvezo.galaxysettingstools

import android.util.Log
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import java.lang.reflect.Executable
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import net.renvezo.galaxysettingstools.compat.DexSymbols
import net.renvezo.galaxysettingstools.compat.compatibleDeclaredMethod

/**
 * Adapter from the legacy before/after callback API to libxposed modern hook chains.
 */
object ModernHook {
    fun interface Handle { fun unhook() }

    fun interface Around {
        @Throws(Throwable::class)
        fun run(chain: XposedInterface.Chain): Any?
    }

    @Volatile
    private var module: XposedModule? = null

    private fun registrationScope() = SystemUiHookScopes.bound()

    @JvmStatic
    fun attach(value: XposedModule) {
        // Modules below API 102 are rejected before the assignment, so module is never set to one
        // of them.
        if (value.apiVersion < 102) throw IllegalStateException("Xposed API 102 is required")
        module = value
    }

    @JvmStatic
    fun apiVersion(): Int = requireModule().apiVersion

    @JvmStatic
    fun frameworkDescription(): String =
        requireModule().let { "${it.frameworkName} ${it.frameworkVersion}" }

    @JvmStatic
    @Throws(ClassNotFoundException::class)
    fun findClass(name: String, loader: ClassLoader?): Class<*> =
        DexSymbols.findClass(name, false, loader)

    @JvmStatic
    fun findAndHookMethod(owner: Class<*>, name: String, vararg signature: Any): Handle {
        // The callback must be the last vararg, and every entry before it is cast to Class. So
        // ("run", Int::class.java, cb) looks up run(int), and a String type name fails with
        // ClassCastException.
        val callback = signature.lastOrNull() as? Callback
            ?: throw IllegalArgumentException("Last argument must be a callback")
        val parameters = Array<Class<*>?>(signature.size - 1) { signature[it] as Class<*> }
        return try {
            val method = owner.compatibleDeclaredMethod(name, *parameters).also { it.isAccessible = true }
            hookMethod(method, callback)
        } catch (error: NoSuchMethodException) {
            throw IllegalStateException("${owner.name}#$name signature changed", error)
        }
    }

    /**
     * before runs first, then proceed unless a result was already set, then after sees the
     * outcome. resultOrThrow rethrows a stored throwable unless after cleared it by assigning
     * result.
     */
    @JvmStatic
    fun hookMethod(executable: Executable, callback: Callback): Handle = aroundMethod(executable) { chain ->
        Param(chain).also { param ->
            callback.before(param)
            param.proceed(chain)
            callback.after(param)
        }.resultOrThrow()
    }

    /**
     * Public hooks use priority 50 and PROTECTIVE exception mode.
     */
    @JvmStatic
    fun aroundMethod(executable: Executable, around: Around): Handle =
        aroundMethod(executable, 50, around = around)

    internal fun aroundMethod(executable: Executable, priority: Int, exceptionMode: XposedInterface.ExceptionMode = XposedInterface.ExceptionMode.PROTECTIVE, around: Around): Handle {
        // The scope is read once, at registration on the registering thread, and the intercept
        // closure keeps it for every later call.
        val scope = registrationScope()
        val handle = requireModule().hook(executable).setPriority(priority).setExceptionMode(exceptionMode).intercept { chain ->
            if (scope == null) return@intercept around.run(chain)
            // Fast path with no lock: while the scope is inactive, the callback is bypassed.
            if (SystemUiHookScopes.active != scope) return@intercept chain.proceed()
            // This thread is already bound to the scope, so no locking or rebinding is needed.
            if (SystemUiHookScopes.bound() == scope) return@intercept around.run(chain)
            // Re-check the active scope under the read lock and bind it on this thread for the callback.
            val guard = SystemUiHookScopes.lock.readLock().also { it.lock() }
            try {
                if (SystemUiHookScopes.active == scope) {
                    // The previous binding is restored afterwards, or removed if there was none,
                    // so a nested hook from another scope leaves the thread as it found it.
                    val previous = SystemUiHookScopes.binding.get()
                    if (previous == scope) return@intercept around.run(chain)
                    SystemUiHookScopes.binding.set(scope)
                    return@intercept try { around.run(chain) } finally {
                        if (previous == null) SystemUiHookScopes.binding.remove()
                        else SystemUiHookScopes.binding.set(previous)
                    }
                }
            } finally { guard.unlock() }
            // Reached when the scope stopped being active between the unlocked check and taking
            // the read lock.
            chain.proceed()
        }
        val adapted = Handle { handle.unhook() }
        return scope?.track(adapted) ?: adapted
    }

    /** Runs the action once the registering scope activates, or immediately when no scope is bound. */
    internal fun afterGenerationActivation(action: () -> Unit) {
        val scope = registrationScope()
        if (scope == null) action() else scope.afterActivation(action)
    }

    internal fun onGenerationRetired(action: () -> Unit) {
        // With no bound scope, the action is never stored or run.
        registrationScope()?.onRetire(action)
    }

    @JvmStatic
    fun hookAllConstructors(owner: Class<*>, callback: Callback): List<Handle> {
        val handles = mutableListOf<Handle>()
        try {
            // If any constructor fails to hook, the handles already made are unhooked, so the call
            // installs either all hooks or none.
            for (constructor in owner.declaredConstructors) {
                constructor.isAccessible = true
                handles += hookMethod(constructor, callback)
            }
            return handles
        } catch (throwable: Throwable) {
            handles.forEach(Handle::unhook)
            // Checked exceptions are wrapped in IllegalStateException, and runtime exceptions and
            // errors pass through unchanged.
            when (throwable) {
                is RuntimeException, is Error -> throw throwable
                else -> throw IllegalStateException(throwable)
            }
        }
    }

    /**
     * Remembers executables the module accepted for deoptimization while a scope was bound, so
     * repeat requests inside a scope return true without calling the module again.
     */
    private val systemUiDeoptimized = ConcurrentHashMap.newKeySet<Executable>()

    @JvmStatic
    fun deoptimize(executable: Executable): Boolean {
        // Outside a scope, every call goes to the module and nothing is remembered.
        if (SystemUiHookScopes.bound() == null) return requireModule().deoptimize(executable)
        if (executable in systemUiDeoptimized) return true
        return requireModule().deoptimize(executable).also { accepted ->
            if (accepted) systemUiDeoptimized.add(executable)
        }
    }

    @JvmStatic
    fun log(message: String) {
        // Before attach, messages are silently dropped.
        module?.log(Log.INFO, "GalaxySettingsTools", message)
    }

    @JvmStatic
    private fun requireModule(): XposedModule =
        module ?: throw IllegalStateException("Modern Xposed module is not attached")

    abstract class Callback {
        @Throws(Throwable::class)
        protected open fun beforeHookedMethod(param: Param) {}

        @Throws(Throwable::class)
        protected open fun afterHookedMethod(param: Param) {}

        internal fun before(param: Param) = beforeHookedMethod(param)
        internal fun after(param: Param) = afterHookedMethod(param)
    }

    /**
     * args is a copy that proceed passes to the original, so edits a before callback makes to args
     * reach the hooked method.
     */
    class Param internal constructor(chain: XposedInterface.Chain) {
        @JvmField
        val thisObject: Any? = chain.thisObject
        @JvmField
        val args: Array<Any?> = chain.args.toTypedArray()
        private val extras = mutableMapOf<String, Any?>()
        private var returnEarly = false
        private var resultValue: Any? = null
        private var throwable: Throwable? = null

        /**
         * Setting result clears any throwable and marks an early return. Set in before, it skips
         * the call; set in after, it replaces a thrown failure with this value.
         */
        var result: Any?
            get() = resultValue
            set(value) {
                resultValue = value
                throwable = null
                returnEarly = true
            }

        fun hasThrowable(): Boolean = throwable != null

        fun setObjectExtra(key: String, value: Any?) { extras[key] = value }
        fun getObjectExtra(key: String): Any? = extras[key]

        internal fun proceed(chain: XposedInterface.Chain) {
            if (returnEarly) return
            try {
                resultValue = chain.proceed(args)
            } catch (failure: Throwable) {
                throwable = failure
            }
        }

        internal fun resultOrThrow(): Any? {
            throwable?.let { throw it }
            return resultValue
        }
    }
}

fun Method.aroundMethod(around: ModernHook.Around): ModernHook.Handle = ModernHook.aroundMethod(this, around)

fun Method.deoptimize(): Boolean = ModernHook.deoptimize(this)
