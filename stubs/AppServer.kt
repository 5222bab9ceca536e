/*
 * Stand-in for the maker's app server www.service.example (net/ApiService, update/UpdateManager):
 * the version check, the APK download it names, and the scan-login notice. Its settings are its
 * own newest version and an optional notice; what arrives at LoginForScan is kept for a run to read.
 */
package stubs

import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

object AppServer {
    const val HOST = "www.service.example"

    /** Newest version code this server offers. */
    @Volatile var latestVersion = 2
    /** When set, the version check answers with this message instead of an offer. */
    @Volatile var notice: String? = null
    /** When set, the version check answers with this text as it is, in place of its JSON. */
    @Volatile var versionBody: String? = null
    /** When false, every request gets HTTP 503. */
    @Volatile var online = true

    /** (clientGuid, token) pairs that LoginForScan received, in order. */
    val scanLogins = CopyOnWriteArrayList<Pair<String, String>>()

    /** The APK bytes of a version: its name repeated to 64 KiB, so progress shows steps. */
    fun apkBytes(version: Int): ByteArray {
        val unit = "employee.apk version $version\n".toByteArray()
        return ByteArray(64 * 1024) { unit[it % unit.size] }
    }

    fun handle(request: RecordedRequest): MockResponse {
        if (!online) return MockResponse().setResponseCode(503)
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        return when {
            url.encodedPath == "/AppVersion/MobileAndroid" -> {
                versionBody?.let { return MockResponse().setBody(it) }
                val client = url.queryParameter("clientVersion")?.toLongOrNull() ?: 0
                val offer = client < latestVersion
                val body = JSONObject()
                    .put("Message", notice ?: "")
                    .put("Version", if (offer) "1.$latestVersion" else "")
                    .put("Remark", if (offer) "版本 1.$latestVersion：修复问题，提升稳定性" else "")
                    .put("DownloadUrl", if (offer) "https://$HOST/download/employee-$latestVersion.apk" else "")
                json(body)
            }
            url.encodedPath.startsWith("/download/employee-") -> {
                val version = url.encodedPath.removePrefix("/download/employee-").removeSuffix(".apk").toIntOrNull()
                    ?: return MockResponse().setResponseCode(404)
                MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setBody(Buffer().write(apkBytes(version)))
            }
            url.encodedPath == "/BMobile/Home/LoginForScan" && request.method == "POST" -> {
                val guid = url.queryParameter("clientGuid").orEmpty()
                val token = url.queryParameter("token").orEmpty()
                scanLogins += guid to token
                json(JSONObject().put("MessageCode", if (guid.isEmpty() || token.isEmpty()) 1 else 0))
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun json(body: JSONObject) =
        MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
}
