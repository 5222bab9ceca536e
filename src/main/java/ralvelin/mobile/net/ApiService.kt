/*
 * A singleton that makes blocking HTTP calls through one shared OkHttp client: it posts a
 * scan-login notice, fetches version info, streams a file to disk with percentage progress, and
 * turns a Bing Maps Locations response into a flat JSON string. Every call uses execute() on the
 * caller's thread, so callers must run these methods off the Android main thread. Failures are
 * logged and returned as null or false rather than thrown. The one exception is the encoding
 * exception that reverseGeocode declares.
 */
package ralvelin.mobile.net

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParseException
import ralvelin.mobile.data.AppVersionCheckRe
import ralvelin.mobile.data.LoginUser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * 使用 OkHttp 直接调用各类 API 的 HTTP 客户端。
 *
 * 包含以下功能：
 * - loginForScan — 扫码登录回调
 * - checkVersion — 版本检查
 * - downloadFile — 文件下载（支持进度回调）
 * - reverseGeocode — 必应反向地理编码
 */
object ApiService {
    /**
     * Used only as the Content-Type of the empty body that the login POST sends.
     */
    private val JSON_MEDIA_TYPE = "application/json".toMediaType()

    /**
     * Built on first use and reused by every method, so all calls share one connection pool. A
     * connect waits at most 15 s, and each read waits at most 30 s.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    private val gson: Gson by lazy { Gson() }

    /**
     * 扫码登录回调 — 通知服务器用户已扫码
     */
    fun loginForScan(user: LoginUser?, clientGuid: String) {
        // A null user means no request is made at all.
        if (user == null) return
        // A missing token is still sent, as an empty token parameter.
        val token = user.token ?: ""
        // clientGuid and token are placed into the query string exactly as given.
        val url = "https://www.service.example/BMobile/Home/LoginForScan?clientGuid=$clientGuid&token=$token"
        val request = Request.Builder()
            .url(url)
            .post("".toRequestBody(JSON_MEDIA_TYPE))
            .build()
        try {
            // The response is closed at once and its status is never read. Only an IOException
            // reaches the log, and the caller gets no result either way.
            client.newCall(request).execute().use { /* 忽略响应 */ }
        } catch (e: IOException) {
            Log.e("ApiService", "loginForScan failed: ${e.message}")
        }
    }

