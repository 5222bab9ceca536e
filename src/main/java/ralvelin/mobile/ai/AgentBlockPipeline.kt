/*
 * Turns a stream of agent events into listener callbacks and, in the companion, rebuilds a whole
 * ChatMessage from a stored block snapshot. Message events report the session and message IDs and
 * the end of the turn. Upsert events are deduplicated by revision and dispatched by block type,
 * while delta events append text increments. The instance keeps state across calls (seen
 * revisions, the last text block, the approval-then-result flag, emitted result IDs and the
 * thinking-stopped flag), so one instance should serve one stream, fed in arrival order. Snapshot
 * rebuilding applies the same block rules to a copy of each block whose keys start lowercase.
 */
package ralvelin.mobile.ai

import ralvelin.mobile.assistant.model.AgentTable
import ralvelin.mobile.assistant.model.ChatMessage
import ralvelin.mobile.assistant.model.ConfirmCard
import ralvelin.mobile.assistant.model.ConfirmDisplayItem
import ralvelin.mobile.assistant.model.ConfirmOption
import ralvelin.mobile.assistant.model.ExecResult
import ralvelin.mobile.assistant.model.PlanStep
import ralvelin.mobile.assistant.model.ToolTraceEntry
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Agent 块流式管线：
 * - `message.*` 事件：起止、错误、sessionId/messageId。
 * - `block.upsert`：按 (id, rev) 去重；tool 块走执行结果卡或思维链轨；
 *   approval 块走确认卡；plan/table/image 走计划、表格、媒体。
 * - `block.delta`：text 块的增量流。
 *
 * 同一套块语义也用于从持久化块快照重建消息体（见 [buildMessageFromEntity]）。
 */
