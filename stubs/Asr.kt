/*
 * Stand-in for the maker's speech service asr-service.example (asr/cloud/SaasAsrProxy): Transcribe
 * takes the multipart part "audio" and, since no recognizer runs here, reads the uploaded bytes as
 * the spoken text; the duration follows from the size at the app's 32 kbit/s.
 */
package stubs

import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

object Asr {
    const val HOST = "asr-service.example"

    fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        if (url.encodedPath != "/ASR/Transcribe" || request.method != "POST") return MockResponse().setResponseCode(404)
        if (url.queryParameter("token").isNullOrBlank()) return failure("未登录：缺少 token")
        val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "").orEmpty()
        if (boundary.isEmpty()) return failure("请求不是 multipart")
        var audio = ByteArray(0)
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                if (part.headers["Content-Disposition"]?.contains("name=\"audio\"") == true) {
                    audio = part.body.readByteArray()
                }
            }
        }
        if (audio.isEmpty()) return failure("音频为空")
        val durationMs = audio.size * 1000L / 4000
        val entity = JSONObject()
            .put("resultText", String(audio, Charsets.UTF_8).trim())
            .put("audioDurationMs", durationMs)
            .put("costSeconds", (durationMs + 999) / 1000)
        return json(JSONObject().put("Message", JSONObject.NULL).put("Entity", entity))
    }

    private fun failure(message: String) = json(JSONObject().put("Message", message).put("Entity", JSONObject.NULL))

    private fun json(body: JSONObject) =
        MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
}
