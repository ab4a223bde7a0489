package com.ralrifen.cli.plugin.loader

import java.io.File
import java.net.URLClassLoader
import java.util.function.Function

/**
 * Loads a plugin class from a jar file.
 */
object PluginJarLoader {
    fun load(jar: File, klass: String): Function<Map<String, Any>, Any>? {
        // parent class loader
        val parentClassLoader = PluginJarLoader::class.java.classLoader
        val urls = arrayOf(jar.toURI().toURL())
        val childClassLoader = URLClassLoader(
            urls, parentClassLoader
        )
        val instance = try {
            // Classes not found in the jar are resolved through the parent loader first.
            val pluginClass: Class<*> = childClassLoader.loadClass(klass)
            pluginClass.newInstance()
        } catch (e: Exception) {
            // A class that is missing or fails to instantiate gives null, and its jar is released.
            childClassLoader.close()
            return null
        }
        return if (instance is Function<*, *>) {
            // The cast is unchecked because generics are erased; a wrong argument type fails only
            // when the function is called, not here.
            instance as Function<Map<String, Any>, Any>
        } else {
            childClassLoader.close()
            null
        }
    }
}
