package ralvelin.mobile

import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ralvelin.mobile.ai.AgentBlockPipeline
import ralvelin.mobile.ai.AgentStreamClient
import ralvelin.mobile.assistant.model.AgentTable
import ralvelin.mobile.assistant.model.ConfirmCard
import ralvelin.mobile.assistant.model.ExecResult
import ralvelin.mobile.assistant.model.PlanStep
import ralvelin.mobile.assistant.model.ToolTraceEntry
import ralvelin.mobile.data.LoginUser
import ralvelin.mobile.data.UserSession
import stubs.Agent
import stubs.StandIns

/** The rules under the chat's jobs: the SSE stream, the block pipeline and the decision endpoints. */
@RunWith(RobolectricTestRunner::class)
class AgentRulesTest {
    @Before
    fun setUp() = AppRun.reset()

    /** Writes each callback as one line, in order. */
    private class Recorder : AgentBlockPipeline.Listener {
        // Callbacks append here in arrival order, so one extra or missing callback fails a test.
        val events = mutableListOf<String>()
        override fun onSessionId(id: String?) { events += "session" }
        override fun onMessageId(id: String?) { events += "message $id" }
        override fun onText(text: String) { events += "text $text" }
        // A null result prints as "null" and empty arguments leave two spaces, as in "trace x
        // null".
        override fun onToolTrace(entry: ToolTraceEntry) { events += "trace ${entry.name} ${entry.arguments} ${entry.result}" }
        override fun onPlanSteps(steps: List<PlanStep>) { events += "plan ${steps.map { it.title }}" }
        // Prints the card's title, then each display item's value, then each option id.
        override fun onConfirmCard(card: ConfirmCard) { events += "card ${card.title} ${card.displayItems.map { it.value }} ${card.options.map { it.id }}" }
        override fun onExecResult(exec: ExecResult) { events += "exec ${exec.ok} ${exec.title}" }
        override fun onImage(url: String, caption: String) { events += "image $url" }
        override fun onTable(table: AgentTable) { events += "table ${table.headers} ${table.rows} ${table.total}" }
        override fun onThinkingStopped() { events += "thinking stopped" }
        override fun onCancelled() { events += "cancelled" }
        override fun onError(message: String) { events += "error $message" }
        override fun onTurnFinished(error: String?) { events += "finished $error" }
    }

    /**
     * The minimal upsert header: the pipeline tracks blocks by id and compares rev, and the
     * default rev of 1 lets a first upsert pass.
     */
    private fun block(id: String, type: String, rev: Int = 1) = JSONObject().put("id", id).put("type", type).put("rev", rev)

    @Test
    fun theStreamIsParsedIntoCallbacksInOrder() {
        UserSession.update(AppRun.app, LoginUser(token = "tok-1"))
        val recorder = Recorder()
        AgentStreamClient.stream("帮我删除草稿", null, false, recorder)
        // The 11 events are the ten listed below plus the card, which is checked on its own
        // because one of its values varies.
        AppRun.waitUntil { recorder.events.size >= 11 }
        // Runs are numbered, so the n-th run's message id is "msg-n".
        val n = Agent.runs.size
        // The card arrives after both text events, at index 8; removing it leaves ten fixed
        // events.
        val card = recorder.events.removeAt(8)
        // The card's first value is the request and the second starts with "session-"; only those
        // fixed ends are compared.
        assertTrue(card.startsWith("card 确认操作 [帮我删除草稿, session-") && card.endsWith("] [confirm, cancel]"))
        // The plan stops thinking even with traces off. The tool gives two traces: first with a
        // null result while it runs, then with its result. "finished null" comes twice.
        assertEquals(listOf(
            "session", "message msg-$n",
            "plan [理解请求, 答复]", "thinking stopped",
            "trace lookup {\"query\":\"帮我删除草稿\"} null",
            "trace lookup {\"query\":\"帮我删除草稿\"} 请求共 6 个字",
            "text 已收到：", "text 帮我删除草稿",
            "finished null", "finished null"), recorder.events)
        // The trace flag passed to stream reaches the request body as ShowTrace.
        assertEquals(false, Agent.runs.last().getBoolean("ShowTrace"))
    }

    @Test
    fun aStreamWithoutALoginFailsBeforeConnecting() {
        val recorder = Recorder()
        AgentStreamClient.stream("你好", null, false, recorder)
        AppRun.waitUntil { recorder.events.isNotEmpty() }
        // With no token the only callback is onError; no onTurnFinished follows.
        assertTrue(recorder.events.single().startsWith("error 尚未登录"))
        assertTrue(StandIns.requests.isEmpty())
    }

