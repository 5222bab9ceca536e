/*
 * Loads remote images into ImageViews: a cache hit is set on the caller's thread, and a miss is
 * downloaded on one background daemon thread and posted back to the main looper. The view's tag
 * holds its latest URL, so late results for a reused view are dropped.
 */
package ralvelin.mobile.assistant

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/** 聊天气泡图片加载器：后台下载 + 内存 LRU 缓存 + 主线程回填 ImageView。 */
object ChatImageLoader {

    private val main = Handler(Looper.getMainLooper())
    /**
     * A single worker thread runs downloads one at a time, in the order they were requested.
     */
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "ChatImageLoader").apply { isDaemon = true }
    }

    // 最大 1/8 进程内存做 LRU，按 bitmap 字节数计
    private val cache: LruCache<String, Bitmap> = object : LruCache<String, Bitmap>(
        (Runtime.getRuntime().maxMemory() / 8).toInt(),
    ) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    fun load(url: String, view: ImageView) {
        // 记录当前期望的 URL，回调时据此丢弃过期结果
        view.tag = url
        val hit = cache[url]
        if (hit != null) {
            view.setImageBitmap(hit)
            return
        }
        // Clears any image left over from an earlier URL while the download runs.
        view.setImageBitmap(null)
        executor.execute {
            val bmp = download(url)
            if (bmp != null) cache.put(url, bmp)
            main.post {
                // A later load on the same view overwrites the tag, so this result is skipped; a
                // failed download leaves the view blank.
                if (view.tag == url && bmp != null) view.setImageBitmap(bmp)
            }
        }
    }

    private fun download(url: String): Bitmap? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 20_000
            }
            // Non-2xx status codes and any thrown exception both give null, so nothing is cached
            // and the next load tries again.
            if (conn.responseCode !in 200..299) null
            else BitmapFactory.decodeStream(conn.inputStream)
        } catch (_: Exception) {
            null
        } finally {
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }
}
