/*
 * Thin wrappers over Class.forName that default to not running static initializers and to a null
 * loader, which Class.forName treats as the bootstrap class loader.
 */
package net.renvezo.galaxysettingstools.compat

object DexSymbols {
    @Throws(ClassNotFoundException::class)
    fun findClass(name: String, initialize: Boolean, loader: ClassLoader?): Class<*> =
        Class.forName(name, initialize, loader)

    @Throws(ClassNotFoundException::class)
    fun findClass(name: String): Class<*> = findClass(name, false, null)

    @Throws(ClassNotFoundException::class)
    fun findClass(name: String, loader: ClassLoader?): Class<*> = findClass(name, false, loader)
}
