// Stand-in for the device's dex loading, which the Robolectric host lacks: a shadow of
// dalvik.system.BaseDexClassLoader (and so DexClassLoader) that loads the jar's own .class
// entries with the parent it was given. Registered in src/test/resources/robolectric.properties.
package dev.melvito.stubs

import dalvik.system.BaseDexClassLoader
import java.io.File
import java.net.URLClassLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(BaseDexClassLoader::class)
class ShadowBaseDexClassLoader {
    private var jar: ClassLoader? = null

    @Implementation
    fun __constructor__(dexPath: String, optimizedDirectory: File?, librarySearchPath: String?, parent: ClassLoader?) {
        jar = URLClassLoader(dexPath.split(File.pathSeparator).map { File(it).toURI().toURL() }.toTypedArray(), parent)
    }

    @Implementation
    protected fun findClass(name: String): Class<*> = jar?.loadClass(name) ?: throw ClassNotFoundException(name)
}
