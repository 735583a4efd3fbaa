/*
 * Calls SDK methods by name, for methods that only some SDK versions have. Nothing here throws: a
 * null target, a missing method or a failing call all give (false, null). Arguments must match the
 * parameter types exactly; a boxed Int fits an int parameter, but a Long is never narrowed to int.
 */
package com.example.motonav

object Refl {
    /** first says whether the method existed and ran; second is what it returned. */
    fun call(o: Any?, name: String, vararg args: Any?): Pair<Boolean, Any?> {
        if (o == null) return false to null
        return try {
            val m = o.javaClass.methods.firstOrNull { m ->
                m.name == name && m.parameterTypes.size == args.size &&
                    m.parameterTypes.indices.all { fits(m.parameterTypes[it], args[it]) }
            } ?: return false to null
            m.isAccessible = true
            true to m.invoke(o, *args)
        } catch (_: Throwable) {
            false to null
        }
    }

    fun callInt(o: Any?, name: String): Int? = call(o, name).second as? Int

    private fun fits(type: Class<*>, arg: Any?): Boolean =
        if (arg == null) !type.isPrimitive
        else if (type.isPrimitive) type.kotlin.javaObjectType == arg.javaClass
        else type.isInstance(arg)
}