class AgentBlockPipeline(
    private val showTrace: Boolean,
    private val listener: Listener,
) {
    /**
     * Callbacks run synchronously inside the pipeline methods, in the order events arrive;
     * onThinkingStopped fires at most once per pipeline instance.
     */
    interface Listener {
        fun onSessionId(id: String?)
        fun onMessageId(id: String?)
        /** 文本正文流（块内增量或非流式整块），直接追加显示。 */
        fun onText(text: String)
        fun onToolTrace(entry: ToolTraceEntry)
        fun onPlanSteps(steps: List<PlanStep>)
        fun onConfirmCard(card: ConfirmCard)
        fun onExecResult(exec: ExecResult)
        fun onImage(url: String, caption: String)
        fun onTable(table: AgentTable)
        /** 首个可见块上屏时触发：收起“思考中”指示。 */
        fun onThinkingStopped()
        fun onCancelled()
        fun onError(message: String)
        /** 本轮结束；失败时 [error] 为错误信息，否则为 null。 */
        fun onTurnFinished(error: String?)
    }

    /**
     * Highest rev applied per block ID. An upsert passes only if its rev is strictly greater, and
     * a missing rev counts as 1. For example, after rev 3, a rev 2 or another rev 3 is dropped.
     */
    private val seen = HashMap<String, Int>()
    /**
     * Set when the first visible block appears and never reset, so the thinking indicator is
     * stopped at most once per instance.
     */
    private var thinkingStopped = false
    /**
     * ID of the text block that last wrote body text. Both the delta and upsert paths share it, so
     * switching to a new text block inserts a blank-line separator. An upsert for a block already
     * streamed by deltas adds no text a second time.
     */
    private var lastTextBlockId: String? = null

    /** 刚展示过确认卡，等待随后作为执行结果的 tool 块。 */
    private var awaitingExecResult = false

    /** 已作为执行结果上屏过的 tool 块 ID（用于跳过 completed 同步）。 */
    private val execEmitted = HashSet<String>()

    /**
     * Only message.start and message.end are handled, and any other name is ignored. optString
     * yields an empty string for absent keys, so empty IDs are never reported.
     */
    fun onMessageEvent(name: String, json: JSONObject) {
        when (name) {
            "message.start" -> {
                json.optString("sessionId").takeIf { it.isNotEmpty() }?.also(listener::onSessionId)
                json.optString("messageId").takeIf { it.isNotEmpty() }?.also(listener::onMessageId)
            }
            "message.end" -> {
                val err = json.optJSONObject("error")
                // An error message is produced only when status is "error". It uses error.message
                // when that is non-blank and the fixed fallback otherwise. An error object paired
                // with any other status still yields null.
                val errorMsg = if (json.optString("status") == "error") {
                    err?.optString("message")?.takeIf { it.isNotBlank() } ?: "本轮处理失败"
                } else {
                    null
                }
                listener.onTurnFinished(errorMsg)
            }
        }
    }

    /**
     * Trace: deltas arriving as A:"a1", A:"a2", B:"b1" emit "a1", "a2", "\n\n", "b1", so text
     * blocks are separated by one blank line.
     */
    fun onBlockDelta(json: JSONObject) {
        val id = json.optString("id")
        // Deltas for other fields return before lastTextBlockId changes, so they never trigger a
        // separator.
        if (json.optString("field") != "text") return
        if (id != lastTextBlockId) {
            // The separator goes only between text blocks, never before the first one.
            if (lastTextBlockId != null) listener.onText("\n\n")
            lastTextBlockId = id
        }
        listener.onText(json.optString("delta"))
        stopThinkingIfVisible("text")
    }

    fun onBlockUpsert(blockJson: JSONObject) {
        // ifEmpty { return } leaves the whole method when the ID is absent or empty, so such
        // blocks are neither recorded nor shown.
        val id = blockJson.optString("id").ifEmpty { return }
        val rev = blockJson.optInt("rev", 1)
        val prev = seen[id]
        if (prev != null && rev <= prev) return
        seen[id] = rev

        // Unknown types are still recorded in seen but produce no callback.
        when (blockJson.optString("type")) {
            "tool" -> onToolBlock(id, blockJson)
            "plan" -> {
                listener.onPlanSteps(parsePlanSteps(blockJson))
                stopThinkingIfVisible("plan")
            }
            "text" -> {
                // 整块到达且未经 delta 流出时，直接写入正文。
                if (id != lastTextBlockId) {
                    if (lastTextBlockId != null) listener.onText("\n\n")
                    lastTextBlockId = id
                    val text = blockJson.optString("text")
                    if (text.isNotEmpty()) listener.onText(text)
                }
                // This runs even when the block was already streamed, so a text upsert always
                // counts as visible.
                stopThinkingIfVisible("text")
            }
            "approval" -> onApprovalBlock(blockJson)
            "image" -> {
                val url = blockJson.optString("url")
                // An image without a URL is dropped and does not stop the thinking indicator.
                if (url.isNotEmpty()) {
                    listener.onImage(url, blockJson.optString("caption"))
                    stopThinkingIfVisible("image")
                }
            }
            "table" -> {
                // Returning here leaves onBlockUpsert after seen was updated. A table without
                // headers is skipped, and only a later, higher rev can show it.
                val table = parseTable(blockJson) ?: return
                listener.onTable(table)
                stopThinkingIfVisible("table")
            }
        }
    }

    /**
     * A finished tool block (success or error) becomes an execution result when an approval card
     * is pending or its ID already produced a result. Otherwise it becomes a trace entry.
     */
    private fun onToolBlock(id: String, block: JSONObject) {
        val state = block.optString("state")
        val title = block.optString("title")
        val summary = block.optString("summary")
        // 已通过执行结果卡展示过的 tool 块，跳过其完成时的同步更新（卡片已闭环）。
        val isExecCompletion = (state == "success" || state == "error") &&
            (awaitingExecResult || id in execEmitted)
        if (isExecCompletion) {
            // Clearing the flag makes only the first finished tool block after an approval count
            // as its result.
            awaitingExecResult = false
            // Later revisions of an already-emitted block enter this branch through execEmitted
            // but emit nothing, keeping one result card per ID.
            if (id !in execEmitted) {
                execEmitted += id
                listener.onExecResult(ExecResult(state == "success", "", title, summary))
                stopThinkingIfVisible("exec")
            }
            return
        }
        // The args value is the input object's JSON text, or empty when there is no input object.
        val arguments = block.optJSONObject("input")?.toString() ?: ""
        // A running or absent state gives an entry without a summary. Every other state, including
        // unknown ones, carries the summary.
        val entry = if (state == "running" || state.isEmpty()) {
            ToolTraceEntry(title, arguments, id)
        } else {
            ToolTraceEntry(title, arguments, id, summary)
        }
        listener.onToolTrace(entry)
        // Trace entries count as visible only when showTrace is on.
        if (showTrace) stopThinkingIfVisible("trace")
    }

    private fun onApprovalBlock(block: JSONObject) {
        // The flag is set before the card is emitted, so the next finished tool block is routed to
        // onExecResult instead of the trace.
        awaitingExecResult = true
        listener.onConfirmCard(
            ConfirmCard(
                blockId = block.optString("id"),
                title = block.optString("title"),
                summary = block.optString("summary"),
                confirmId = block.optString("confirmId"),
                displayItems = buildList {
                    val fields = block.optJSONArray("fields")
                    if (fields != null) {
                        for (i in 0 until fields.length()) {
                            // Non-object entries in fields are skipped.
                            val o = fields.optJSONObject(i) ?: continue
                            add(ConfirmDisplayItem(o.optString("label"), o.optString("value")))
                        }
                    }
                },
                options = parseOptions(block),
                state = block.optString("state").ifBlank { "pending" },
            ),
        )
        stopThinkingIfVisible("approval")
    }

    /**
     * Returns null when headers are absent or empty. Rows that are not arrays become empty lists,
     * so the row count matches the source.
     */
    private fun parseTable(block: JSONObject): AgentTable? {
        val headers = block.optJSONArray("headers")?.toStringList() ?: return null
        val rows = buildList {
            val rs = block.optJSONArray("rows")
            if (rs != null) {
                for (i in 0 until rs.length()) add(rs.optJSONArray(i)?.toStringList() ?: emptyList())
            }
        }
        if (headers.isEmpty()) return null
        return AgentTable(
            headers = headers,
            rows = rows,
            caption = block.optString("caption"),
            total = if (block.has("total")) block.optInt("total") else null,
        )
    }

    /**
     * Non-object entries are skipped, and the third PlanStep argument is always an empty string.
     */
    private fun parsePlanSteps(block: JSONObject): List<PlanStep> = buildList {
        val steps = block.optJSONArray("steps")
        if (steps != null) {
            for (i in 0 until steps.length()) {
                val o = steps.optJSONObject(i) ?: continue
                add(
                    PlanStep(
                        o.optString("id"),
                        o.optString("title"),
                        "",
                        o.optString("text"),
                    )
                )
            }
        }
    }

    private fun stopThinkingIfVisible(kind: String) {
        if (thinkingStopped) return
        // Unknown kinds never stop thinking, and "trace" counts only when showTrace is on.
        val visible = when (kind) {
            "text", "plan", "approval", "exec", "image", "table" -> true
            "trace" -> showTrace
            else -> false
        }
        if (!visible) return
        thinkingStopped = true
        listener.onThinkingStopped()
    }

    companion object {
        /**
         * The label falls back to the ID and the ID falls back to the label, and entries with both
         * blank are dropped. Example: {id:"ok"} gives ConfirmOption("ok", "ok", ""), since a
         * missing description reads as an empty string.
         */
        private fun parseOptions(block: JSONObject): List<ConfirmOption> {
            val opts = block.optJSONArray("options") ?: return emptyList()
            return buildList {
                for (i in 0 until opts.length()) {
                    val o = opts.optJSONObject(i) ?: continue
                    val label = o.optString("label").ifBlank { o.optString("id") }
                    if (label.isBlank()) continue
                    add(ConfirmOption(o.optString("id").ifBlank { label }, label, o.optString("description")))
                }
            }
        }

        /**
         * 从持久化消息实体（块快照，形如 `{messageId, blocks:[{type,...}]}`）复原为展示用 [ChatMessage]，
         * 与流式管线共用同一套块语义。
         */
        fun buildMessageFromEntity(entityJson: JSONObject): ChatMessage? {
            // Returns null when there is no blocks array or when any exception is raised while
            // rebuilding.
            return try {
                // Both key spellings are checked at the top level because normalize is applied
                // only to each block, not to the entity.
                val blocks = entityJson.optJSONArray("Blocks")
                    ?: entityJson.optJSONArray("blocks")
                    ?: return null
                val texts = ArrayList<String>()
                val confirmCards = ArrayList<ConfirmCard>()
                val execResults = ArrayList<ExecResult>()
                val toolTraces = ArrayList<ToolTraceEntry>()
                val imageUrls = ArrayList<String>()
                val tables = ArrayList<AgentTable>()
                var planSteps: List<PlanStep> = emptyList()
                val sections = ArrayList<String>()

                // A local copy of the streaming flag, scoped to this one call. There is no
                // emitted-ID set here, so each approval claims at most one finished tool block.
                var awaitingExecResult = false

                // Sections keep the order in which each kind first appears, without duplicates.
                // Example: text, tool, text, image gives ["text", "trace", "media"].
                fun markSection(name: String) {
                    if (!sections.contains(name)) sections += name
                }

                for (i in 0 until blocks.length()) {
                    // Normalizing lets PascalCase keys from storage be read with the same
                    // lowercase names the streaming path uses.
                    val block = normalize(blocks.optJSONObject(i) ?: continue)
                    when (block.optString("type")) {
                        "text" -> {
                            markSection("text")
                            // Empty texts are kept too, and all texts are joined with blank lines,
                            // matching the streaming separator.
                            texts += block.optString("text")
                        }
                        "plan" -> {
                            markSection("plan")
                            // A later plan block replaces the steps of an earlier one instead of
                            // adding to them.
                            planSteps = buildList {
                                val steps = block.optJSONArray("steps")
                                if (steps != null) {
                                    for (j in 0 until steps.length()) {
                                        val s = steps.optJSONObject(j) ?: continue
                                        add(PlanStep(s.optString("id"), s.optString("title"), "", s.optString("text")))
                                    }
                                }
                            }
                        }
                        "approval" -> {
                            markSection("confirm")
                            confirmCards += ConfirmCard(
                                blockId = block.optString("id"),
                                title = block.optString("title"),
                                summary = block.optString("summary"),
                                confirmId = block.optString("confirmId"),
                                displayItems = buildList {
                                    val fields = block.optJSONArray("fields")
                                    if (fields != null) {
                                        for (j in 0 until fields.length()) {
                                            val o = fields.optJSONObject(j) ?: continue
                                            add(ConfirmDisplayItem(o.optString("label"), o.optString("value")))
                                        }
                                    }
                                },
                                options = parseOptions(block),
                                state = block.optString("state").ifBlank { "pending" },
                            )
                            awaitingExecResult = true
                        }
                        "tool" -> {
                            val state = block.optString("state")
                            val isToolDone = state in setOf("success", "error")
                            // An unfinished tool block leaves the flag set, so a finished block
                            // that arrives later after the same approval still counts as its
                            // result.
                            if (awaitingExecResult && isToolDone) {
                                markSection("exec")
                                // 紧随确认卡之后完成的 tool 块视为执行结果。
                                execResults += ExecResult(state == "success", "", block.optString("title"), block.optString("summary"))
                                awaitingExecResult = false
                            } else {
                                markSection("trace")
                                val arguments = block.optJSONObject("input")?.toString() ?: ""
                                toolTraces += ToolTraceEntry(
                                    name = block.optString("title"),
                                    arguments = arguments,
                                    // 未完成时 summary 为 null；success/error 携带摘要。
                                    result = if (isToolDone) block.optString("summary") else null,
                                    blockId = block.optString("id"),
                                )
                            }
                        }
                        "image" -> {
                            markSection("media")
                            val url = block.optString("url")
                            if (url.isNotEmpty()) imageUrls += url
                        }
                        "table" -> {
                            markSection("media")
                            // Missing headers give an empty list, so the table is skipped, though
                            // "media" has already been marked.
                            val headers = block.optJSONArray("headers")?.toStringList() ?: emptyList()
                            val rows = buildList {
                                val rs = block.optJSONArray("rows")
                                if (rs != null) {
                                    for (j in 0 until rs.length()) add(rs.optJSONArray(j)?.toStringList() ?: emptyList())
                                }
                            }
                            if (headers.isNotEmpty()) {
                                tables += AgentTable(
                                    headers = headers,
                                    rows = rows,
                                    caption = block.optString("caption"),
                                    total = if (block.has("total")) block.optInt("total") else null,
                                )
                            }
                        }
                    }
                }

                ChatMessage(
                    type = ChatMessage.Type.TEXT,
                    text = texts.joinToString("\n\n"),
                    isUser = false,
                    messageId = entityJson.optString("MessageId").ifBlank { entityJson.optString("messageId") }.ifBlank { null },
                    confirms = confirmCards,
                    executions = execResults,
                    toolTrace = toolTraces,
                    planSteps = planSteps,
                    imageUrls = imageUrls,
                    tables = tables,
                    sectionOrder = sections,
                )
            } catch (_: Exception) {
                null
            }
        }

        /** 递归把键名首字母转为小写。 */
        @Throws(JSONException::class)
        private fun normalize(o: JSONObject): JSONObject = JSONObject().apply {
            // Only the first character of each key is lowercased, so "MessageId" becomes
            // "messageId". If two keys map to the same name, the later put overwrites the earlier
            // one. Nested objects and arrays are rebuilt recursively, and other values are copied
            // as they are.
            val keys = o.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = o.opt(key)
                put(
                    key.replaceFirstChar { it.lowercaseChar() },
                    when (value) {
                        is JSONObject -> normalize(value)
                        is JSONArray -> normalizeArray(value)
                        else -> value
                    },
                )
            }
        }

        @Throws(JSONException::class)
        private fun normalizeArray(arr: JSONArray): JSONArray = JSONArray().apply {
            // Element order is kept, and objects nested at any depth inside arrays are normalized
            // as well.
            for (i in 0 until arr.length()) {
                when (val value = arr.opt(i)) {
                    is JSONObject -> put(normalize(value))
                    is JSONArray -> put(normalizeArray(value))
                    else -> put(value)
                }
            }
        }

        /**
         * A public entry point that applies the same recursive key normalization to an arbitrary
         * object.
         */
        @Throws(JSONException::class)
        fun normalized(json: JSONObject): JSONObject = normalize(json)
    }
}

/** Each element as text, in order; a missing or null element reads as "". */
private fun JSONArray.toStringList(): List<String> = List(length()) { optString(it) }
