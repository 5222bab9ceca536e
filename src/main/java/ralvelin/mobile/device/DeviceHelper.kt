/*
 * Collects device context as plain values or JSON strings: the current location, the connected
 * Wi-Fi network and a reverse-geocoded address. Location lookup first compares the cached fixes of
 * the GPS, network and passive providers. Only when none of them has a fix does it subscribe to
 * live updates, blocking the caller for up to ten seconds. Reverse geocoding uses the blocking
 * Geocoder call below Android 13 and, from Android 13, a listener-based call that is waited on
 * through a latch for up to ten seconds. The location and Wi-Fi helpers check their runtime
 * permissions first, and the lookups report a missing permission, service or result as null.
 */
package ralvelin.mobile.device

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * DeviceHelper - 设备信息采集工具
 * - GPS 定位
 * - WiFi SSID 获取
 * - 逆地理编码（Android 端）
 */
object DeviceHelper {

    // ========== 权限检查工具 ==========

    /**
     * 检查是否有指定权限
     */
    fun hasPermission(context: Context, permission: String): Boolean {
        // Only PERMISSION_GRANTED counts as held; any other result from the check is treated as
        // not granted.
        return ContextCompat.checkSelfPermission(
            context,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 检查是否有位置权限（FINE 或 COARSE）
     */
    fun hasLocationPermission(context: Context): Boolean {
        // Either grant is enough, so an app holding only coarse location passes this check too.
        return hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
                hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    // ========== GPS 定位 ==========

    /**
     * 获取最后已知位置
     * 同步优先：先尝试 lastKnownLocation，失败则快速刷新
     */
    fun getLastKnownLocation(context: Context): Location? {
        // The check runs before LocationManager is touched, so a denied app gets a warning and
        // null instead of reaching the provider calls.
        if (!hasLocationPermission(context)) {
            Log.w("DeviceHelper", "getLastKnownLocation: 无定位权限")
            return null
        }

        // The safe cast turns a missing or unexpected service object into null instead of a
        // ClassCastException.
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (lm == null) {
            Log.w("DeviceHelper", "getLastKnownLocation: LocationManager 为 null")
            return null
        }

        // 尝试从已有 providers 获取
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
        // best keeps the newest fix by time across providers. For example, GPS at time 1000 and
        // network at 2000 yields the network fix. With equal times the earlier provider in the
        // list is kept, because the comparison is strict.
        var best: Location? = null

        for (provider in providers) {
            try {
                Log.d("DeviceHelper", "getLastKnownLocation: 检查 provider: $provider")
                val loc = lm.getLastKnownLocation(provider)
                if (loc != null) {
                    Log.d("DeviceHelper", "getLastKnownLocation: $provider 返回位置 - lat:${loc.latitude}, lon:${loc.longitude}, time:${loc.time}")
                    if (best == null || loc.time > best.time) {
                        best = loc
                    }
                } else {
                    Log.d("DeviceHelper", "getLastKnownLocation: $provider 返回 null")
                }
            } catch (e: SecurityException) {
                // A provider that throws either exception is logged and skipped, so the remaining
                // providers are still tried.
                Log.w("DeviceHelper", "getLastKnownLocation: $provider SecurityException - ${e.message}")
            } catch (e: IllegalArgumentException) {
                Log.w("DeviceHelper", "getLastKnownLocation: $provider 不存在")
            }
        }

        // 如果没有缓存位置，尝试快速获取新位置
        if (best == null) {
            // The live request runs only when no provider had a cached fix, because it can block
            // this thread for up to ten seconds.
            Log.w("DeviceHelper", "getLastKnownLocation: 所有 provider 均未返回位置，尝试实时定位")
            best = requestFreshLocation(context, lm)
        }

        return best
    }

    /**
     * 快速刷新位置
     */
    private fun requestFreshLocation(context: Context, lm: LocationManager): Location? {
        // The permission is checked again because requestLocationUpdates below needs the grant as
        // well.
        if (!hasLocationPermission(context)) {
            Log.w("DeviceHelper", "requestFreshLocation: 无定位权限")
            return null
        }

        // The latch starts at one and is counted down by the first update; the listener stores
        // that fix in location, which is read after await returns.
        val latch = java.util.concurrent.CountDownLatch(1)
        var location: Location? = null

        // Only onLocationChanged does any work; the status and provider callbacks are empty
        // overrides that the interface requires.
        val listener = object : android.location.LocationListener {
            override fun onLocationChanged(loc: Location) {
                Log.d("DeviceHelper", "requestFreshLocation: 收到位置更新 - lat:${loc.latitude}, lon:${loc.longitude}")
                location = loc
                latch.countDown()
            }
            override fun onStatusChanged(provider: String?, status: Int, extras: android.os.Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }

        try {
            // 优先使用 GPS，回退到 Network
            val preferredProviders = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            var providerUsed = false

            // Providers are tried in order, and the loop stops at the first enabled one that
            // accepts the request, so at most one registration is made.
            for (provider in preferredProviders) {
                try {
                    if (!lm.isProviderEnabled(provider)) {
                        Log.d("DeviceHelper", "requestFreshLocation: $provider 未启用")
                        continue
                    }
                    Log.d("DeviceHelper", "requestFreshLocation: 使用 provider: $provider")
                    // A zero minimum time and zero distance deliver the first fix as soon as it
                    // arrives; callbacks run on the main looper, not on the waiting thread.
                    lm.requestLocationUpdates(
                        provider,
                        0L,
                        0f,
                        listener,
                        android.os.Looper.getMainLooper()
                    )
                    providerUsed = true
                    break
                } catch (e: SecurityException) {
                    Log.w("DeviceHelper", "requestFreshLocation: $provider SecurityException - ${e.message}")
                } catch (e: IllegalArgumentException) {
                    Log.w("DeviceHelper", "requestFreshLocation: $provider 不可用")
                }
            }

            // With nothing registered, nothing could release the latch, so returning here avoids a
            // useless ten-second wait.
            if (!providerUsed) {
                Log.w("DeviceHelper", "requestFreshLocation: 没有可用的 provider")
                return null
            }

            // 等待最多 10 秒
            val success = latch.await(10, TimeUnit.SECONDS)
            // Updates are removed on both success and timeout, so the listener never stays
            // registered after this call.
            lm.removeUpdates(listener)

            if (!success) {
                Log.w("DeviceHelper", "requestFreshLocation: 超时未获取位置")
            } else {
                Log.d("DeviceHelper", "requestFreshLocation: 成功获取位置")
            }

            // After a timeout this is normally still null.
            return location
        } catch (e: Exception) {
            // Any other failure also unregisters the listener; an exception from that removal is
            // swallowed so that null is still returned.
            Log.e("DeviceHelper", "requestFreshLocation: 异常 - ${e.message}", e)
            try {
                lm.removeUpdates(listener)
            } catch (ignored: Exception) {}
            return null
        }
    }

    /**
     * 将 Location 转换为 JSON 字符串
     */
    fun locationToJson(loc: Location): String {
        // The formatter is built on each call, so concurrent callers never share a
        // SimpleDateFormat, which is not thread-safe. In UTC the XXX pattern prints Z, so time 0
        // becomes 1970-01-01T00:00:00.000Z.
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", java.util.Locale.US)
        sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")

        return JSONObject().apply {
            put("Latitude", loc.latitude)
            put("Longitude", loc.longitude)
            put("Accuracy", loc.accuracy.toDouble())
            put("Timestamp", sdf.format(java.util.Date(loc.time)))
            // Readings the fix lacks become JSON null rather than 0, so a consumer can tell
            // missing from zero. AltitudeAccuracy is always null.
            put("Altitude", if (loc.hasAltitude()) loc.altitude else JSONObject.NULL)
            put("AltitudeAccuracy", JSONObject.NULL)
            put("Heading", if (loc.hasBearing()) loc.bearing.toDouble() else JSONObject.NULL)
            put("Speed", if (loc.hasSpeed()) loc.speed.toDouble() else JSONObject.NULL)
        }.toString()
    }

    // ========== WiFi 获取 ==========

    /**
     * 获取当前 WiFi 名称
     */
    fun getWifiJson(context: Context): String? {
        return try {
            // Both fine location and Wi-Fi state are required; an app holding only coarse location
            // gets null here.
            if (!hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
                !hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
                return null
            }

            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                ?: return null
            val wi = wm.connectionInfo
                ?: return null

            val rawSsid = wi.ssid ?: return null
            // The surrounding quotes are stripped from the SSID. If the result is empty, or the
            // system's placeholder for no network, null is returned instead of a JSON object.
            val ssid = rawSsid.replace("\"", "").takeIf { it.isNotEmpty() && it != WifiManager.UNKNOWN_SSID } ?: return null

            // MAC and BSSID are copied exactly as WifiInfo reports them; a null value passed to
            // JSONObject.put leaves that key out of the object.
            JSONObject().apply {
                put("Name", ssid)
                put("MAC", wi.macAddress)
                put("BSSID", wi.bssid)
            }.toString()
        } catch (e: Exception) {
            // Any exception yields the same null as a missing permission, so callers cannot tell
            // the two cases apart.
            null
        }
    }

    // ========== 逆地理编码 ==========

    /**
     * 使用 Android Geocoder 逆地理编码
     */
    fun reverseGeocodeAndroid(context: Context, lat: Double, lon: Double): String? {
        return try {
            // isPresent is false when the platform has no geocoding backend; null is then returned
            // without constructing a Geocoder.
            if (!Geocoder.isPresent()) {
                Log.w("DeviceHelper", "reverseGeocodeAndroid: Geocoder 不可用")
                return null
            }

            val geocoder = Geocoder(context, Locale.getDefault())
            val addresses: MutableList<Address>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13+ 需要使用异步 API
                Log.w("DeviceHelper", "reverseGeocodeAndroid: Android 13+ 需要使用异步 API")
                // On Android 13 and later, the string built by reverseGeocodeSync is returned
                // directly, skipping the list handling below.
                return reverseGeocodeSync(geocoder, lat, lon)
            } else {
                // Android 12 及以下可以直接同步调用
                @Suppress("DEPRECATION")
                geocoder.getFromLocation(lat, lon, 1)
            }

            // A null list and an empty list are both treated as no address found.
            if (addresses == null || addresses.isEmpty()) {
                Log.w("DeviceHelper", "reverseGeocodeAndroid: 未找到地址")
                return null
            }

            // Only the first match is used, which is also the only one, since at most one result
            // is requested.
            val addr = addresses[0]
            Log.d("DeviceHelper", "reverseGeocodeAndroid: 成功 - ${addr.featureName}")

            JSONObject().apply {
                // FeatureName falls back to the first address line and then to an empty string.
                // SubThoroughfare and SubAdminArea become JSON null, while the other missing text
                // fields become empty strings. The coordinates given as input are echoed back, not
                // the address's own.
                put("FeatureName", addr.featureName ?: addr.getAddressLine(0) ?: "")
                put("Thoroughfare", addr.thoroughfare ?: "")
                put("SubThoroughfare", addr.subThoroughfare ?: JSONObject.NULL)
                put("Locality", addr.locality ?: "")
                put("SubLocality", addr.subLocality ?: "")
                put("AdminArea", addr.adminArea ?: "")
                put("SubAdminArea", addr.subAdminArea ?: JSONObject.NULL)
                put("CountryCode", addr.countryCode ?: "")
                put("CountryName", addr.countryName ?: "")
                put("PostalCode", addr.postalCode ?: "")
                put("Latitude", lat)
                put("Longitude", lon)
            }.toString()
        } catch (e: Exception) {
            Log.e("DeviceHelper", "reverseGeocodeAndroid 异常: ${e.message}", e)
            null
        }
    }

    /**
     * 同步调用逆地理编码（Android 13+）
     */
    private fun reverseGeocodeSync(geocoder: Geocoder, lat: Double, lon: Double): String? {
        // This follows the same latch pattern as requestFreshLocation: the success and error
        // callbacks each count down once, so await ends on a match, an empty list or an error.
        val latch = java.util.concurrent.CountDownLatch(1)
        var result: String? = null

        try {
            // 使用反射调用 Android 13+ 的 getFromLocation(lat, lon, maxResults, callback)
            @Suppress("BlockingMethodInNonBlockingContext")
            val clazz = geocoder.javaClass
            // The four-argument overload is looked up by reflection with primitive parameter
            // types. If it is absent, the reflection exception reaches the catch below and null is
            // returned.
            val method = clazz.getMethod(
                "getFromLocation",
                Double::class.java,
                Double::class.java,
                Int::class.java,
                Geocoder.GeocodeListener::class.java
            )

            // The listener builds the same JSON shape as reverseGeocodeAndroid, so callers get one
            // format on every Android level.
            method.invoke(geocoder, lat, lon, 1, object : Geocoder.GeocodeListener {
                override fun onGeocode(addresses: MutableList<Address>) {
                    // An empty list leaves result null but still releases the latch, so the caller
                    // does not wait out the full timeout.
                    if (addresses.isNotEmpty()) {
                        val addr = addresses[0]
                        Log.d("DeviceHelper", "reverseGeocodeSync: 成功 - ${addr.featureName}")
                        result = JSONObject().apply {
                            put("FeatureName", addr.featureName ?: addr.getAddressLine(0) ?: "")
                            put("Thoroughfare", addr.thoroughfare ?: "")
                            put("SubThoroughfare", addr.subThoroughfare ?: JSONObject.NULL)
                            put("Locality", addr.locality ?: "")
                            put("SubLocality", addr.subLocality ?: "")
                            put("AdminArea", addr.adminArea ?: "")
                            put("SubAdminArea", addr.subAdminArea ?: JSONObject.NULL)
                            put("CountryCode", addr.countryCode ?: "")
                            put("CountryName", addr.countryName ?: "")
                            put("PostalCode", addr.postalCode ?: "")
                            put("Latitude", lat)
                            put("Longitude", lon)
                        }.toString()
                    }
                    latch.countDown()
                }

                override fun onError(errorMessage: String?) {
                    Log.e("DeviceHelper", "reverseGeocodeSync 错误: $errorMessage")
                    latch.countDown()
                }
            })

            // On timeout the current result is returned without cancelling the request; it is
            // normally still null at that point.
            if (!latch.await(10, TimeUnit.SECONDS)) {
                Log.w("DeviceHelper", "reverseGeocodeSync: 超时")
            }
            return result
        } catch (e: Exception) {
            Log.e("DeviceHelper", "reverseGeocodeSync 异常: ${e.message}", e)
            return null
        }
    }

    // ========== Bing Maps 常量 ==========

    /** Bing Maps API Key */
    const val BING_KEY = "YOUR_BING_MAPS_KEY"
}
