/*
 * Runs a chat screen where the user sends typed text or hold-to-talk recordings to an agent and
 * watches each reply stream in. A typed message, or a recording once it is transcribed, is
 * appended to the list and starts a stream. The stream's listener callbacks keep rewriting one
 * placeholder AI message in place, found through streamMsg and streamMsgIndex. stopStream and
 * finishStreamMessage close that placeholder, and an identity check on the stream handle drops end
 * callbacks from a stream that is no longer current. Confirm cards inside a reply call back here
 * to confirm or cancel on the server, which may replace the bubble and continue streaming. The
 * messages list and the adapter are kept in step position by position, and the session id returned
 * by one stream is reused for the next.
 */
package ralvelin.mobile.assistant

import android.Manifest
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.graphics.toColorInt
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.coroutines.launch
import ralvelin.mobile.R
import ralvelin.mobile.ai.AgentBlockPipeline
import ralvelin.mobile.ai.AgentStreamClient
import ralvelin.mobile.asr.cloud.SaasAsrProxy
import ralvelin.mobile.assistant.adapter.ChatAdapter
import ralvelin.mobile.assistant.model.AgentTable
import ralvelin.mobile.assistant.model.ChatMessage
import ralvelin.mobile.assistant.model.ConfirmCard
import ralvelin.mobile.assistant.model.ExecResult
import ralvelin.mobile.assistant.model.PlanStep
import ralvelin.mobile.assistant.model.ToolTraceEntry
import ralvelin.mobile.data.UserSession
import ralvelin.mobile.databinding.FragmentChatBinding
import ralvelin.mobile.player.AudioPlayer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ChatFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; binding throws outside that window, so
     * late stream callbacks check _binding first and coroutines run in the view lifecycle scope.
     */
    private var _binding: FragmentChatBinding? = null
    private val binding get() = _binding!!

    private lateinit var adapter: ChatAdapter
    /**
     * Mirrors the adapter's contents position for position; every add or replace here is paired
     * with adapter.addMessage or updateMessage at the same index, which keeps stored indexes
     * valid.
     */
    private val messages = mutableListOf<ChatMessage>()
    /**
     * Main-thread handler whose pending callbacks are all cleared in onDestroyView.
     */
    private val handler = Handler(Looper.getMainLooper())

    // 录音相关
    private var recorder: MediaRecorder? = null
    /**
     * Set only after the recorder has started; stopVoiceRecording reads it, then clears it, and
     * deletes the file whenever the recording is discarded.
     */
    private var voiceFile: File? = null
    /**
     * Taken from elapsedRealtime, so the measured duration is not affected by wall-clock changes.
     */
    private var voiceStartMs: Long = 0L
    /**
     * Set by dragging off the button or by ACTION_CANCEL; reset by startVoiceRecording and
     * resetHoldTalkUI, and read once in stopVoiceRecording.
     */
    private var voiceCancelRequested = false

    // 播放
    private val player = AudioPlayer()

    // 流式输出
    private var streamHandle: AgentStreamClient.StreamHandle? = null
    /**
     * -1 means no placeholder is open; together with streamMsg it is the target of
     * updateStreamMsg, and finishStreamMessage clears both together.
     */
    private var streamMsgIndex: Int = -1
    /**
     * Latest version of the placeholder; ChatMessage is rebuilt with copy on each update, so this
     * reference and messages[streamMsgIndex] are replaced together.
     */
    private var streamMsg: ChatMessage? = null
    /** 当前轮 messageId，用于 confirm 请求 */
    private var currentMessageId: String? = null

    // 会话 id（由 onSessionId 回填，下一轮复用）
    private var sessionId: String? = null

    // 开关（SharedPreferences 持久）
    private var showTrace = false

    // 皮肤颜色
    private var skinMainColor: Int = 0
    /**
     * Parsed once in initSkinColors before the adapter is built, because the adapter receives both
     * colors at construction.
     */
    private var skinSecondaryColor: Int = 0

    // 录音倒计时
    private var countdownHandler: Handler? = null
    private var countdownRunnable: Runnable? = null
    /**
     * Counts down from countdownMaxSec one step per second while recording.
     */
    private var countdownRemainingSec = 60
    private val countdownMaxSec = 60
    /**
     * Because 60 - 58 = 2, the tick that lowers the remaining count to 2 stops the recording, 58
     * seconds after it started.
     */
    private val countdownAutoStopSec = 58 // 录满此秒数时自动停止（留 2 秒缓冲）

    /**
     * Registered in a property initializer, since the Activity Result API requires registration
     * before the fragment is started. Only RECORD_AUDIO is requested, and a grant only shows a
     * hint; the user has to press again to record.
     */
    private val requestPermissionsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { perms ->
            val allOk = perms[Manifest.permission.RECORD_AUDIO] == true
            if (allOk) {
                Toast.makeText(requireContext(), "可以按住说话录制语音指令了", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(requireContext(), R.string.chat_no_permission, Toast.LENGTH_SHORT).show()
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentChatBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Order matters: initSkinColors runs before setupRecyclerView because the adapter takes the
     * colors, and setupRecyclerView runs before setupTraceSwitch because that calls
     * adapter.setTraceVisible.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initSkinColors()
        setupRecyclerView()
        setupInputBar()
        setupSessionBar()
        setupTraceSwitch()
        setupHoldToTalk()
        updateEmptyState()
        updateSessionLabel()
        updateSendButton()
        applySkinColorsToViews()
    }

    private fun initSkinColors() {
        val user = UserSession.current
        // Both colors fall back to the same record_start resource color when the user's value is
        // missing or cannot be parsed.
        skinMainColor = parseColor(user.skinMainColor, ContextCompat.getColor(requireContext(), R.color.record_start))
        skinSecondaryColor = parseColor(user.skinSecondaryColor, ContextCompat.getColor(requireContext(), R.color.record_start))
    }

    /** 解析颜色字符串，失败返回 fallback */
    private fun parseColor(colorString: String?, fallback: Int): Int {
        // toColorInt throws IllegalArgumentException for strings it cannot parse; the catch turns
        // any such failure into the fallback, so "#1E88E5" yields that color while "abc" yields
        // fallback.
        if (colorString.isNullOrBlank()) return fallback
        return try { colorString.toColorInt() } catch (_: Exception) { fallback }
    }

    /** 应用皮肤颜色到所有可配置元素 */
    private fun applySkinColorsToViews() {
        // Runs last in onViewCreated so skin colors are applied after the initial state updates;
        // the send button's color is handled separately by updateSendButton.
        binding.btnHoldTalk.setBackgroundColor(skinMainColor)
        binding.btnNewSession.setTextColor(skinMainColor)
        binding.btnToggleMode.setColorFilter(skinMainColor)
        binding.swShowTrace.setTextColor(ContextCompat.getColor(requireContext(), R.color.session_bar_text))
    }

    private fun setupRecyclerView() {
        // onModifyParams only moves focus to text input and sends nothing.
        adapter = ChatAdapter(
            onVoiceClick = { msg, isPlaying ->
                toggleVoicePlayback(msg, isPlaying)
            },
            onConfirmAction = { msg, card, ok ->
                handleConfirmAction(msg, card, ok)
            },
            // 用户说要改——跳转到文本输入，让他自己输入修改要求
            onModifyParams = {
                focusInputForModify()
            },
            skinMainColor = skinMainColor,
            skinSecondaryColor = skinSecondaryColor
        )
        binding.rvMessages.layoutManager = LinearLayoutManager(requireContext())
        binding.rvMessages.adapter = adapter
    }

    private fun setupInputBar() {
        // 发送或停止
        binding.btnSend.setOnClickListener {
            // The same button is "send" when idle and "stop" while a stream handle exists.
            if (streamHandle != null) {
                stopStream(userInitiated = true)
            } else {
                sendTextMessage()
            }
        }

        // 输入框文字变化 → 切换发送按钮状态
        binding.etInput.addTextChangedListener(object : android.text.TextWatcher {
            // Re-evaluates the send button's enabled state and color on every edit.
            override fun afterTextChanged(s: android.text.Editable?) { updateSendButtonVisibility() }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // 回车发送
        binding.etInput.setOnEditorActionListener { _, _, _ ->
            if (streamHandle == null) sendTextMessage()
            // Consumes every editor action; while a stream is running the action does nothing
            // instead of stopping it.
            true
        }

        // 切换文字/语音输入模式
        binding.btnToggleMode.setOnClickListener {
            // The current mode is read from btnHoldTalk's visibility rather than a separate flag;
            // updateSendButtonVisibility uses the same check.
            val isVoiceMode = binding.btnHoldTalk.visibility == View.VISIBLE
            if (isVoiceMode) {
                switchToTextMode()
            } else {
                switchToVoiceMode()
            }
        }
    }

    private fun setupSessionBar() {
        binding.btnNewSession.setOnClickListener {
            // Closes any open placeholder without the stopped notice, then clears sessionId so the
            // next stream starts without a session.
            stopStream(userInitiated = false)
            sessionId = null
            messages.clear()
            adapter.clearAll()
            updateEmptyState()
            updateSessionLabel()
            updateSendButton()
            Toast.makeText(requireContext(), R.string.chat_new_session_done, Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupTraceSwitch() {
        // The flag lives in the private "agent_chat" preferences under "showTrace", defaulting to
        // false.
        val prefs = requireContext().getSharedPreferences("agent_chat", Context.MODE_PRIVATE)
        showTrace = prefs.getBoolean("showTrace", false)
        updateTraceTextAppearance()
        adapter.setTraceVisible(showTrace)
        binding.swShowTrace.setOnClickListener {
            showTrace = !showTrace
            // apply writes the preference asynchronously; the in-memory flag is already updated.
            prefs.edit().putBoolean("showTrace", showTrace).apply()
            adapter.setTraceVisible(showTrace)
            updateTraceTextAppearance()
            Toast.makeText(
                requireContext(),
                if (showTrace) R.string.chat_show_trace_on else R.string.chat_show_trace_off,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /** 更新调试开关文字外观：开启时用皮肤色+下划线 */
    private fun updateTraceTextAppearance() {
        // Only the underline bit is set or cleared in paintFlags; other paint flags are kept.
        if (showTrace) {
            binding.swShowTrace.setTextColor(skinMainColor)
            binding.swShowTrace.paintFlags = binding.swShowTrace.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        } else {
            binding.swShowTrace.setTextColor(ContextCompat.getColor(requireContext(), R.color.session_bar_text))
            binding.swShowTrace.paintFlags = binding.swShowTrace.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
        }
    }

    private fun setupHoldToTalk() {
        // Returning true for every event keeps the button receiving the whole gesture, including
        // the later MOVE and UP events.
        binding.btnHoldTalk.setOnTouchListener { _, event ->
            // After DOWN, events matter only while a recording runs; a refused press or an
            // auto-stopped recording has none.
            if (event.actionMasked != MotionEvent.ACTION_DOWN && recorder == null) return@setOnTouchListener true
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // A press is refused while a reply is streaming, or when the microphone
                    // permission is missing, in which case the permission is requested instead.
                    if (streamHandle != null) {
                        Toast.makeText(requireContext(), R.string.chat_streaming_no_voice, Toast.LENGTH_SHORT).show()
                        return@setOnTouchListener true
                    }
                    if (!checkRecordPermission()) {
                        requestPermissionsLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
                        return@setOnTouchListener true
                    }
                    startVoiceRecording()
                    true
                }
                MotionEvent.ACTION_UP -> {
                    stopVoiceRecording()
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // 手指移到按钮外视为取消录音
                    val y = event.y
                    val h = binding.btnHoldTalk.height
                    // y is relative to the button, so only vertical exits count; with a height of
                    // 120, y = -5 cancels and y = 60 does not. Moving back inside clears the flag
                    // again.
                    val cancel = y < 0 || y > h
                    voiceCancelRequested = cancel
                    binding.btnHoldTalk.text = if (cancel) getString(R.string.chat_release_cancel)
                        else getString(R.string.chat_hold_recording)
                    updateRecordingOverlay(cancel)
                    true
                }
                MotionEvent.ACTION_CANCEL -> {
                    // A system cancel of the gesture is treated as a user cancel, so the recording
                    // is discarded instead of sent.
                    voiceCancelRequested = true
                    stopVoiceRecording()
                    true
                }
                else -> true
            }
        }
    }

    /**
     * Hiding the text field also hides the send button through updateSendButtonVisibility.
     */
    private fun switchToVoiceMode() {
        binding.etInput.visibility = View.GONE
        binding.btnHoldTalk.visibility = View.VISIBLE
        binding.btnHoldTalk.text = getString(R.string.chat_hold_to_talk)
        binding.btnToggleMode.setImageResource(R.drawable.ic_keyboard)
        binding.btnToggleMode.setColorFilter(skinMainColor)
        binding.btnToggleMode.contentDescription = "切换键盘输入"
        binding.etInput.clearFocus()
        updateSendButtonVisibility()
    }

    private fun switchToTextMode() {
        binding.btnHoldTalk.visibility = View.GONE
        binding.etInput.visibility = View.VISIBLE
        binding.btnToggleMode.setImageResource(R.drawable.ic_mic)
        binding.btnToggleMode.setColorFilter(skinMainColor)
        binding.btnToggleMode.contentDescription = "切换语音输入"
        updateSendButtonVisibility()
    }

    private fun sendTextMessage() {
        // Blank or whitespace-only input returns early and leaves the field untouched.
        val text = binding.etInput.text?.toString()?.trim().orEmpty()
        if (text.isEmpty()) return
        binding.etInput.setText("")

        val userMsg = ChatMessage(type = ChatMessage.Type.TEXT, text = text, isUser = true)
        // The user message is appended before startStream so the AI placeholder lands right after
        // it.
        appendMessage(userMsg)
        startStream(text)
    }

    // -------- 流式输出 --------

    /** 发起一轮流式，建一条 AI 消息做流式占位 */
    private fun startStream(prompt: String) {
        // Closes any previous placeholder without the "stopped" text before a new one is opened.
        stopStream(userInitiated = false) // 清理上一轮（如有）
        val aiMsg = ChatMessage(
            type = ChatMessage.Type.TEXT,
            text = "",
            isUser = false,
            streaming = true,
            aiThinking = !showTrace  // 未显示调试轨迹时，先显示「AI 思考中」
        )
        // aiThinking starts true only when the trace is hidden; with the trace shown, trace
        // entries show progress instead.
        appendMessage(aiMsg)
        streamMsg = aiMsg
        // The placeholder was just appended, so its position is the last index.
        streamMsgIndex = messages.size - 1
        // 供 Listener 闭包比对是否还是当前句柄
        var handle: AgentStreamClient.StreamHandle? = null
        // Reset so the fallback messageId used by handleConfirmAction refers only to this turn
        // once onMessageId arrives.
        currentMessageId = null

        // Content callbacks go through updateStreamMsg, which does nothing once streamMsg is null,
        // so content arriving after the message is finished is dropped. The three end callbacks
        // also compare handles.
        val listener = object : AgentBlockPipeline.Listener {
            override fun onSessionId(sessionId: String?) {
                // Qualified because the parameter shadows the fragment's sessionId field; the
                // stored id is passed to the next stream call.
                this@ChatFragment.sessionId = sessionId
                updateSessionLabel()
            }

            override fun onMessageId(messageId: String?) {
                currentMessageId = messageId
                // 把 messageId 写进当前流式消息，供确认卡回传使用
                updateStreamMsg { it.copy(messageId = messageId) }
            }

            // 思考结束 → 关闭「AI 思考中」指示
            override fun onThinkingStopped() {
                updateStreamMsg { it.copy(aiThinking = false) }
            }

            override fun onText(text: String) {
                updateStreamMsg {
                    // Chunks are concatenated, so "Hel" then "lo" gives "Hello"; any text also
                    // clears the thinking indicator.
                    it.copy(text = it.text + text, aiThinking = false).withSection("text")
                }
            }

            override fun onToolTrace(entry: ToolTraceEntry) {
                updateStreamMsg { m ->
                    val existing = m.toolTrace.toMutableList()
                    // An entry whose blockId already exists replaces that row, so repeated updates
                    // for one block stay a single row; a null blockId, or an unknown one, appends.
                    val idx = entry.blockId?.let { bid -> existing.indexOfFirst { it.blockId == bid } } ?: -1
                    if (idx >= 0) existing[idx] = entry else existing.add(entry)
                    // The thinking indicator is cleared here only when the trace is visible,
                    // because hidden trace entries give the user no other sign of progress.
                    val base = if (showTrace) m.copy(toolTrace = existing, aiThinking = false) else m.copy(toolTrace = existing)
                    base.withSection("trace")
                }
            }

            override fun onExecResult(exec: ExecResult) {
                updateStreamMsg { it.copy(executions = it.executions + exec, aiThinking = false).withSection("exec") }
            }

            override fun onConfirmCard(card: ConfirmCard) {
                updateStreamMsg { m ->
                    val list = m.confirms.toMutableList()
                    // Only a still-pending card with the same confirmId is replaced; if the
                    // earlier copy is no longer pending, the incoming card is added as a new
                    // entry.
                    val idx = list.indexOfFirst { it.confirmId == card.confirmId && it.state == "pending" }
                    if (idx >= 0) list[idx] = card else list.add(card)
                    // 到确认卡步骤说明 AI 已完成理解与规划，不再显示“AI 思考中”
                    m.copy(confirms = list, aiThinking = false).withSection("confirm")
                }
            }

            override fun onImage(url: String, caption: String) {
                updateStreamMsg { m ->
                    if (m.imageUrls.contains(url)) m
                    else m.copy(imageUrls = m.imageUrls + url, aiThinking = false).withSection("media")
                }
            }

            override fun onTable(table: AgentTable) {
                updateStreamMsg { m ->
                    m.copy(tables = m.tables + table, aiThinking = false).withSection("media")
                }
            }

            override fun onPlanSteps(steps: List<PlanStep>) {
                // Plan steps replace the whole list each time rather than being appended.
                updateStreamMsg { m ->
                    m.copy(planSteps = steps, aiThinking = false).withSection("plan")
                }
            }

            override fun onTurnFinished(error: String?) {
                // 守卫——用户可能已点「停止」清掉 streamHandle，此后迟到的回调应忽略，
                //   否则 finishStreamMessage 会把“停止”覆盖掉。
                if (streamHandle !== handle) return
                // finishStreamMessage runs before streamHandle is cleared; updateSendButton must
                // come after the clear to switch back to "send".
                finishStreamMessage(stopped = false, error = error)
                streamHandle = null
                updateSendButton()
            }

            override fun onError(message: String) {
                // 同上——用户已停止则忽略迟到错误。
                if (streamHandle !== handle) return
                finishStreamMessage(stopped = false, error = message)
                streamHandle = null
                updateSendButton()
            }

            override fun onCancelled() {
                // 同上——stopStream 已经渲染过，这里只收尾一次，避免覆盖。
                if (streamHandle !== handle) return
                // After a user stop, stopStream has already nulled streamHandle, so this check
                // returns early; otherwise the message is closed as stopped.
                finishStreamMessage(stopped = true)
                streamHandle = null
                updateSendButton()
            }
        }

        // Uses the current sessionId, which is null on the first turn and after a new session,
        // plus the trace flag. The returned handle is what the listener's checks compare against.
        handle = AgentStreamClient.stream(prompt, sessionId, showTrace, listener)
        streamHandle = handle
        updateSendButton()
    }

    /** 记录各分块首次出现的顺序 */
    private fun ChatMessage.withSection(section: String): ChatMessage =
        if (sectionOrder.contains(section)) this else copy(sectionOrder = sectionOrder + section)

    /** 更新当前流式消息并刷新 UI */
    private fun updateStreamMsg(transform: (ChatMessage) -> ChatMessage) {
        // With no view the update is skipped entirely, and streamMsg is not advanced either.
        if (_binding == null) return
        val idx = streamMsgIndex
        val current = streamMsg ?: return
        val updated = transform(current)
        streamMsg = updated
        // The index is range-checked before writing, so a list cleared in the meantime is not
        // written past its end.
        if (idx in 0 until messages.size) {
            messages[idx] = updated
            adapter.updateMessage(idx, updated)
            // Posting defers the scroll until after the adapter change has been handled.
            binding.rvMessages.post { binding.rvMessages.smoothScrollToPosition(messages.size - 1) }
        }
    }

    /** 停止当前流式；userInitiated=true 时显示「已停止」提示 */
    private fun stopStream(userInitiated: Boolean) {
        // Cancel first, then null the field, so end callbacks from this stream fail their identity
        // check and cannot overwrite the result rendered here.
        streamHandle?.cancel()
        streamHandle = null
        // Does nothing to the list when no placeholder is open, but always resets the placeholder
        // fields.
        finishStreamMessage(stopped = userInitiated)
        updateSendButton()
    }

    /**
     * 收口当前流式消息；stopped=true 时若无文字插入「已停止」提示。
     * error 非空时在气泡末尾附出错文案。
     */
    private fun finishStreamMessage(stopped: Boolean, error: String? = null) {
        val idx = streamMsgIndex
        val msg = streamMsg
        if (idx in 0 until messages.size && msg != null) {
            var finalMsg = msg.copy(streaming = false, aiThinking = false)
            when {
                error != null -> {
                    // An error takes precedence over stopped; with text "Done" and error
                    // "timeout", the bubble becomes "Done", a blank line, the warning marker and
                    // "timeout". Empty text gives just the marker and the error.
                    val tail = if (finalMsg.text.isEmpty()) "\u26A0\uFE0F $error" else finalMsg.text + "\n\n\u26A0\uFE0F $error"
                    finalMsg = finalMsg.copy(text = tail)
                }
                // A stopped message that already has text keeps it unchanged; only an empty one
                // gets the stopped notice.
                stopped && finalMsg.text.isEmpty() -> {
                    finalMsg = finalMsg.copy(text = getString(R.string.chat_stream_stopped))
                }
            }
            messages[idx] = finalMsg
            adapter.updateMessage(idx, finalMsg)
        }
        // Always cleared, even when the index was out of range, so later callbacks have nothing to
        // update.
        streamMsg = null
        streamMsgIndex = -1
    }

    /**
     * 确认操作（继续执行/取消）
     * - 正常成功：置 confirmed/canceled，服务端返回实体时原位替换气泡，按需追发 continuePrompt 续流；
     * - 「结果未能保存」(SAVE_CONFLICT_EXECUTED)：操作已执行，卡片收口为 confirmed 并提示勿重复提交；
     * - 「确认已过期」：本地收口为 expired 并提示重新发起。
     */
    private fun handleConfirmAction(message: ChatMessage, card: ConfirmCard, confirm: Boolean, collectMode: String? = null) {
        // Prefers the id stored on the message and falls back to the current turn's id; without an
        // id or a blockId, nothing is sent.
        val mid = message.messageId ?: currentMessageId
        if (mid.isNullOrBlank() || card.blockId.isBlank()) {
            Toast.makeText(requireContext(), R.string.chat_confirm_failed, Toast.LENGTH_SHORT).show()
            return
        }
        // 先停掉当前流，避免迟到的后续块把新写入的状态覆盖/弄乱
        stopStream(userInitiated = false)

        // Tied to the view lifecycle, so the coroutine is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            // 请求异常时转成失败回执，统一走下方提示
            val o = runCatching {
                if (confirm) AgentStreamClient.confirmExecution(mid, card.blockId, collectMode)
                else AgentStreamClient.cancelExecution(mid, card.blockId)
            }.getOrElse {
                // Any thrown failure becomes a not-ok outcome carrying the exception message, or
                // "请求失败" if it has none.
                AgentStreamClient.ConfirmOutcome(false, "", it.message ?: "请求失败", null)
            }

            if (o.ok) {
                // The card object is changed in place; these state strings are also what
                // onConfirmCard compares against "pending".
                card.state = if (confirm) "confirmed" else "canceled"
                // 服务端返回回写后的实体 → 原位替换气泡，展示执行结果
                val entityMsg = o.entityJson?.let { AgentBlockPipeline.buildMessageFromEntity(it) }
                if (entityMsg != null) {
                    val idx = messages.indexOfFirst { it.uid == message.uid }
                    if (idx >= 0) {
                        // Keeps the original uid and timestamp, so refreshCard and later lookups
                        // by uid still find this bubble.
                        val updated = entityMsg.copy(
                            uid = message.uid,
                            timestamp = message.timestamp,
                            aiThinking = false,
                            streaming = false
                        )
                        messages[idx] = updated
                        adapter.updateMessage(idx, updated)
                    }
                } else {
                    // Without a returned entity, only the list entry with this uid is rebound to
                    // show the changed card state.
                    refreshCard(message)
                }
                // A non-blank continuePrompt starts a new stream right away, reusing the same
                // sessionId.
                if (o.continuePrompt.isNotBlank()) {
                    // 确认后即刻续流
                    startStream(o.continuePrompt)
                }
                return@launch
            }

            // Failure codes decide the card's local state; any other code leaves the card
            // untouched and only shows a message.
            when (o.code) {
                // 结果未能保存：操作已执行，收口卡片防止重复提交
                "SAVE_CONFLICT_EXECUTED" -> {
                    card.state = "confirmed"
                    refreshCard(message)
                    // The card is marked confirmed so it cannot be submitted again, and the long
                    // toast warns against resubmitting.
                    Toast.makeText(requireContext(), (o.message.ifBlank { "操作已执行，但结果未能保存" }) + "——请勿重复提交", Toast.LENGTH_LONG).show()
                }
                // 确认过期/已被处理：本地收口为过期并提示重新发起
                "CONFIRM_EXPIRED" -> {
                    card.state = "expired"
                    refreshCard(message)
                    Toast.makeText(requireContext(), o.message.ifBlank { "确认已过期或已被处理，请重新发起" }, Toast.LENGTH_SHORT).show()
                }
                else -> {
                    Toast.makeText(
                        requireContext(),
                        o.message.ifBlank { if (confirm) getString(R.string.chat_confirm_failed) else getString(R.string.chat_cancel_failed) },
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /** 单张确认卡更新后只刷新该项 */
    private fun refreshCard(message: ChatMessage) {
        // Looks the message up by uid rather than by a saved position, so a moved entry is still
        // found.
        val idx = messages.indexOfFirst { it.uid == message.uid }
        if (idx >= 0) adapter.updateMessage(idx, messages[idx])
    }

    /** 「需要修改」：切文本输入并聚焦，让用户自行输入修改要求 */
    private fun focusInputForModify() {
        switchToTextMode()
        binding.etInput.requestFocus()
    }

    private fun updateSessionLabel() {
        val s = sessionId
        // Shows only the last 8 characters: an id of "abcdef1234567890" shows "34567890" after the
        // dots, while shorter ids show in full.
        binding.tvSession.text = if (s == null) getString(R.string.chat_session_none)
        else "会话 \u00b7\u00b7\u00b7\u00b7${s.takeLast(8)}"
    }

    /** 刷新发送按钮：流式中显示「停止」(record_stop 色)，否则恢复皮肤色「发送」 */
    private fun updateSendButton() {
        if (streamHandle != null) {
            binding.btnSend.text = "停止"
            // While a stream runs, the button reads "停止" on the record_stop color.
            binding.btnSend.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.record_stop))
        } else {
            binding.btnSend.text = getString(R.string.chat_send)
            binding.btnSend.setBackgroundColor(skinMainColor)
        }
        // Called last, so when not streaming the background may be reset to the hint color if the
        // input is empty.
        updateSendButtonVisibility()
    }

    /** 根据输入状态 + 模式更新发送按钮可见性与可用状态 */
    private fun updateSendButtonVisibility() {
        val hasInput = !binding.etInput.text.isNullOrBlank()
        val isStreaming = streamHandle != null
        val isVoiceMode = binding.btnHoldTalk.visibility == View.VISIBLE

        if (isVoiceMode) {
            binding.btnSend.visibility = View.GONE
        } else {
            binding.btnSend.visibility = View.VISIBLE
            // While streaming, the button stays enabled even with empty input so that "stop" can
            // always be pressed.
            binding.btnSend.isEnabled = hasInput || isStreaming
            if (!isStreaming) {
                val bgColor = if (hasInput) skinMainColor
                    else ContextCompat.getColor(requireContext(), R.color.text_hint)
                binding.btnSend.setBackgroundColor(bgColor)
            }
        }
    }

    private fun startVoiceRecording() {
        try {
            // Recordings go into a chat_voice folder under the cache directory; the millisecond
            // timestamp in the name keeps files from colliding.
            val dir = File(requireContext().cacheDir, "chat_voice").apply { if (!exists()) mkdirs() }
            val ts = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(Date())
            val file = File(dir, "voice_${ts}.m4a") // AAC in MP4 container
            // The context constructor exists from API 31; older versions use the no-argument
            // constructor.
            val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(requireContext()) else MediaRecorder()
            // Held from the start, so the catch below releases it if prepare or start throws.
            recorder = mr
            // 16kHz 采样，供 SAAS 转写
            mr.setAudioSource(MediaRecorder.AudioSource.MIC)
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mr.setAudioEncodingBitRate(32000)
            mr.setAudioSamplingRate(16000)
            mr.setOutputFile(file.absolutePath)
            mr.prepare()
            mr.start()
            // The other fields are assigned only after start succeeds, so a failure leaves no file
            // recorded here.
            voiceFile = file
            voiceStartMs = SystemClock.elapsedRealtime()
            voiceCancelRequested = false
            binding.btnHoldTalk.text = getString(R.string.chat_hold_recording)
            showRecordingOverlay()
            startCountdown()
        } catch (e: Exception) {
            // On failure the recorder fields and countdown are cleared and the button returns to
            // its idle state.
            recorder?.release()
            recorder = null
            voiceFile = null
            stopCountdown()
            Toast.makeText(requireContext(), "录音启动失败：${e.message}", Toast.LENGTH_SHORT).show()
            resetHoldTalkUI()
        }
    }

    private fun stopVoiceRecording() {
        val file = voiceFile
        // Duration is taken before the recorder is stopped.
        val durationMs = SystemClock.elapsedRealtime() - voiceStartMs
        val cancel = voiceCancelRequested

        stopCountdown()
        try {
            // stop() can throw, for example when almost nothing was recorded; the file is then
            // deleted, so the later existence check reports it as too short.
            recorder?.stop()
        } catch (_: Exception) {
            file?.delete()
        }
        recorder?.release()
        recorder = null
        voiceFile = null
        resetHoldTalkUI()

        // Checks run in order: cancel first, then a duration under one second, then a missing or
        // empty file.
        if (cancel) {
            file?.delete()
            Toast.makeText(requireContext(), R.string.chat_voice_cancelled, Toast.LENGTH_SHORT).show()
            return
        }
        // For example, an 800 ms press deletes the file and shows the too-short message.
        if (durationMs < 1000) {
            file?.delete()
            Toast.makeText(requireContext(), R.string.chat_voice_too_short, Toast.LENGTH_SHORT).show()
            return
        }
        if (file == null || !file.exists() || file.length() <= 0) {
            Toast.makeText(requireContext(), R.string.chat_voice_too_short, Toast.LENGTH_SHORT).show()
            return
        }
        // Starts with transcribing true; transcribeVoiceMessage later replaces it at the same index
        // with the result.
        val voiceMsg = ChatMessage(
            type = ChatMessage.Type.VOICE,
            audioFile = file,
            durationMs = durationMs,
            isUser = true,
            transcribing = true
        )
        appendMessage(voiceMsg)
        transcribeVoiceMessage(voiceMsg, file)
    }

    private fun resetHoldTalkUI() {
        binding.btnHoldTalk.text = getString(R.string.chat_hold_to_talk)
        voiceCancelRequested = false
        hideRecordingOverlay()
    }

    // 录音浮层 UI 控制
    private fun showRecordingOverlay() {
        binding.recordingOverlay.visibility = View.VISIBLE
        binding.tvRecordingHint.text = getString(R.string.chat_hold_to_talk)
        binding.tvRecordingHint.setTextColor(Color.WHITE)
        binding.ivRecordingMic.setColorFilter(Color.WHITE)
        // 缩放入场动画
        val anim = ScaleAnimation(0.6f, 1f, 0.6f, 1f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
            duration = 150
        }
        binding.recordingOverlay.startAnimation(anim)
    }

    private fun updateRecordingOverlay(cancel: Boolean) {
        // Move events are ignored unless the overlay is currently shown.
        if (binding.recordingOverlay.visibility != View.VISIBLE) return
        if (cancel) {
            binding.tvRecordingHint.text = getString(R.string.chat_release_cancel)
            binding.tvRecordingHint.setTextColor("#EF4444".toColorInt())
            binding.ivRecordingMic.setColorFilter("#EF4444".toColorInt())
        } else {
            binding.tvRecordingHint.text = getString(R.string.chat_hold_to_talk)
            binding.tvRecordingHint.setTextColor(Color.WHITE)
            binding.ivRecordingMic.setColorFilter(Color.WHITE)
        }
    }

    private fun hideRecordingOverlay() {
        binding.recordingOverlay.visibility = View.GONE
        binding.recordingOverlay.clearAnimation()
    }

    // 录音倒计时 —— 显示剩余时间，录满 countdownAutoStopSec 秒时自动停止
    private fun startCountdown() {
        countdownRemainingSec = countdownMaxSec
        // Two-digit seconds, so 9 remaining shows as "00:09".
        binding.tvRecordingCountdown.text = String.format("00:%02d", countdownRemainingSec)
        binding.tvRecordingCountdown.setTextColor(Color.WHITE)
        binding.tvRecordingCountdown.visibility = View.VISIBLE
        countdownHandler = Handler(Looper.getMainLooper())
        countdownRunnable = object : Runnable {
            override fun run() {
                // Runs once per second on the main looper.
                countdownRemainingSec--
                if (countdownRemainingSec <= 0) {
                    // 倒计时结束
                    stopCountdown()
                    return
                }
                binding.tvRecordingCountdown.text = String.format("00:%02d", countdownRemainingSec)
                // 最后 10 秒变黄、最后 5 秒变红
                if (countdownRemainingSec <= 10 && countdownRemainingSec > 5) {
                    binding.tvRecordingCountdown.setTextColor("#F59E0B".toColorInt())
                } else if (countdownRemainingSec <= 5) {
                    binding.tvRecordingCountdown.setTextColor("#EF4444".toColorInt())
                }
                // 已录满 countdownAutoStopSec 秒时自动停录，保留 2 秒缓冲
                if (countdownRemainingSec <= countdownMaxSec - countdownAutoStopSec) {
                    stopCountdown()
                    stopVoiceRecording()
                    return
                }
                // Reposts itself each second until stopCountdown removes it or a return above ends
                // the chain.
                countdownHandler?.postDelayed(this, 1000)
            }
        }
        countdownHandler?.postDelayed(countdownRunnable!!, 1000)
    }

    private fun stopCountdown() {
        // Removes the pending tick and hides the countdown; it is safe to call when no countdown
        // is running, since every step is null-checked.
        countdownRunnable?.let { countdownHandler?.removeCallbacks(it) }
        countdownHandler = null
        countdownRunnable = null
        binding.tvRecordingCountdown.visibility = View.GONE
    }

    private fun checkRecordPermission(): Boolean =
        ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO)
            .let { it == android.content.pm.PackageManager.PERMISSION_GRANTED }

    /** 语音转写：识别出文字后直接发起一轮流式 */
    private fun transcribeVoiceMessage(voiceMsg: ChatMessage, file: File) {
        viewLifecycleOwner.lifecycleScope.launch {
            // The application context is what is handed to SaasAsrProxy.transcribe.
            val appContext = requireContext().applicationContext
            val result = runCatching {
                SaasAsrProxy().transcribe(appContext, file)
            }
            // A blank transcription counts as a failure, just like an exception.
            val text = result.getOrNull()?.text?.takeIf { it.isNotBlank() }
            val updated = voiceMsg.copy(
                transcribing = false,
                transcriptError = text == null,
                transcript = text
            )
            // The bubble is looked up again by uid, because the list may have changed while
            // transcription ran; after a new session it is gone, and its text is not sent either.
            val at = messages.indexOfFirst { it.uid == voiceMsg.uid }
            if (at < 0) return@launch
            messages[at] = updated
            adapter.updateMessage(at, updated)
            // 有文字直接发一轮 agent 流式；无文字标记 transcriptError，并提示失败原因
            if (text != null) {
                // If another stream is running when transcription ends, the text is shown on the
                // bubble but not sent.
                if (streamHandle != null) {
                    Toast.makeText(requireContext(), R.string.chat_streaming_no_voice, Toast.LENGTH_SHORT).show()
                } else {
                    startStream(text)
                }
            } else {
                // The error toast appears only when transcription threw; a blank result marks the
                // bubble failed without a toast.
                result.exceptionOrNull()?.let { e ->
                    Log.w("ChatFragment", "Transcribe failed: ${e.message}")
                    Toast.makeText(requireContext(), e.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /** 语音气泡播放/暂停切换 */
    private fun toggleVoicePlayback(msg: ChatMessage, isPlaying: Boolean) {
        // Messages without an audio file are ignored.
        val file = msg.audioFile ?: return
        val path = file.absolutePath

        when {
            // 气泡处于播放状态 → 停止
            isPlaying -> {
                // isPlaying comes from the bubble's own state in the adapter; pressing a playing
                // bubble stops playback and clears the marker.
                player.stop()
                adapter.setPlaying(null)
            }
            // 当前正在播这条 → 暂停
            player.state == AudioPlayer.State.PLAYING && player.currentFilePath == path -> {
                // Pausing keeps this path marked in the adapter.
                player.pause()
                adapter.setPlaying(path)
            }
            // 其他状态 → 播放这条
            else -> {
                // The completion callback is posted through runOnUiThread before touching the
                // adapter, and is skipped when no activity is attached.
                player.play(file) {
                    // 播放完毕/失败回调：清除播放状态
                    activity?.runOnUiThread {
                        adapter.setPlaying(null)
                    }
                }
                // State is checked right after play to detect a file that fails to start at once.
                if (player.state == AudioPlayer.State.PLAYING) {
                    adapter.setPlaying(path)
                } else {
                    // 播放失败时提示
                    Toast.makeText(requireContext(), "播放失败，文件可能已损坏", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /** 追加消息并滚到底 */
    private fun appendMessage(msg: ChatMessage) {
        // The list and adapter grow together, so positions stay aligned; the scroll is posted so
        // it runs after the insert.
        messages.add(msg)
        adapter.addMessage(msg)
        updateEmptyState()
        binding.rvMessages.post {
            binding.rvMessages.scrollToPosition(messages.size - 1)
        }
    }

    private fun updateEmptyState() {
        // Either the empty hint or the list is shown, never both.
        val empty = messages.isEmpty()
        binding.tvEmpty.visibility = if (empty) View.VISIBLE else View.GONE
        binding.rvMessages.visibility = if (empty) View.GONE else View.VISIBLE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears pending callbacks, cancels the stream and countdown, and releases the recorder
        // and player before the binding is dropped.
        handler.removeCallbacksAndMessages(null)
        countdownRunnable?.let { countdownHandler?.removeCallbacks(it) }
        countdownHandler = null
        countdownRunnable = null
        streamHandle?.cancel()
        streamHandle = null
        // A recording still in progress is stopped with errors ignored, and its file is deleted
        // because it was never sent.
        recorder?.let {
            try { it.stop() } catch (_: Exception) {}
            it.release()
            recorder = null
            voiceFile?.delete()
            voiceFile = null
        }
        player.release()
        // Nulled last; stream updates that arrive afterwards return early in updateStreamMsg.
        _binding = null
    }
}
