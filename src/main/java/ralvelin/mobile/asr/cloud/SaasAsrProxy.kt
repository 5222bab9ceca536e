/*
 * Uploads an audio file as a multipart form to a remote transcription endpoint and returns the
 * recognised text with timings. transcribe runs on the IO dispatcher. It checks the file size and
 * the session token, then posts the file with the token in the query string. It reads a JSON reply
 * in which a non-blank Message means failure and Entity carries the result. Every failure reaches
 * the caller as SaasAsrException.
 */
package ralvelin.mobile.asr.cloud

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ralvelin.mobile.asr.SaasAsrException
import ralvelin.mobile.asr.SaasAsrResult
import ralvelin.mobile.data.UserSession
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/**
 * 将音频文件发送到 SaaS 代理端进行语音识别
 *
 * 使用用户登录后获得的 Token 作为鉴权
 */
class SaasAsrProxy {

    /**
     * 上传音频到 SaaS 代理端进行 ASR 转写
     *
     * @param appContext 应用上下文
     * @param audioFile  录音的 M4A 文件
     * @return 转写结果
     * @throws SaasAsrException 各种失败情况
     */
    suspend fun transcribe(appContext: Context, audioFile: File): SaasAsrResult =
        withContext(Dispatchers.IO) {
            // Taken before the checks, so elapsed covers upload, server work and parsing.
            val startMs = System.currentTimeMillis()

            // 1. 文件大小预检（单次 ASR 上限 60 秒的等效大小）
            if (audioFile.length() > MAX_AUDIO_BYTES) {
                // Integer division. For example, 2,300,000 bytes is reported as 2246KB.
                throw SaasAsrException("语音文件过大（${audioFile.length() / 1024}KB），单次识别上限约 60 秒")
            }

            // 2. 获取用户 Token
            val token = UserSession.token()
            // A null or blank token stops the call before any network work.
            if (token.isNullOrBlank()) {
                throw SaasAsrException("未登录，无法使用语音识别")
            }

            try {
                // 3. 构建 multipart 请求
                val requestBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(
                        "audio",
                        audioFile.name,
                        audioFile.asRequestBody("audio/m4a".toMediaType())
                    )
                    .build()

                val request = Request.Builder()
                    .url("https://asr-service.example/ASR/Transcribe?token=$token")
                    .post(requestBody)
                    .build()

                // A new client is built on each call, and the read timeout bounds the wait for the
                // server's reply.
                val client = OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build()

                // 4. 发送请求
                val response = client.newCall(request).execute()
                // string() consumes the body, so it is read once here and reused by the checks
                // below.
                val body = response.body?.string()

                if (!response.isSuccessful) {
                    throw SaasAsrException("语音识别请求失败：HTTP ${response.code}")
                }

                if (body.isNullOrBlank()) {
                    throw SaasAsrException("语音识别响应为空")
                }

                // 5. 解析 JSON 响应
                val json = JSONObject(body)
                // The isNull check stops a JSON null from reading as the text "null" and being
                // reported as an error.
                val message = if (json.isNull("Message")) "" else json.optString("Message", "")

                if (message.isNotBlank()) {
                    throw SaasAsrException("语音识别失败：$message")
                }

                val entity = json.optJSONObject("Entity")
                    ?: throw SaasAsrException("响应数据格式错误")

                val resultText = entity.optString("resultText", "")
                // Missing fields default to 0. costSeconds is only logged.
                val audioDurationMs = entity.optLong("audioDurationMs", 0)
                val costSeconds = entity.optInt("costSeconds", 0)

                val elapsed = System.currentTimeMillis() - startMs
                Log.d(TAG, "ASR via SaaS done in ${elapsed}ms, audio ${audioDurationMs}ms, cost ${costSeconds}s, result='$resultText'")

                SaasAsrResult(
                    text = resultText,
                    elapsedMs = elapsed,
                    audioDurationMs = audioDurationMs
                )
            } catch (e: SaasAsrException) {
                // Rethrown as is, so its own message isn't wrapped a second time below.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "ASR via SaaS failed: $e")
                // Network and JSON errors are wrapped with the original kept as the cause.
                throw SaasAsrException("语音识别失败：${e.message}", e)
            }
        }

    companion object {
        private const val TAG = "SaasAsrProxy"

        /** 单次 ASR 上限约 60 秒的近似文件大小 */
        private const val MAX_AUDIO_BYTES = 2250000L
    }
}
