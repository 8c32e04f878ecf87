package net.renvezo.galaxysettingstools

/**
 * One generation of installed hooks. close() unhooks what was tracked and runs the retire actions,
 * newest first; each failure goes to onError and the rest still run.
 */
internal class SystemUiHookScope(private val onError: (Throwable) -> Unit) {
    private val handles = ArrayList<ModernHook.Handle>()
    private val retireActions = ArrayList<() -> Unit>()
    private var activationActions: MutableList<() -> Unit>? = ArrayList()
    private var closed = false

    /** A handle tracked after close is unhooked at once, so a late install cannot outlive it. */
    fun track(handle: ModernHook.Handle): ModernHook.Handle {
        val late = synchronized(this) { closed.also { if (!it) handles += handle } }
        if (late) handle.unhook()
        return handle
    }

    fun onRetire(action: () -> Unit) {
        val late = synchronized(this) { closed.also { if (!it) retireActions += action } }
        if (late) runSafely(action)
    }

    fun afterActivation(action: () -> Unit) {
        val pending = synchronized(this) {
            if (closed) return
            activationActions?.also { it += action }
        }
        if (pending == null) runSafely(action)
    }

    fun activate() {
        val pending = synchronized(this) {
            activationActions.also { activationActions = null }
        } ?: return
        pending.forEach(::runSafely)
    }

    fun close() {
        val (hooks, actions) = synchronized(this) {
            if (closed) return
            closed = true
            activationActions = null
            handles.toList() to retireActions.toList()
        }
        hooks.asReversed().forEach { runSafely(it::unhook) }
        actions.asReversed().forEach(::runSafely)
    }

    private fun runSafely(action: () -> Unit) {
        try {
            action()
        } catch (error: Throwable) {
            onError(error)
        }
    }
}
