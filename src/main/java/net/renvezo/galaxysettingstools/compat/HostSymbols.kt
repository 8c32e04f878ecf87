/*
 * Reflection lookup extensions on Class that accept nullable names and parameter types, failing
 * fast on null before they delegate to the standard lookups.
 */
package net.renvezo.galaxysettingstools.compat

import java.lang.reflect.Field
import java.lang.reflect.Method

@Throws(NoSuchMethodException::class)
fun Class<*>.compatibleMethod(name: String?, vararg types: Class<*>?): Method =
    getMethod(requireNotNull(name), *Array(types.size) { requireNotNull(types[it]) })

@Throws(NoSuchMethodException::class)
fun Class<*>.compatibleDeclaredMethod(name: String?, vararg types: Class<*>?): Method =
    getDeclaredMethod(requireNotNull(name), *Array(types.size) { requireNotNull(types[it]) })

@Throws(NoSuchFieldException::class)
fun Class<*>.compatibleDeclaredField(name: String?): Field = getDeclaredField(requireNotNull(name))

@Throws(NoSuchFieldException::class)
fun Class<*>.compatibleField(name: String): Field = getField(name)

fun Class<*>.compatibleName(): String = name