    /**
     * 版本检查 — 同步调用，返回最新版本信息
     */
    fun checkVersion(versionCode: Long): AppVersionCheckRe? {
        val url = "https://www.service.example/AppVersion/MobileAndroid?clientVersion=$versionCode"
        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body ?: return null
                val json = body.string()
                // A body that Gson cannot parse throws JsonParseException, caught below, so it
                // becomes null like a network failure.
                gson.fromJson(json, AppVersionCheckRe::class.java)
            }
        } catch (e: IOException) {
            Log.e("ApiService", "checkVersion failed: ${e.message}")
            null
        } catch (e: JsonParseException) {
            Log.e("ApiService", "checkVersion failed: ${e.message}")
            null
        }
    }

    /**
     * 文件下载 — 支持进度回调，返回是否下载成功
     */
    fun downloadFile(url: String, dest: File, onProgress: (Int) -> Unit): Boolean {
        val request = Request.Builder().url(url).get().build()
        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return false
                val body = response.body ?: return false
                // OkHttp reports -1 when the length is unknown. In that case the progress guard
                // below skips every callback.
                val totalBytes = body.contentLength()
                // Missing parent directories are created. If creation fails, FileOutputStream
                // throws FileNotFoundException, an IOException, so the method returns false.
                dest.parentFile?.mkdirs()
                body.byteStream().use { input ->
                    FileOutputStream(dest).use { output ->
                        val buffer = ByteArray(8192)
                        var downloaded = 0L
                        var bytesRead: Int
                        // The loop copies 8 KiB chunks until read returns -1 at end of stream.
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            output.write(buffer, 0, bytesRead)
                            downloaded += bytesRead
                            if (totalBytes > 0) {
                                // The value is computed in Long arithmetic, so large files cannot
                                // overflow. For example, 4096 of 16384 bytes gives 4096*100/16384
                                // = 25. The callback runs after every chunk on the calling thread.
                                val progress = (downloaded * 100 / totalBytes).toInt()
                                onProgress(progress)
                            }
                        }
                    }
                }
                // An IOException in mid-copy returns false and leaves the partly written file at
                // dest.
                true
            }
        } catch (e: IOException) {
            Log.e("ApiService", "downloadFile failed: ${e.message}")
            false
        }
    }

    /**
     * 必应反向地理编码
     * @param bingKey 必应地图 Key（由调用方传入，不硬编码）
     */
    @Throws(UnsupportedEncodingException::class)
    fun reverseGeocode(lat: Double, lon: Double, bingKey: String): String? {
        // Only the key is URL-encoded. lat and lon go into the path in Kotlin's default Double
        // text form.
        val encodedKey = URLEncoder.encode(bingKey, "UTF-8")
        val url = "https://dev.virtualearth.net/REST/v1/Locations/$lat,$lon?o=json&key=$encodedKey"
        // 日志中隐藏 Key
        Log.d("ApiService", "reverseGeocode: 请求 URL - ${url.substringBefore("&key=")}&key=***")
        val request = Request.Builder().url(url).get().build()
        return try {
            client.newCall(request).execute().use { response ->
                Log.d("ApiService", "reverseGeocode: 响应码 - ${response.code}")
                // return@use exits just the use lambda, so the try expression, and with it the
                // method, yields null.
                if (!response.isSuccessful) {
                    Log.e("ApiService", "reverseGeocode: 请求失败 - ${response.code}")
                    return@use null
                }
                val json = response.body?.string()
                if (json == null) {
                    Log.e("ApiService", "reverseGeocode: 响应体为 null")
                    return@use null
                }
                Log.d("ApiService", "reverseGeocode: 响应体 - $json")
                // A malformed body throws JSONException here, and the general catch below turns it
                // into null.
                val root = JSONObject(json)
                // Each missing or empty level of resourceSets[0].resources[0].address logs a
                // warning and yields null.
                val resourceSets = root.optJSONArray("resourceSets") ?: run {
                    Log.w("ApiService", "reverseGeocode: resourceSets 为 null")
                    return@use null
                }
                if (resourceSets.length() == 0) {
                    Log.w("ApiService", "reverseGeocode: resourceSets 为空")
                    return@use null
                }
                val firstSet = resourceSets.optJSONObject(0)
                val resources = firstSet?.optJSONArray("resources") ?: run {
                    Log.w("ApiService", "reverseGeocode: resources 为 null")
                    return@use null
                }
                if (resources.length() == 0) {
                    Log.w("ApiService", "reverseGeocode: resources 为空")
                    return@use null
                }
                val first = resources.optJSONObject(0) ?: run {
                    Log.w("ApiService", "reverseGeocode: resource 为 null")
                    return@use null
                }
                val address = first.optJSONObject("address") ?: run {
                    Log.w("ApiService", "reverseGeocode: address 为 null")
                    return@use null
                }
                val point = first.optJSONObject("point")
                val result = JSONObject()
                // optString returns an empty string for absent fields, so missing address parts
                // appear as "" rather than JSON null.
                result.put("FeatureName", address.optString("formattedAddress"))
                result.put("Thoroughfare", address.optString("addressLine"))
                result.put("SubThoroughfare", JSONObject.NULL)
                result.put("Locality", address.optString("locality"))
                result.put("SubLocality", address.optString("neighborhood"))
                result.put("AdminArea", address.optString("adminDistrict"))
                result.put("SubAdminArea", address.optString("adminDistrict2"))
                // CountryCode and CountryName both receive countryRegion.
                result.put("CountryCode", address.optString("countryRegion"))
                result.put("CountryName", address.optString("countryRegion"))
                result.put("PostalCode", address.optString("postalCode"))
                if (point != null) {
                    val coords = point.optJSONArray("coordinates")
                    // coordinates holds [latitude, longitude]. The fallback to the request's
                    // lat/lon only applies when the coordinates array is absent, because optDouble
                    // returns NaN for a missing index rather than null.
                    result.put("Latitude", coords?.optDouble(0) ?: lat)
                    result.put("Longitude", coords?.optDouble(1) ?: lon)
                } else {
                    result.put("Latitude", lat)
                    result.put("Longitude", lon)
                }
                val resultJson = result.toString()
                Log.d("ApiService", "reverseGeocode: 成功 - $resultJson")
                resultJson
            }
        } catch (e: IOException) {
            Log.e("ApiService", "reverseGeocode failed: ${e.message}", e)
            null
        } catch (e: Exception) {
            Log.e("ApiService", "reverseGeocode 异常: ${e.message}", e)
            null
        }
    }
}
