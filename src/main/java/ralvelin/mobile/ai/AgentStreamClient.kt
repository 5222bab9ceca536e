/*
 * Sends a chat message to a streaming agent endpoint on a background thread, reads the Server-Sent
 * Events reply line by line, and hands each finished event to an AgentBlockPipeline on the main
 * thread. stream returns a StreamHandle at once. The worker thread stores its connection in that
 * handle so that cancel, called from another thread, can disconnect it and end the blocking read.
 * Confirm and cancel decisions share one suspending POST on the IO dispatcher. It turns the HTTP
 * status, the JSON MessageCode and any "CODE|summary" message into a ConfirmOutcome instead of
 * throwing.
 */
package ralvelin.mobile.ai

import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ralvelin.mobile.data.UserSession
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Agent 流式客户端。
 *
 * 后端 `POST /MyAgent/RunStream`（HTTP POST + SSE，鉴权用 URL 的 `?token=`）。
 * SSE 事件统一经 [AgentBlockPipeline] 处理。
 * Errors map to [AgentException]; the listener receives a friendly message on failure.
 */
object AgentStreamClient {

    private const val TAG = "AgentStream"
    private val API_STREAM  = "https://agent-host.example/MyAgent/RunStream"
    private val API_CONFIRM = "https://agent-host.example/MyAgent/Confirm"
    private val API_CANCEL  = "https://agent-host.example/MyAgent/Cancel"
    private const val CONNECT_TIMEOUT_MS = 10_000
    /**
     * The read timeout limits the silence between reads on the open stream, so heartbeat comment
     * lines keep a long generation from timing out.
     */
    private const val READ_TIMEOUT_MS    = 180_000

    /** Handle to cancel an in-flight stream. */
    class StreamHandle {
        private val cancelled = AtomicBoolean(false)
        /**
         * Volatile so the worker thread's write is visible to whichever thread calls cancel; the
         * worker sets it once the connection is configured and clears it in its finally block.
         */
        @Volatile internal var conn: HttpURLConnection? = null
        val isCancelled: Boolean get() = cancelled.get()
        fun cancel() {
            // compareAndSet makes disconnect run at most once across repeated or concurrent
            // cancels; if conn is still null the flag alone is set and the read loop notices it on
            // the next line.
            if (cancelled.compareAndSet(false, true)) {
                try { conn?.disconnect() } catch (_: Exception) {}
            }
        }
    }

