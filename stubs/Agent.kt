/*
 * Stand-in for the maker's agent server agent-host.example (ai/AgentStreamClient): RunStream
 * answers a message with Server-Sent Events built from it (a plan, a lookup tool that runs and
 * succeeds, the reply text in deltas and, when the message asks for something to be done, an
 * approval); Confirm and Cancel decide that approval once and answer with the turn's blocks.
 */
package stubs

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

object Agent {
    const val HOST = "agent-host.example"

    /** A message that names one of these asks for something to be done, so it needs approval. */
    private val ACTIONS = listOf("创建", "新建", "删除", "提交", "修改", "审批")

    /** The RunStream request bodies received, in order. */
    val runs = CopyOnWriteArrayList<JSONObject>()

    private val turns = ConcurrentHashMap<String, MutableList<JSONObject>>()
    private val counter = AtomicInteger()

    fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        if (url.queryParameter("token").isNullOrBlank()) return MockResponse().setResponseCode(401)
        val body = JSONObject(request.body.readUtf8().ifBlank { "{}" })
        return when (url.encodedPath) {
            "/MyAgent/RunStream" -> run(body)
            "/MyAgent/Confirm" -> decide(body, confirm = true)
            "/MyAgent/Cancel" -> decide(body, confirm = false)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun run(body: JSONObject): MockResponse {
        runs += body
        val message = body.optString("Message")
        val sessionId = if (body.isNull("SessionId")) "session-" + UUID.randomUUID().toString().replace("-", "")
            else body.getString("SessionId")
        val n = counter.incrementAndGet()
        val messageId = "msg-$n"
        val reply = "已收到：$message"

        val plan = block("plan-$n", "plan").put("steps", JSONArray()
            .put(JSONObject().put("id", "1").put("title", "理解请求").put("text", message))
            .put(JSONObject().put("id", "2").put("title", "答复").put("text", reply)))
        val running = block("tool-$n", "tool").put("state", "running").put("title", "lookup")
            .put("input", JSONObject().put("query", message))
        val done = JSONObject(running.toString()).put("rev", 2).put("state", "success")
            .put("summary", "请求共 ${message.length} 个字")
        val blocks = mutableListOf(plan, done, block("text-$n", "text").put("text", reply))

        val sse = StringBuilder()
        fun event(name: String, data: JSONObject) = sse.append("event: $name\ndata: $data\n\n")
        event("message.start", JSONObject().put("sessionId", sessionId).put("messageId", messageId))
        sse.append(": heartbeat\n\n")
        event("block.start", JSONObject().put("block", plan))
        event("block.start", JSONObject().put("block", running))
        event("block.patch", JSONObject().put("block", done))
        for (piece in listOf("已收到：", message)) {
            event("block.delta", JSONObject().put("id", "text-$n").put("field", "text").put("delta", piece))
        }
        if (ACTIONS.any { message.contains(it) }) {
            val approval = block("approval-$n", "approval").put("title", "确认操作").put("summary", "将执行：$message")
                .put("confirmId", "confirm-$n").put("state", "pending")
                .put("fields", JSONArray()
                    .put(JSONObject().put("label", "操作").put("value", message))
                    .put(JSONObject().put("label", "会话").put("value", sessionId)))
                .put("options", JSONArray()
                    .put(JSONObject().put("id", "confirm").put("label", "执行"))
                    .put(JSONObject().put("id", "cancel").put("label", "取消")))
            blocks += approval
            event("block.start", JSONObject().put("block", approval))
        }
        event("message.end", JSONObject().put("status", "done"))
        turns[messageId] = blocks
        return MockResponse().setHeader("Content-Type", "text/event-stream; charset=utf-8")
            .setBody(sse.toString()).throttleBody(256, 20, TimeUnit.MILLISECONDS)
    }

    private fun decide(body: JSONObject, confirm: Boolean): MockResponse {
        val messageId = body.optString("MessageId")
        val blocks = turns[messageId]
        val approval = blocks?.firstOrNull { it.optString("id") == body.optString("BlockId") && it.optString("type") == "approval" }
            ?: return json(JSONObject().put("MessageCode", 1).put("Message", "未找到待确认的操作"))
        synchronized(blocks) {
            if (approval.optString("state") != "pending") {
                return json(JSONObject().put("MessageCode", 1).put("Message", "CONFIRM_EXPIRED|该确认已处理，请重新发起"))
            }
            approval.put("state", if (confirm) "confirmed" else "canceled").put("rev", 2)
            if (confirm) {
                val action = approval.getJSONArray("fields").getJSONObject(0).getString("value")
                blocks += block("exec-$messageId", "tool").put("state", "success").put("title", "执行：$action")
                    .put("summary", "已完成（${body.optString("Choice", "confirm")}）")
            }
            return json(JSONObject().put("MessageCode", 0).put("Message", "")
                .put("Entity", JSONObject().put("MessageId", messageId).put("Blocks", JSONArray(blocks)))
                .put("Extra2", if (confirm) "操作已完成，请汇报结果" else ""))
        }
    }

    private fun block(id: String, type: String) = JSONObject().put("id", id).put("type", type).put("rev", 1)

    private fun json(body: JSONObject) =
        MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
}
