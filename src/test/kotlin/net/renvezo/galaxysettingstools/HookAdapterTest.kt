/*
 * Tests ModernHook as seen through the hooked helper, first with before and after callbacks on one
 * method. It then tests hook scopes that SystemUiHookScopes activates, switches and retires.
 * Target.answer passes its body to hooked as the original call, so calls counts how often the
 * original really ran.
 */
package net.renvezo.galaxysettingstools

import hosts.HostProcess
import hosts.hooked
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HookAdapterTest {
    class Target {
        var calls = 0

        /**
         * The lambda is the original: it doubles a positive argument and throws
         * IllegalArgumentException for any other value.
         */
        fun answer(value: Int): Int = hooked(Target::class.java, "answer", this, value) { args ->
            calls++
            require(args[0] as Int > 0) { "not positive" }
            args[0] as Int * 2
        } as Int
    }

    /**
     * answer takes a primitive int, so the lookup needs javaPrimitiveType.
     */
    private val answer = Target::class.java.getDeclaredMethod("answer", Int::class.javaPrimitiveType)
    private val target = Target()

    @Before
    fun attach() {
        // HookEntry attaches ModernHook to the framework as the Settings process starts.
        HostProcess.start(HostProcess.SETTINGS)
    }

    @Test
    fun `a result set before skips the original and a throw is rethrown unless after replaces it`() {
        ModernHook.hookMethod(answer, object : ModernHook.Callback() {
            override fun beforeHookedMethod(param: ModernHook.Param) {
                if (param.args[0] == 1) param.result = 100
            }

            override fun afterHookedMethod(param: ModernHook.Param) {
                if (param.hasThrowable() && param.args[0] == -1) param.result = 7
            }
        })
        // Argument 1 gets 100 from before, and the original is skipped. 2 runs the original for 4.
        // 0 throws, and nothing replaces the throw. -1 throws, but after sets 7. The original ran
        // for 2, 0 and -1, hence 3 calls.
        assertEquals(100, target.answer(1))
        assertEquals(0, target.calls)
        assertEquals(4, target.answer(2))
        assertThrows(IllegalArgumentException::class.java) { target.answer(0) }
        assertEquals(7, target.answer(-1))
        assertEquals(3, target.calls)
    }

    @Test
    fun `only the active scope's hooks run, a switch or retire closes the old scope once`() {
        val seen = mutableListOf<String>()
        val errors = mutableListOf<Throwable>()
        // Each scope gets an around hook, an activation callback and two retire callbacks; the
        // second one fails, which exercises the scope's error handler.
        fun install(scope: SystemUiHookScope, name: String) = SystemUiHookScopes.bind(scope) {
            ModernHook.aroundMethod(answer) { seen += name; it.proceed() }
            ModernHook.afterGenerationActivation { seen += "$name active" }
            ModernHook.onGenerationRetired { seen += "$name retired" }
            ModernHook.onGenerationRetired { error("$name retire failed") }
        }
        val first = SystemUiHookScope { errors += it }
        val second = SystemUiHookScope { errors += it }
        install(first, "first")
        target.answer(1)
        // Binding alone does not activate a scope.
        assertEquals(emptyList<String>(), seen)

        // The lambda gets the scope being replaced, which is null on this first switch.
        assertTrue(SystemUiHookScopes.trySwitch(first) { it?.close() })
        target.answer(1)
        assertEquals(listOf("first active", "first"), seen)

        install(second, "second")
        seen.clear()
        assertTrue(SystemUiHookScopes.trySwitch(second) { it?.close() })
        target.answer(1)
        // The old scope retires before the new one activates, and the failing retire callback goes
        // to first's handler without stopping the switch.
        assertEquals(listOf("first retired", "second active", "second"), seen)
        assertEquals(listOf("first retire failed"), errors.map { it.message })

        seen.clear()
        assertTrue(SystemUiHookScopes.tryRetire { seen += "saved" })
        target.answer(1)
        second.close()
        // second retired appears once even though both retire and close ran; errors grows to 2
        // with second's failing callback.
        assertEquals(listOf("saved", "second retired"), seen)
        assertEquals(2, errors.size)
    }
}
