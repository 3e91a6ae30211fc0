/*
 * Loads remote images into ImageViews through two caches: an in-memory LRU map of 12 entries, and
 * files under the app cache directory named by the SHA-256 hex of the URL. load drops URLs
 * rejected by isTrusted and serves memory hits at once. Otherwise it hands the work to a
 * two-thread pool that reads the disk file or downloads it, then posts the bitmap back to the main
 * thread. The view's tag holds the latest requested URL, so a view reused for another URL ignores
 * stale results.
 */
package com.pridevan.alza.wear

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Collections
import java.util.LinkedHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Loads exercise images only from the fixed trusted HTTPS origin. */
internal object AlzaExerciseImageLoader {
    private val executor: ExecutorService = Executors.newFixedThreadPool(2)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The true access-order flag makes every read refresh recency, so eviction on the 13th insert
     * drops the least recently used bitmap. The synchronized wrapper covers the pool threads and
     * the main thread, which all touch the map.
     */
    private val memoryCache = Collections.synchronizedMap(
        object : LinkedHashMap<String, Bitmap>(12, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>?): Boolean =
                size > 12
        },
    )

    fun load(context: Context, imageUrl: String, target: ImageView) {
        if (!isTrusted(imageUrl)) return
        // Set before the cache check so that a result posted later for an older URL sees a
        // mismatch and is discarded.
        target.tag = imageUrl
        memoryCache[imageUrl]?.let {
            target.setImageBitmap(it)
            target.alpha = 1f
            return
        }
        val applicationContext = context.applicationContext
        executor.execute {
            val cacheFile = cacheFile(applicationContext, imageUrl)
            // A cache file that fails to decode yields null and falls through to a fresh download,
            // which overwrites it.
            val bitmap = if (cacheFile.isFile) {
                BitmapFactory.decodeFile(cacheFile.absolutePath)
            } else {
                null
            } ?: download(imageUrl, cacheFile)
            bitmap?.let { memoryCache[imageUrl] = it }
            mainHandler.post {
                if (target.tag == imageUrl && bitmap != null) {
                    target.setImageBitmap(bitmap)
                    target.alpha = 1f
                }
            }
        }
    }

    private fun download(imageUrl: String, destination: File): Bitmap? = try {
        destination.parentFile?.mkdirs()
        // Bytes go to a .part sibling first, so an interrupted transfer never leaves a truncated
        // file under the name that decodeFile reads.
        val partial = File(destination.parentFile, "${destination.name}.part")
        val connection = (URL(imageUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 5_000
            readTimeout = 7_000
            // With redirects off, a 3xx reply fails the 200..299 check and the method returns
            // null.
            instanceFollowRedirects = false
            requestMethod = "GET"
        }
        try {
            if (connection.responseCode !in 200..299) {
                null
            } else {
                connection.inputStream.use { input ->
                    partial.outputStream().use { output -> input.copyTo(output) }
                }
                // If the rename fails, copying with overwrite and then deleting the part file
                // still leaves the full data under the final name.
                if (!partial.renameTo(destination)) {
                    partial.copyTo(destination, overwrite = true)
                    partial.delete()
                }
                BitmapFactory.decodeFile(destination.absolutePath)
            }
        } finally {
            connection.disconnect()
        }
    } catch (_: Exception) {
        null
    }

    private fun cacheFile(context: Context, imageUrl: String): File {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(imageUrl.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return File(File(context.cacheDir, "exercise-images"), "$digest.webp")
    }

    private fun isTrusted(imageUrl: String): Boolean = try {
        val parsed = URL(imageUrl)
        parsed.protocol == "https" && parsed.host == "media.example"
    } catch (_: Exception) {
        false
    }
}
