// Part of the stand-in hosts: a host method's body goes through the Xposed stand-in, so the
// module's hooks on it run when the host calls it.
package hosts

import io.github.libxposed.api.XposedFramework
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap

private val methods = ConcurrentHashMap<String, Method>()

/** Runs the body of owner's method [name] taking [args] through the module's interceptors. */
fun hooked(owner: Class<*>, name: String, self: Any?, vararg args: Any?, body: (Array<Any?>) -> Any?): Any? {
    val method = methods.getOrPut("${owner.name}#$name/${args.size}") {
        owner.declaredMethods.single { it.name == name && it.parameterCount == args.size && !it.isBridge }
    }
    return XposedFramework.invoke(method, self, arrayOf(*args)) { _, values -> body(values) }
}
