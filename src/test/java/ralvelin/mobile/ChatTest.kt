package ralvelin.mobile

import android.Manifest
import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper
import android.graphics.drawable.LayerDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.shape.MaterialShapeDrawable
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import ralvelin.mobile.ai.AgentStreamClient
import ralvelin.mobile.assistant.ChatFragment
import ralvelin.mobile.player.AudioPlayer
import stubs.Agent

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() = AppRun.reset()

    /**
     * The chat fragment's list appears only after the looper runs, so the helper waits for it.
     */
    private fun open(login: String = """{"Id":7,"Token":"tok-1","CompanyId":42}""") {
        activity = AppRun.launch().get()
        AppRun.login(activity, login)
        AppRun.bridge(activity).aiAssistant("")
        AppRun.waitUntil { activity.findViewById<View>(R.id.rvMessages) != null }
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private val send get() = view<Button>(R.id.btnSend)
    private val list get() = view<RecyclerView>(R.id.rvMessages)

    /** Lays the list out at once, without running the looper, so rows show what is bound now. */
    private fun row(position: Int): View {
        // A 20000-pixel-high exact layout attaches every row of these short chats;
        // findViewHolderForAdapterPosition gives null for a row that is not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Opens the chat with the microphone allowed and switches it to hold-to-talk. */
    private fun openInVoiceMode() {
        open()
        // The microphone is granted before switching modes, so a press records instead of asking
        // for permission.
        AppRun.grant(Manifest.permission.RECORD_AUDIO)
        view<ImageButton>(R.id.btnToggleMode).performClick()
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()
    private fun shown(row: View, id: Int) = row.findViewById<View>(id).visibility == View.VISIBLE

    private fun type(text: String) {
        view<EditText>(R.id.etInput).setText(text)
        send.performClick()
    }

    /**
     * The button reads "停止" while a turn streams.
     */
    private fun awaitReply() = AppRun.waitUntil { send.text == "发送" }

    /**
     * Reads a private field of the single ChatFragment by reflection.
     */
    private fun fragmentField(name: String): Any? = ChatFragment::class.java.getDeclaredField(name)
        .apply { isAccessible = true }.get(activity.supportFragmentManager.fragments.single { it is ChatFragment })

    // 15. Send text

    @Test
    fun sendShowsTheUserBubbleThenOneAiBubbleThatThinksThenStreamsTheReply() {
        open()
        type("你好")
        assertEquals("你好", text(row(0), R.id.tvUserText))
        // Before any reply arrives, the AI row shows the thinking placeholder.
        assertEquals("AI 思考中…", text(row(1), R.id.tvAiText))
        awaitReply()
        // Still two rows: the reply fills the same AI bubble instead of adding a new one.
        assertEquals(2, list.adapter!!.itemCount)
        val ai = row(1)
        assertEquals("已收到：你好", text(ai, R.id.tvAiText))
        val steps = ai.findViewById<LinearLayout>(R.id.llPlanSteps)
        assertEquals(2, steps.childCount)
        assertEquals("步骤 1 · 理解请求", text(steps.getChildAt(0), R.id.tvStepTitle))
        // Traces are hidden until the switch is turned on.
        assertFalse(shown(ai, R.id.tvAiTrace))

        // The first run sends a null SessionId; the second reuses the id the stream returned, and
        // the header shows its last eight characters.
        assertTrue(Agent.runs.last().isNull("SessionId"))
        type("再见")
        awaitReply()
        val reused = Agent.runs.last().getString("SessionId")
        assertEquals("会话 ····${reused.takeLast(8)}", view<TextView>(R.id.tvSession).text.toString())
        assertEquals("已收到：再见", text(row(3), R.id.tvAiText))

        val runs = Agent.runs.size
        // Input that is only whitespace sends nothing and adds no row.
        type("   ")
        AppRun.idle()
        assertEquals(4, list.adapter!!.itemCount)
        assertEquals(runs, Agent.runs.size)
    }

    @Test
    fun aStreamErrorEndsTheBubbleWithAWarning() {
        open()
        // The session is dropped after opening, so the stream fails and the bubble ends with the
        // warning sign and the login error.
        AppRun.forgetSessionInMemory()
        type("你好")
        awaitReply()
        assertTrue(text(row(1), R.id.tvAiText).startsWith("\u26A0\uFE0F 尚未登录"))
    }

    // 16. Stop

    @Test
    fun stopEndsTheStreamAndTheBubbleShowsTheStoppedNotice() {
        open()
        type("你好")
        // While streaming, the send button stops the turn and turns back into send at once.
        assertEquals("停止", send.text.toString())
        send.performClick()
        assertEquals("发送", send.text.toString())
        // Gives background work time before idling the main looper, so that the stopped state
        // reaches the bubble.
        Thread.sleep(300)
        AppRun.idle()
        assertEquals("（已停止）", text(row(1), R.id.tvAiText))
    }

    // 17. Confirm cards

    private fun cardAfter(request: String): View {
        type(request)
        awaitReply()
        val cards = row(1).findViewById<LinearLayout>(R.id.llConfirms)
        assertEquals(1, cards.childCount)
        return cards.getChildAt(0)
    }

    @Test
    fun executingACardShowsTheResultAndStreamsTheContinuePrompt() {
        open()
        val card = cardAfter("请创建一个订单")
        assertEquals("待确认：确认操作", text(card, R.id.tvConfirmTitle))
        val args = card.findViewById<LinearLayout>(R.id.llConfirmArgs)
        assertEquals(2, args.childCount)
        // The first argument row is a label and value pair; its value is the request.
        assertEquals("请创建一个订单", ((args.getChildAt(0) as LinearLayout).getChildAt(1) as TextView).text)
        assertTrue(shown(card, R.id.llConfirmBtns))

        // Executing confirms the approval. The assertions that follow show the message rebuilt in
        // place and a third row streaming the continue prompt.
        card.findViewById<View>(R.id.btnConfirmExecute).performClick()
        AppRun.waitUntil { list.adapter!!.itemCount == 3 }
        val rebuilt = row(1)
        val done = rebuilt.findViewById<LinearLayout>(R.id.llConfirms).getChildAt(0)
        assertEquals("已执行", text(done, R.id.tvConfirmDone))
        assertFalse(shown(done, R.id.llConfirmBtns))
        val exec = rebuilt.findViewById<LinearLayout>(R.id.llExecutions).getChildAt(0)
        // The execution line adds a success prefix to the title taken from the request.
        assertEquals("✅ 执行成功：执行：请创建一个订单", text(exec, R.id.tvExecTitle))
        awaitReply()
        assertEquals("已收到：操作已完成，请汇报结果", text(row(2), R.id.tvAiText))
    }

    @Test
    fun cancellingACardShowsItCancelled() {
        open()
        cardAfter("删除草稿").findViewById<View>(R.id.btnConfirmCancel).performClick()
        // Cancelling adds no execution and no row; only the card's buttons go away.
        AppRun.waitUntil { !shown(row(1).findViewById<LinearLayout>(R.id.llConfirms).getChildAt(0), R.id.llConfirmBtns) }
        val card = row(1).findViewById<LinearLayout>(R.id.llConfirms).getChildAt(0)
        assertEquals("已取消", text(card, R.id.tvConfirmDone))
        assertEquals(0, row(1).findViewById<LinearLayout>(R.id.llExecutions).childCount)
        assertEquals(2, list.adapter!!.itemCount)
    }

    @Test
    fun aCardDecidedElsewhereShowsAsDoneAndToasts() {
        open()
        val card = cardAfter("提交报销单")
        val n = Agent.runs.size
        // Cancels the approval directly through the client first, so the later tap meets the
        // expired case. The card then shows as cancelled and the server's message is toasted.
        assertTrue(runBlocking { AgentStreamClient.cancelExecution("msg-$n", "approval-$n") }.ok)
        card.findViewById<View>(R.id.btnConfirmExecute).performClick()
        AppRun.waitUntil { ShadowToast.getTextOfLatestToast() == "该确认已处理，请重新发起" }
        val expired = row(1).findViewById<LinearLayout>(R.id.llConfirms).getChildAt(0)
        assertFalse(shown(expired, R.id.llConfirmBtns))
        assertEquals("已取消", text(expired, R.id.tvConfirmDone))
    }

    // 18. Modify

    @Test
    fun modifySwitchesToTextInputAndFocusesIt() {
        open()
        val card = cardAfter("修改收货地址")
        // Switching to voice hides the text input.
        view<ImageButton>(R.id.btnToggleMode).performClick()
        assertEquals(View.GONE, view<EditText>(R.id.etInput).visibility)
        // Modify brings text input back and focuses it.
        card.findViewById<View>(R.id.tvModifyParams).performClick()
        assertEquals(View.VISIBLE, view<EditText>(R.id.etInput).visibility)
        assertEquals(View.GONE, view<Button>(R.id.btnHoldTalk).visibility)
        assertTrue(view<EditText>(R.id.etInput).isFocused)
    }

    // 19. New session

    @Test
    fun newSessionClearsTheListAndTheSession() {
        open()
        type("你好")
        awaitReply()
        // A new session empties the list and resets the header, so the next request is sent
        // without a SessionId.
        view<TextView>(R.id.btnNewSession).performClick()
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(View.VISIBLE, view<TextView>(R.id.tvEmpty).visibility)
        assertEquals("会话：未开始", view<TextView>(R.id.tvSession).text.toString())
        assertEquals("已开始新会话", ShadowToast.getTextOfLatestToast())
        type("再问一次")
        awaitReply()
        assertTrue(Agent.runs.last().isNull("SessionId"))
    }

    // 20. Trace switch

    @Test
    fun theTraceSwitchShowsToolTracesFoldsThemAndIsKept() {
        open()
        val switch = view<TextView>(R.id.swShowTrace)
        switch.performClick()
        // The switch shows that it is on by underlining its text.
        assertTrue(switch.paintFlags and Paint.UNDERLINE_TEXT_FLAG != 0)
        type("查询库存")
        // With traces on, the fresh bubble holds no placeholder, apart from a possible "▌" cursor.
        assertEquals("", text(row(1), R.id.tvAiText).removeSuffix("▌"))
        awaitReply()
        val ai = row(1)
        assertEquals("工具调用（1）", text(ai, R.id.tvAiTrace))
        // The detail line numbers each call, shows its arguments, then its result after an arrow.
        assertEquals("1. lookup({\"query\":\"查询库存\"})\n→ 请求共 4 个字", text(ai, R.id.tvAiTraceDetail))
        // Tapping the trace header folds the detail, and tapping it again unfolds it.
        ai.findViewById<View>(R.id.tvAiTrace).performClick()
        assertFalse(shown(ai, R.id.tvAiTraceDetail))
        ai.findViewById<View>(R.id.tvAiTrace).performClick()
        assertTrue(shown(ai, R.id.tvAiTraceDetail))

        // The switch is kept in the agent_chat preferences, so a reopened chat shows traces
        // without touching it.
        assertTrue(activity.getSharedPreferences("agent_chat", Context.MODE_PRIVATE).getBoolean("showTrace", false))
        open()
        type("查询库存")
        awaitReply()
        assertTrue(shown(row(1), R.id.tvAiTrace))
        // Turning the switch off hides traces on rows that are already shown.
        view<TextView>(R.id.swShowTrace).performClick()
        assertFalse(shown(row(1), R.id.tvAiTrace))
    }

    // 21. Voice

    private fun touch(action: Int, y: Float = 10f) {
        val now = SystemClock.uptimeMillis()
        // Every touch lands at x=10; only y varies, so a negative y is a slide upward off the
        // button.
        view<Button>(R.id.btnHoldTalk).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, y, 0))
    }

    /**
     * Moves the main looper's clock forward, which drives the countdown and the press duration.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Holds the button for [ms], the recording saying [words] (Robolectric's recorder writes no sound). */
    private fun speak(words: String, ms: Long) {
        touch(MotionEvent.ACTION_DOWN)
        (fragmentField("voiceFile") as File).writeText(words)
        advance(ms)
        touch(MotionEvent.ACTION_UP)
    }

    @Test
    fun holdToTalkRecordsTranscribesAndSendsTheTranscript() {
        open()
        view<ImageButton>(R.id.btnToggleMode).performClick()
        assertEquals(View.VISIBLE, view<Button>(R.id.btnHoldTalk).visibility)
        assertEquals(View.GONE, send.visibility)

        // The first press, made without the microphone permission, only requests it and creates no
        // voice file.
        touch(MotionEvent.ACTION_DOWN)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertNull(fragmentField("voiceFile"))

        AppRun.grant(Manifest.permission.RECORD_AUDIO)
        touch(MotionEvent.ACTION_DOWN)
        assertEquals(View.VISIBLE, view<View>(R.id.recordingOverlay).visibility)
        // The countdown starts at 00:60 and reads 00:59 after 1.5 seconds.
        assertEquals("00:60", view<TextView>(R.id.tvRecordingCountdown).text.toString())
        (fragmentField("voiceFile") as File).writeText("明天上午开会")
        advance(1500)
        assertEquals("00:59", view<TextView>(R.id.tvRecordingCountdown).text.toString())
        touch(MotionEvent.ACTION_UP)
        assertEquals(View.GONE, view<View>(R.id.recordingOverlay).visibility)
        // The user bubble shows a placeholder until transcription returns; the AI row follows
        // after that.
        assertEquals("正在转写…", text(row(0), R.id.tvUserTranscript))
        AppRun.waitUntil { list.adapter!!.itemCount == 2 }
        assertEquals("明天上午开会", text(row(0), R.id.tvUserTranscript))
        awaitReply()
        assertEquals("已收到：明天上午开会", text(row(1), R.id.tvAiText))
    }

    @Test
    fun slidingOffCancelsAndAShortPressIsRefused() {
        openInVoiceMode()
        touch(MotionEvent.ACTION_DOWN)
        advance(1500)
        // Sliding up to y=-40 switches to the cancel hint, and releasing there toasts that sending
        // was cancelled.
        touch(MotionEvent.ACTION_MOVE, y = -40f)
        assertEquals("松开手指，取消发送", view<TextView>(R.id.tvRecordingHint).text.toString())
        touch(MotionEvent.ACTION_UP)
        assertEquals("已取消发送", ShadowToast.getTextOfLatestToast())

        // A 500 ms press is refused as too short and adds no row.
        speak("太短", 500)
        assertEquals("说话时间太短", ShadowToast.getTextOfLatestToast())
        assertEquals(0, list.adapter!!.itemCount)
    }

    @Test
    fun aFailedTranscriptionMarksTheBubbleAndSaysWhy() {
        openInVoiceMode()
        // With no session, transcription fails: the bubble is marked as failed, the reason is
        // toasted, and no AI row is added.
        AppRun.forgetSessionInMemory()
        speak("没有登录", 1500)
        AppRun.waitUntil { text(row(0), R.id.tvUserTranscript) == "转写失败" }
        assertEquals("未登录，无法使用语音识别", ShadowToast.getTextOfLatestToast())
        assertEquals(1, list.adapter!!.itemCount)
    }

    // 22. Voice playback

    @Test
    fun tappingAVoiceBubblePlaysItAndTappingAgainStopsIt() {
        openInVoiceMode()
        speak("播放测试", 2000)
        AppRun.waitUntil { list.adapter!!.itemCount == 2 }
        awaitReply()
        val player = fragmentField("player") as AudioPlayer

        // The first tap fails because the shadow player has no media info for the file yet.
        row(0).performClick()
        assertEquals("播放失败，文件可能已损坏", ShadowToast.getTextOfLatestToast())

        val path = (fragmentField("messages") as List<*>).filterIsInstance<ralvelin.mobile.assistant.model.ChatMessage>()
            .first().audioFile!!.absolutePath
        // Registers a 2000 ms duration for the recording's path, so that playback can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(2000, 0))
        row(0).performClick()
        assertEquals(AudioPlayer.State.PLAYING, player.state)
        assertEquals(path, player.currentFilePath)
        // Tapping the playing bubble again stops it.
        row(0).performClick()
        assertEquals(AudioPlayer.State.IDLE, player.state)
    }

    // 23. Skin colours

    /** The tints of the shapes a MaterialButton's background is made of. */
    private fun tints(drawable: Drawable?): List<Int> = when (drawable) {
        is MaterialShapeDrawable -> listOfNotNull(drawable.tintList?.defaultColor)
        is LayerDrawable -> (0 until drawable.numberOfLayers).flatMap { tints(drawable.getDrawable(it)) }
        is DrawableWrapper -> tints(drawable.drawable)
        else -> emptyList()
    }

    @Test
    fun theLoginsSkinColourPaintsTheButtonsAndABadOneFallsBack() {
        // The login's SkinMainColor colours the new-session text and tints the hold-to-talk
        // button.
        open("""{"Token":"tok-1","SkinMainColor":"#FF5722"}""")
        assertEquals(0xFFFF5722.toInt(), view<TextView>(R.id.btnNewSession).currentTextColor)
        assertTrue(0xFFFF5722.toInt() in tints(view<Button>(R.id.btnHoldTalk).background))

        AppRun.forgetSessionInMemory()
        // A value that is not a valid colour falls back to record_start.
        open("""{"Token":"tok-1","SkinMainColor":"abc"}""")
        assertEquals(activity.getColor(R.color.record_start), view<TextView>(R.id.btnNewSession).currentTextColor)
    }
}