    /**
     * The decision calls run inside runBlocking; the stream must finish first so that the approval
     * exists.
     */
    @Test
    fun decisionsAnswerOnceThenReportExpiryAndUnknownIdsFail() = runBlocking {
        UserSession.update(AppRun.app, LoginUser(token = "tok-1"))
        val recorder = Recorder()
        AgentStreamClient.stream("提交申请", null, false, recorder)
        AppRun.waitUntil { "finished null" in recorder.events }
        val n = Agent.runs.size

        // Confirming the run's own approval succeeds and returns the continue prompt plus the
        // updated message entity.
        val ok = AgentStreamClient.confirmExecution("msg-$n", "approval-$n", "confirm")
        assertTrue(ok.ok)
        assertEquals("操作已完成，请汇报结果", ok.continuePrompt)
        // The rebuilt message keeps the id, marks the approval confirmed and gains one execution
        // titled from the request.
        val rebuilt = AgentBlockPipeline.buildMessageFromEntity(ok.entityJson!!)!!
        assertEquals("msg-$n", rebuilt.messageId)
        assertEquals("confirmed", rebuilt.confirms.single().state)
        assertEquals("执行：提交申请", rebuilt.executions.single().title)

        // A second decision on the same approval fails with CONFIRM_EXPIRED, so each approval can
        // be answered only once.
        val again = AgentStreamClient.cancelExecution("msg-$n", "approval-$n")
        assertFalse(again.ok)
        assertEquals("CONFIRM_EXPIRED", again.code)
        assertEquals("该确认已处理，请重新发起", again.message)

        val unknown = AgentStreamClient.confirmExecution("msg-none", "approval-none")
        // An unknown pair fails with an empty code, which tells it apart from the expiry.
        assertEquals("" to "未找到待确认的操作", unknown.code to unknown.message)

        AppRun.forgetSessionInMemory()
        // With the session dropped, the decision fails with the not-logged-in message.
        assertEquals("尚未登录", AgentStreamClient.confirmExecution("msg-$n", "approval-$n").message)
    }

    @Test
    fun upsertsPassOnlyWithAHigherRevisionAndTextBlocksAreSeparated() {
        val recorder = Recorder()
        // The first constructor argument decides whether traces stop thinking; it is false here.
        val pipeline = AgentBlockPipeline(false, recorder)
        // rev 2 passes and emits the plan followed by one thinking stop.
        pipeline.onBlockUpsert(block("p", "plan", 2).put("steps", JSONArray().put(JSONObject().put("title", "a"))))
        // An equal revision is dropped, even though its content differs.
        pipeline.onBlockUpsert(block("p", "plan", 2))
        // A lower revision is dropped too.
        pipeline.onBlockUpsert(block("p", "plan", 1))
        // A block without an id emits nothing.
        pipeline.onBlockUpsert(JSONObject().put("type", "plan"))
        // Deltas for one text block pass through as they are. A delta for a new block id first
        // emits a "\n\n" separator, so A then B gives a1, a2, "\n\n", b1.
        for ((id, delta) in listOf("A" to "a1", "A" to "a2", "B" to "b1")) {
            pipeline.onBlockDelta(JSONObject().put("id", id).put("field", "text").put("delta", delta))
        }
        // A delta to a field other than text emits nothing.
        pipeline.onBlockDelta(JSONObject().put("id", "C").put("field", "title").put("delta", "x"))
        // An upsert repeating text that block B already streamed emits nothing new. Block D is
        // new, so it gets a separator before "d".
        pipeline.onBlockUpsert(block("B", "text").put("text", "b1"))
        pipeline.onBlockUpsert(block("D", "text").put("text", "d"))
        assertEquals(listOf("plan [a]", "thinking stopped", "text a1", "text a2", "text \n\n", "text b1", "text \n\n", "text d"),
            recorder.events)
    }

    @Test
    fun aFinishedToolAfterAnApprovalIsItsResultOnceAndOthersAreTraces() {
        val recorder = Recorder()
        // With the flag true, the first trace is followed by a thinking stop.
        val pipeline = AgentBlockPipeline(true, recorder)
        // A running tool seen before any approval is a trace; its input object becomes the
        // arguments string, and the result is null.
        pipeline.onBlockUpsert(block("t1", "tool").put("state", "running").put("title", "find").put("input", JSONObject().put("q", 1)))
        // The non-object field "x" is skipped. The option with an empty label and no id is
        // dropped, and the option with only a label uses that label as its id, giving [ok, 否].
        pipeline.onBlockUpsert(block("a", "approval").put("title", "审批")
            .put("fields", JSONArray().put(JSONObject().put("label", "金额").put("value", "9")).put("x"))
            .put("options", JSONArray().put(JSONObject().put("id", "ok")).put(JSONObject().put("label", "")).put(JSONObject().put("label", "否"))))
        // The first finished tool after the approval becomes its ExecResult, titled from the
        // tool's title; it is not reported as a trace.
        pipeline.onBlockUpsert(block("t2", "tool").put("state", "success").put("title", "pay").put("summary", "done"))
        // The higher revision passes the rev check but emits nothing, because the approval already
        // has its result.
        pipeline.onBlockUpsert(block("t2", "tool", 2).put("state", "success").put("title", "pay"))
        // A later tool, even one that ended in error, is an ordinary trace whose summary stands as
        // its result.
        pipeline.onBlockUpsert(block("t3", "tool").put("state", "error").put("title", "log").put("summary", "bad"))
        assertEquals(listOf("trace find {\"q\":1} null", "thinking stopped", "card 审批 [9] [ok, 否]", "exec true pay",
            "trace log  bad"), recorder.events)
    }