    /**
     * POST message to the backend streaming endpoint and emit A2UI block callbacks on the main thread.
     */
    fun stream(
        message: String,
        sessionId: String?,
        showTrace: Boolean,
        listener: AgentBlockPipeline.Listener,
    ): StreamHandle {
        val handle = StreamHandle()
        val mainHandler = Handler(Looper.getMainLooper())
        // Block-aware event pipeline. Pipeline mutation and listener callbacks
        // are posted to the main thread via mainHandler.
        val pipeline = AgentBlockPipeline(showTrace, listener)

        // A plain named thread does the blocking network I/O, so only the posted runnables touch
        // the main thread.
        Thread({
            var conn: HttpURLConnection? = null
            try {
                // A missing token throws before any connection opens; the AgentException catch
                // below shows this text through onError.
                val token = UserSession.token()
                    ?: throw AgentException("尚未登录，请先在「UI操作」页面完成登录后再使用 AI 功能")

                val payload = JSONObject().apply {
                    put("Message", message)
                    // JSONObject.NULL keeps the key with an explicit JSON null, because putting a
                    // Kotlin null would remove the key.
                    put("SessionId", sessionId ?: JSONObject.NULL)
                    put("ShowTrace", showTrace)
                }
                val bodyBytes = payload.toString().toByteArray(Charsets.UTF_8)

                val urlStr = "$API_STREAM?token=${URLEncoder.encode(token, "UTF-8")}"
                val connection = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = READ_TIMEOUT_MS
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // Content-Length comes from the UTF-8 byte count, not the character count, so
                    // the written body must be exactly bodyBytes.
                    setFixedLengthStreamingMode(bodyBytes.size)
                }
                conn = connection
                // The handle gets the connection only after setup; a cancel before this point only
                // sets the flag.
                handle.conn = connection

                connection.outputStream.use { it.write(bodyBytes) }

                // Reading responseCode blocks until the headers arrive; any non-2xx status ends
                // the stream through onError with the code in the message.
                val code = connection.responseCode
                if (code !in 200..299) {
                    throw AgentException("AI 服务连接失败（HTTP $code）")
                }

                BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).useLines { lines ->
                    var pendingEvent = ""
                    var pendingData: String? = null

                    // A blank line ends an SSE event. If only data arrived, the name defaults to
                    // "message"; if only a name arrived, data is "". Both are reset so the next
                    // event starts empty. Example: "event: block.delta", "data: {…}", then ""
                    // calls dispatchEvent("block.delta", "{…}").
                    fun dispatchPending() {
                        if (pendingData != null || pendingEvent.isNotEmpty()) {
                            val data = pendingData ?: ""
                            val event = pendingEvent.ifEmpty { "message" }
                            pendingData = null
                            pendingEvent = ""
                            dispatchEvent(event, data, pipeline, listener, mainHandler)
                        }
                    }

                    for (rawLine in lines) {
                        // Cancellation is checked once per received line; return@Thread leaves the
                        // loop, and the finally block still disconnects.
                        if (handle.isCancelled) {
                            mainHandler.post { listener.onCancelled() }
                            return@Thread
                        }
                        val line = rawLine.trimEnd('\r', '\n')

                        when {
                            line.isEmpty() -> {
                                dispatchPending()
                            }
                            // trim drops the optional space after the colon, so "event: x" and
                            // "event:x" give the same name.
                            line.startsWith("event:") ->
                                pendingEvent = line.removePrefix("event:").trim()
                            // A later data line in the same event replaces the earlier value
                            // rather than appending to it.
                            line.startsWith("data:") ->
                                pendingData = line.removePrefix("data:").trim()
                            // Lines with any other prefix match no branch and are dropped.
                            line.startsWith(":") -> { /* heartbeat/comment — ignore */ }
                        }
                    }
                }

                // The server ended the stream: the turn is over, even without a message.end event.
                if (!handle.isCancelled) {
                    mainHandler.post { listener.onTurnFinished(null) }
                }
            } catch (e: AgentException) {
                // After cancel, disconnect makes the read throw, so errors are reported only when
                // the stream was not cancelled.
                if (!handle.isCancelled) {
                    Log.w(TAG, "Stream error: ${e.message}")
                    mainHandler.post { listener.onError(e.message ?: "AI 服务调用失败") }
                }
            } catch (e: Exception) {
                if (!handle.isCancelled) {
                    Log.w(TAG, "Stream unexpected error: ${e.message}")
                    mainHandler.post {
                        // IOExceptions get a generic network message; other exceptions pass their
                        // own message to the user.
                        listener.onError(
                            if (e is IOException) "网络连接中断，请检查网络后重试"
                            else "AI 服务调用失败：${e.message}"
                        )
                    }
                }
            } finally {
                // Runs on every exit path, including return@Thread, and clears the handle so a
                // later cancel finds no connection.
                try { conn?.disconnect() } catch (_: Exception) {}
                handle.conn = null
            }
        }, "AgentStream").start()

        return handle
    }

    // ── 用户确认 / 取消执行 ──────────────────────────────────────────────

    data class ConfirmOutcome(
        /** True when the endpoint returned MessageCode 0. */
        val ok: Boolean,
        /** Error code from a "CODE|summary" message when rejected; empty otherwise. */
        val code: String,
        val message: String,
        /** Entity JSON returned on success. */
        val entityJson: JSONObject?,
        /** Continuation prompt (Extra2) returned on success. */
        val continuePrompt: String = ""
    )

    /** Confirm a pending execution and return the backend's outcome. */
    suspend fun confirmExecution(messageId: String, blockId: String, choice: String? = null): ConfirmOutcome =
        postDecisionEndpoint(API_CONFIRM, messageId, blockId, choice)

    /** Cancel a pending execution and return the backend's outcome. */
    suspend fun cancelExecution(messageId: String, blockId: String): ConfirmOutcome =
        postDecisionEndpoint(API_CANCEL, messageId, blockId)

    /**
     * Shared POST. Success = `MessageCode` 0 with `Entity` and `Extra2`;
     * otherwise `Message` may take the form "CODE|摘要".
     */
    private suspend fun postDecisionEndpoint(url: String, messageId: String, blockId: String, choice: String? = null): ConfirmOutcome = withContext(Dispatchers.IO) {
        /**
         * With no token, a failed outcome is returned without any network call.
         */
        val token = UserSession.token() ?: return@withContext ConfirmOutcome(
            false, "", "尚未登录", null
        )

        val payload = JSONObject().apply {
            put("MessageId", messageId)
            put("BlockId", blockId)
            // A null or blank choice leaves the Choice key out entirely.
            if (!choice.isNullOrBlank()) put("Choice", choice)
        }
        val bodyBytes = payload.toString().toByteArray(Charsets.UTF_8)

        var conn: HttpURLConnection? = null
        try {
            val connection = (URL("$url?token=${URLEncoder.encode(token, "UTF-8")}"))
                .openConnection() as HttpURLConnection
            conn = connection.apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MS
                // A single non-streaming response, so it gets a shorter read timeout than the
                // stream.
                readTimeout = 120_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setFixedLengthStreamingMode(bodyBytes.size)
            }
            conn.outputStream.use { it.write(bodyBytes) }

            val code = conn.responseCode
            if (code !in 200..299) {
                Log.w(TAG, "Decision endpoint HTTP $code")
                return@withContext ConfirmOutcome(
                    false, "", "AI 服务连接失败（HTTP $code）", null
                )
            }

            val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val json = JSONObject(text)
            // The PascalCase key is tried first, then camelCase. If both are absent the code is
            // -1, which counts as failure.
            val messageCode = json.optInt("MessageCode", json.optInt("messageCode", -1))
            val rawMessage = json.optString("Message").ifBlank { json.optString("message") }
            val (errCode, errMsg) = splitMessage(rawMessage)

            if (messageCode == 0) {
                val entity = json.optJSONObject("Entity") ?: json.optJSONObject("entity")
                val continuePrompt = json.optString("Extra2").ifBlank { json.optString("extra2") }
                ConfirmOutcome(true, "", "", entity, continuePrompt)
            } else {
                // Example: "TIMEOUT|task expired" gives code "TIMEOUT" and message "task expired";
                // a message without a valid code prefix is returned whole.
                ConfirmOutcome(false, errCode, if (errMsg.isNotBlank()) errMsg else rawMessage, null, "")
            }
        } catch (e: Exception) {
            // Any failure, including a malformed JSON body, becomes a failed outcome, so callers
            // only need to check ok.
            Log.w(TAG, "Decision endpoint error: ${e.message}")
            ConfirmOutcome(false, "", "网络连接失败，请检查网络后重试", null, "")
        } finally {
            conn?.disconnect()
        }
    }

    /** Split a rejection message of the form "CODE|summary" into (code, summary). */
    private fun splitMessage(raw: String): Pair<String, String> {
        // sep <= 0 covers both no bar (-1) and a bar in first position (0). Worked cases:
        // "AUTH_FAIL|denied" splits; "Auth|denied" and "E1|x" keep the raw text, since lowercase
        // letters and digits are not uppercase.
        val sep = raw.indexOf('|')
        if (sep <= 0) return "" to raw
        val head = raw.substring(0, sep).trim()
        val tail = raw.substring(sep + 1).trim()
        // Only treat the head as an error code when it's a non-empty run of uppercase letters or underscores.
        return if (head.isNotEmpty() && head.all { it.isUpperCase() || it == '_' }) head to tail else "" to raw
    }

    /**
     * Parsing and routing run inside the posted runnable, so the pipeline is only touched on the
     * main thread, and events are handled in the order they were posted.
     */
    private fun dispatchEvent(
        name: String,
        data: String,
        pipeline: AgentBlockPipeline,
        listener: AgentBlockPipeline.Listener,
        main: Handler
    ) {
        try {
            main.post {
                try {
                    // An event with empty data is routed with an empty object instead of failing
                    // the parse.
                    val json = if (data.isNotEmpty()) {
                        AgentBlockPipeline.normalized(JSONObject(data))
                    } else {
                        JSONObject()
                    }
                    when (name) {
                        "message.start" -> pipeline.onMessageEvent("message.start", json)
                        "message.snapshot" -> { /* ignored */ }
                        "block.patch", "block.start" -> {
                            // start and patch both upsert the block; an event without a "block"
                            // object is dropped.
                            val block = json.optJSONObject("block")
                            if (block != null) pipeline.onBlockUpsert(block)
                        }
                        "block.delta" -> pipeline.onBlockDelta(json)
                        "block.end" -> { /* ignored */ }
                        "message.patch" -> { /* ignored */ }
                        "message.end" -> pipeline.onMessageEvent("message.end", json)
                        "error" -> listener.onError(
                            json.optString("message").ifBlank { "AI 服务返回错误" }
                        )
                        else -> Log.d(TAG, "Unknown SSE event: $name")
                    }
                } catch (e: Exception) {
                    // A bad payload or a pipeline exception is logged and only that event is lost;
                    // the stream keeps reading.
                    Log.w(TAG, "Failed to handle SSE event '$name': ${e.message}")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse SSE event '$name': ${e.message}")
        }
    }
}
