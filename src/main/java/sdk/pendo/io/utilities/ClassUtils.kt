/*
 * Reports whether a class with that name can be loaded at run time.
 */
package sdk.pendo.io.utilities

object ClassUtils {
    fun isClassAvailable(className: String): Boolean = try {
        Class.forName(className)
        true
    } catch (e: ClassNotFoundException) {
        false
    }
}
