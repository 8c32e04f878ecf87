/*
 * Routes each hooked call either to a stock implementation or to the active scope's hook, and
 * retires or replaces that scope under a read-write lock. Dispatches from unbound threads hold the
 * read lock while their hook runs. Retiring and switching only try the write lock, so the active
 * scope never changes under a running hook.
 */
package net.renvezo.galaxysettingstools

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read

internal object SystemUiHookScopes {
    @Volatile
    internal var active: SystemUiHookScope? = null

    internal val lock = ReentrantReadWriteLock()

    @JvmField
    @PublishedApi
    internal val binding = ThreadLocal<SystemUiHookScope?>()

    fun bound(): SystemUiHookScope? = binding.get()

    inline fun <T> bind(scope: SystemUiHookScope, action: () -> T): T {
        val previous = binding.get()
        // Binding the scope that is already bound runs the action directly, so nested calls keep
        // the outer binding in place.
        if (previous === scope) return action()
        binding.set(scope)
        try {
            return action()
        } finally {
            if (previous == null) binding.remove() else binding.set(previous)
        }
    }

    fun dispatch(scope: SystemUiHookScope, stock: () -> Any?, hook: () -> Any?): Any? =
        if (active !== scope) {
            stock()
        } else if (bound() === scope) {
            hook()
        } else {
            // The active scope may have been retired while waiting for the read lock.
            val handled = lock.read {
                if (active !== scope) {
                    false to null
                } else {
                    true to bind(scope, hook)
                }
            }
            // The flag tells a hook that returned null apart from a scope that was retired before
            // the lock was taken.
            if (handled.first) handled.second else stock()
        }

    fun tryRetire(save: () -> Unit): Boolean =
        tryRetireIf {
            save()
            true
        }

    fun tryRetireIf(save: () -> Boolean): Boolean {
        val writeLock = lock.writeLock()
        // This returns false at once, rather than blocking, while any dispatch holds the read
        // lock.
        if (!writeLock.tryLock()) return false
        val retired = try {
            val current = active ?: return false
            if (!save()) return false
            active = null
            current
        } finally {
            writeLock.unlock()
        }

        // Closing happens after the unlock, so waiting dispatches are not held up during it.
        retired.close()
        return true
    }

    fun trySwitch(next: SystemUiHookScope, retire: (SystemUiHookScope?) -> Unit): Boolean {
        val writeLock = lock.writeLock()
        if (!writeLock.tryLock()) return false
        val previous = try {
            val current = active
            active = next
            current
        } finally {
            writeLock.unlock()
        }

        retire(previous)
        bind(next, next::activate)
        return true
    }
}
