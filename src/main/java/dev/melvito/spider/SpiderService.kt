package dev.melvito.spider

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.IBinder
import android.os.Process
import com.github.catvod.crawler.LanGuard
import com.github.catvod.crawler.Spider
import dalvik.system.DexClassLoader
import dev.melvito.vod.MediaRules
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.zip.ZipInputStream
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class SpiderService : Service() {

    /** The sole IPC surface. Order of checks: caller, method allow-list,
     *  bounds — all before any work is queued. */
    private val binder = object : ISpider.Stub() {
        override fun version() = 1

        override fun call(
            jar: String,
            api: String,
            ext: String,
            method: String,
            args: String,
        ): String {
            if (!trusted()) return ERR + "caller"
            if (method !in METHODS || args.length > 64 * 1024 || ext.length > 512 * 1024) {
                return ERR + "call"
            }
            val cold = loaders["loader\n$jar"] == null || spiders[spiderKey(jar, api, ext)] == null
            val future = pool.submit(Callable { invoke(jar, api, ext, method, args) })
            val budget = if (cold) LOAD_BUDGET_MS else BUDGET_MS
            return try {
                future.get(budget, TimeUnit.MILLISECONDS).take(MAX_OUT)
            } catch (_: TimeoutException) {
                future.cancel(true)
                // Repeated timeouts on already-loaded spiders end the process.
                if (!cold && ++stuck >= 4) Process.killProcess(Process.myPid())
                ERR + if (cold) "timeout while the jar starts" else "timeout"
            } catch (e: ExecutionException) {
                ERR + (e.cause?.message ?: e.cause?.javaClass?.simpleName ?: "error")
                    .take(300)
            }
        }

        /** Drop every spider, loader, and downloaded jar. */
        override fun clear() {
            if (!trusted()) return
            for (spider in spiders.values) runCatching { spider.destroy() }
            spiders.clear()
            loaders.clear()
            File(filesDir, "jars").deleteRecursively()
        }
    }

    override fun onCreate() {
        super.onCreate()
        LanGuard.allowFixture = false
        DebugHooks.install(this)
        LanGuard.install()
        proxy.start()
        running = this
    }

    override fun onDestroy() {
        if (running === this) running = null
        super.onDestroy()
    }

    internal val proxyPort get() = proxy.port

    internal val loadedJars get() = loaders.size

    override fun onBind(intent: Intent): IBinder? {
        if (DebugHooks.refuseBinding(this)) return null
        return binder
    }

    /** Only callers signed with this APK's key may execute spider code. */
    private fun trusted(): Boolean {
        val caller = Binder.getCallingUid()
        return packageManager.checkSignatures(Process.myUid(), caller) ==
            PackageManager.SIGNATURE_MATCH
    }

    private fun invoke(jar: String, api: String, ext: String, method: String, args: String): String {
        if (jar in warm) return call(jar, api, ext, method, args)
        synchronized(locks.getOrPut("warm\n$jar") { Any() }) {
            val out = call(jar, api, ext, method, args)
            if (out.isNotBlank()) warm.add(jar)
            // A blank first answer forgets the jar's loader and spiders,
            // so the next call starts cold.
            else if (jar !in warm) {
                loaders.remove("loader\n$jar")
                spiders.keys.removeAll { it.startsWith("$jar\u0001") }
            }
            return out
        }
    }

    private fun call(jar: String, api: String, ext: String, method: String, args: String): String {
        val a = JSONArray(args)
        val spider = spider(jar, api, ext)
        lastJar = jar
        val out = synchronized(spider) {
            when (method) {
                "home" -> spider.homeContent(a.optBoolean(0))
                "homeVod" -> spider.homeVideoContent()
                "category" -> spider.categoryContent(
                    a.getString(0), a.getString(1), a.optBoolean(2), HashMap(map(a.optJSONObject(3))),
                )
                "detail" -> spider.detailContent(listOf(a.getString(0)))
                "search" -> {
                    // Page "1" (or no page) goes to the two-argument
                    // overload; other pages to the three-argument one.
                    val page = a.optString(2, "1")
                    if (page == "1") spider.searchContent(a.getString(0), a.optBoolean(1))
                    else spider.searchContent(a.getString(0), a.optBoolean(1), page)
                }
                "play" -> spider.playerContent(a.getString(0), a.getString(1), ArrayList())
                else -> error("method")
            }
        }
        if (out.isNullOrBlank()) spiders.remove(spiderKey(jar, api, ext))?.let { runCatching { it.destroy() } }
        return out ?: ""
    }

    private fun map(o: JSONObject?): Map<String, String> {
        if (o == null) return emptyMap()
        return buildMap { o.keys().forEach { k -> put(k, o.optString(k)) } }
    }

    private fun spider(jar: String, api: String, ext: String): Spider {
        val name = api.removePrefix("csp_")
        require(name.matches(Regex("[A-Za-z0-9_]{1,64}"))) { "spider name" }
        return once(spiders, spiderKey(jar, api, ext)) {
            val cls = loader(jar).loadClass("com.github.catvod.spider.$name")
            (cls.getDeclaredConstructor().newInstance() as Spider)
                .apply { init(applicationContext, ext) }
        }
    }

    /** One ClassLoader per jar, shared by all of its spiders. The jar's
     *  Init class, if any, is run once with the application context;
     *  a failure there is ignored. */
    private fun loader(jar: String): ClassLoader = once(loaders, "loader\n$jar") {
        val file = download(jar)
        val child = DexClassLoader(file.path, codeCacheDir.path, null, javaClass.classLoader)
        runCatching {
            child.loadClass("com.github.catvod.spider.Init")
                .getMethod("init", Context::class.java).invoke(null, applicationContext)
        }
        child
    }

    /** Fetch a jar into the app's private storage and return the
     *  local copy (DexClassLoader needs a real file). A spec of the form
     *  "url;md5;digest" pins the bytes, and a pinned copy is kept once
     *  stored. An unpinned jar is re-fetched once a day. */
    private fun download(spec: String): File {
        val parts = spec.split(';')
        val url = parts[0].trim()
        val md5 = parts.getOrNull(2)?.trim()?.lowercase()
            ?.takeIf { parts.getOrNull(1)?.trim() == "md5" && it.matches(Regex("[0-9a-f]{32}")) }
        if (!MediaRules.resourceAllowed(url, false)) throw IllegalArgumentException("jar address not allowed")
        val folder = File(filesDir, "jars").apply { mkdirs() }
        val target = File(folder, "${sha1(url + md5.orEmpty())}.jar")
        val pinnedHit = md5 != null && target.isFile
        if (!pinnedHit && (!target.isFile || System.currentTimeMillis() - target.lastModified() >= TimeUnit.DAYS.toMillis(1))) {
            val request = Request.Builder().url(url).build()
            // The client's DNS and network interceptor vet every address
            // and every hop as well, so redirects and rebinding are caught.
            val bytes = client(false).newCall(request).execute().use { response ->
                if (!response.isSuccessful) error("jar HTTP ${response.code}")
                val source = response.body?.source() ?: error("jar empty")
                if (source.request(MAX_JAR + 1)) error("jar too large")
                source.readByteArray()
            }
            if (!isJar(bytes)) throw IllegalArgumentException("not a jar")
            if (md5 != null &&
                java.security.MessageDigest.getInstance("MD5").digest(bytes).hex() != md5
            ) {
                throw IllegalArgumentException("jar md5 mismatch")
            }
            target.delete()
            val staging = File.createTempFile(target.name, ".tmp", folder)
            staging.writeBytes(bytes)
            staging.setReadOnly()
            if (!staging.renameTo(target)) error("jar store")
        }
        return target
    }

    /** For jar downloads. Outside fixture mode, resolved addresses and
     *  request URLs must pass MediaRules; fixture mode skips the
     *  address filter. */
    private fun client(fixture: Boolean): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .dns(object : Dns {
                override fun lookup(hostname: String) =
                    Dns.SYSTEM.lookup(hostname)
                        .filter { MediaRules.addressAllowed(it, 443, fixture) || fixture }
                        .ifEmpty { throw IllegalStateException("jar address not allowed") }
            })
            .addNetworkInterceptor { chain ->
                if (MediaRules.resourceAllowed(chain.request().url.toString(), fixture)) {
                    chain.proceed(chain.request())
                } else {
                    throw IllegalArgumentException("jar address not allowed")
                }
            }
            .build()

    /** A ZIP ("PK") holding at least one .dex entry. */
    private fun isJar(b: ByteArray) =
        b.size >= 4 && b[0].toInt() == 0x50 && b[1].toInt() == 0x4b && // PK
            runCatching {
                ZipInputStream(b.inputStream()).use { z ->
                    generateSequence { z.nextEntry }.any { it.name.endsWith(".dex") }
                }
            }.getOrDefault(false)

    private fun spiderKey(jar: String, api: String, ext: String): String {
        // SHA-1 folds ext out of the key; the separator bounds the jar
        // component so the prefix purge above matches it exactly.
        val digest = sha1("$api\n$ext")
        return "$jar\u0001$digest"
    }

    private fun sha1(text: String): String =
        java.security.MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).hex()

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    companion object {
        const val ERR = "\uE000E:"

        private const val BUDGET_MS = 40_000L
        // Budget for a call that first has to download and load the jar.
        private const val LOAD_BUDGET_MS = 150_000L
        private const val MAX_OUT = 400_000

        private const val MAX_JAR = 32L * 1024 * 1024

        private val METHODS = setOf(
            "home", "homeVod", "category", "detail", "search", "play",
        )

        private val pool = Executors.newCachedThreadPool { r ->
            Thread(r, "spider").apply { isDaemon = true }
        }

        private val loaders = ConcurrentHashMap<String, ClassLoader>()
        private val spiders = ConcurrentHashMap<String, Spider>()
        private val locks = ConcurrentHashMap<String, Any>()
        private val warm = ConcurrentHashMap.newKeySet<String>()

        /** The jar behind the most recent call. */
        @Volatile
        private var lastJar: String? = null

        @Volatile
        private var stuck = 0

        private fun <T : Any> once(map: ConcurrentHashMap<String, T>, key: String, make: () -> T): T {
            map[key]?.let { return it }
            synchronized(locks.getOrPut(key) { Any() }) {
                map[key]?.let { return it }
                return make().also { map[key] = it }
            }
        }

        /** Loaders offered to the local proxy, the most recently used
         *  jar's loader first. */
        private val proxy = LocalProxy {
            val first = lastJar?.let { loaders["loader\n$it"] }
            listOfNotNull(first) +
                loaders.values.filter { it !== first }
        }

        /** The currently running service instance, if any. */
        @Volatile internal var running: SpiderService? = null
    }
}