    @Test
    fun tracesStopThinkingOnlyWhenShownAndEmptyMediaIsDropped() {
        val recorder = Recorder()
        val pipeline = AgentBlockPipeline(false, recorder)
        // With the flag false, this trace is emitted but does not stop thinking.
        pipeline.onBlockUpsert(block("t", "tool").put("state", "running").put("title", "x"))
        // An image with no url is dropped.
        pipeline.onBlockUpsert(block("i", "image"))
        // A table with rows but no headers emits nothing.
        pipeline.onBlockUpsert(block("tb", "table").put("rows", JSONArray().put(JSONArray().put("1"))))
        assertFalse("thinking stopped" in recorder.events)
        // Headers are turned into strings (2 becomes "2"), a JSON null cell stays null, and the
        // non-array row becomes an empty row. This table emits and then stops thinking.
        pipeline.onBlockUpsert(block("tb", "table", 2).put("headers", JSONArray().put("名称").put(2))
            .put("rows", JSONArray().put(JSONArray().put("a").put(JSONObject.NULL)).put("bad")).put("total", 5))
        assertEquals(listOf("trace x  null", "table [名称, 2] [[a, null], []] 5", "thinking stopped"), recorder.events)
    }

    @Test
    fun messageEndReportsAnErrorOnlyForTheErrorStatus() {
        val recorder = Recorder()
        val pipeline = AgentBlockPipeline(false, recorder)
        // An error status reports the error object's message.
        pipeline.onMessageEvent("message.end", JSONObject().put("status", "error").put("error", JSONObject().put("message", "超时")))
        // An error status with no message falls back to a default text.
        pipeline.onMessageEvent("message.end", JSONObject().put("status", "error"))
        // Any other status finishes with null, even when an error object is present.
        pipeline.onMessageEvent("message.end", JSONObject().put("status", "done").put("error", JSONObject().put("message", "x")))
        // message.start emits nothing.
        pipeline.onMessageEvent("message.start", JSONObject())
        assertEquals(listOf("finished 超时", "finished 本轮处理失败", "finished null"), recorder.events)
    }

    @Test
    fun anEntityRebuildsTheMessageWithTheStreamsRules() {
        // A stored entity uses capitalised keys, unlike stream blocks, but it goes through the
        // same rules.
        val entity = JSONObject().put("MessageId", "m1").put("Blocks", JSONArray()
            .put(JSONObject().put("Type", "text").put("Text", "一"))
            .put(JSONObject().put("Type", "tool").put("Id", "t0").put("State", "running").put("Title", "find"))
            .put(JSONObject().put("Type", "plan").put("Steps", JSONArray().put(JSONObject().put("Title", "旧"))))
            .put(JSONObject().put("Type", "approval").put("Id", "a").put("State", "canceled"))
            .put(JSONObject().put("Type", "tool").put("Id", "t1").put("State", "running"))
            .put(JSONObject().put("Type", "tool").put("Id", "t2").put("State", "error").put("Title", "pay").put("Summary", "余额不足"))
            .put(JSONObject().put("Type", "plan").put("Steps", JSONArray().put(JSONObject().put("Title", "新"))))
            .put(JSONObject().put("Type", "text").put("Text", "二"))
            .put(JSONObject().put("Type", "image").put("Url", "https://img.example/1.png")))
        val message = AgentBlockPipeline.buildMessageFromEntity(entity)!!
        assertEquals("m1", message.messageId)
        assertFalse(message.isUser)
        // Text blocks are joined with "\n\n".
        assertEquals("一\n\n二", message.text)
        // Sections are ordered by the first block of each kind: t0 gives trace, the approval gives
        // confirm, t2 gives exec, and the image gives media.
        assertEquals(listOf("text", "trace", "plan", "confirm", "exec", "media"), message.sectionOrder)
        // A later plan replaces an earlier one.
        assertEquals(listOf("新"), message.planSteps.map { it.title })
        assertEquals("canceled", message.confirms.single().state)
        // Running tools stay traces with null results, even t1, which comes after the approval.
        assertEquals(listOf("t0" to null, "t1" to null), message.toolTrace.map { it.blockId to it.result })
        // The failed tool after the approval becomes its ExecResult with ok false, the tool's
        // title and its summary.
        assertEquals(ExecResult(false, "", "pay", "余额不足"), message.executions.single())
        assertEquals(listOf("https://img.example/1.png"), message.imageUrls)
        // An entity without Blocks gives null.
        assertNull(AgentBlockPipeline.buildMessageFromEntity(JSONObject().put("MessageId", "m2")))
    }
}
