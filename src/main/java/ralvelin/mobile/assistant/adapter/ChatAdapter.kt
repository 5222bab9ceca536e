/*
 * Renders a chat conversation in a RecyclerView in which every row holds both a user bubble and an
 * assistant bubble, and each bind shows only the side that matches the message's sender. The
 * adapter owns the message list and two pieces of view state: the path of the audio that is
 * playing, and the set of message uids whose tool trace is collapsed. Its public mutators change
 * that state and then use the narrowest notify call they can, so only the affected rows rebind.
 * The assistant side is built in a fixed order: text or voice row, time, tool trace, plan steps,
 * confirmation cards, execution cards, bubble visibility and then summary. User actions leave
 * through the three constructor callbacks and are not handled here.
 */
package ralvelin.mobile.assistant.adapter

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import ralvelin.mobile.R
import ralvelin.mobile.assistant.model.ChatMessage
import ralvelin.mobile.assistant.model.ConfirmCard
import ralvelin.mobile.databinding.ItemChatMessageBinding
import ralvelin.mobile.databinding.ViewConfirmCardBinding
import ralvelin.mobile.databinding.ViewExecCardBinding
import ralvelin.mobile.databinding.ViewPlanStepBinding

/**
 * 聊天消息列表适配器,支持文本/语音两种消息 + 内嵌确认卡片。
 * AI 流式输出时文本气泡末尾带打字光标 ▌,语音消息带"转写文本"区。
 */
class ChatAdapter(
    private val onVoiceClick: (ChatMessage, Boolean) -> Unit,
    private val onConfirmAction: (ChatMessage, ConfirmCard, Boolean) -> Unit,
    private val onModifyParams: () -> Unit,
    private val skinMainColor: Int = 0,
    private val skinSecondaryColor: Int = 0
) : RecyclerView.Adapter<ChatAdapter.ViewHolder>() {

    /**
     * Backing list in display order; positions given to notify calls and to updateMessage index
     * into it directly.
     */
    private val items = mutableListOf<ChatMessage>()
    /**
     * Absolute path of the audio that is playing, or null when nothing plays; during bind it is
     * compared with each message's audio file path.
     */
    private var playingPath: String? = null

    /** 已收起工具调用详情的助手消息，key = message.uid */
    private val collapsedTrace = mutableSetOf<String>()

    /** 助手消息是否显示工具调用时间线 */
    private var traceVisible = false

    /**
     * Returns early when the flag is unchanged, so a repeated call does not rebind every row; a
     * real change needs a full refresh because every assistant row's trace section depends on this
     * flag.
     */
    fun setTraceVisible(visible: Boolean) {
        if (traceVisible == visible) return
        traceVisible = visible
        notifyDataSetChanged()
    }

    /**
     * Appends at the end, so the inserted position is the new last index: with 3 items before the
     * call, position 3 is notified.
     */
    fun addMessage(message: ChatMessage) {
        items.add(message)
        notifyItemInserted(items.size - 1)
    }

    /**
     * An index outside the list is ignored without throwing, so a caller holding a stale index
     * after clearAll gets neither an update nor a crash.
     */
    fun updateMessage(index: Int, message: ChatMessage) {
        if (index in items.indices) {
            items[index] = message
            notifyItemChanged(index)
        }
    }

    /**
     * Collapsed uids are dropped along with the messages, so a later message with a reused uid
     * starts expanded; the size is read before clearing because notifyItemRangeRemoved needs the
     * old count.
     */
    fun clearAll() {
        collapsedTrace.clear()
        val size = items.size
        items.clear()
        notifyItemRangeRemoved(0, size)
    }

    /**
     * Rebinds only the rows whose audio path equals the previous or the new playing path, so
     * switching from file A to file B refreshes just the rows holding A or B; messages without an
     * audio file are skipped.
     */
    fun setPlaying(path: String?) {
        val old = playingPath
        playingPath = path
        val indicesToNotify = items.mapIndexedNotNull { idx, msg ->
            val p = msg.audioFile?.absolutePath ?: return@mapIndexedNotNull null
            if (p == old || p == path) idx else null
        }
        indicesToNotify.forEach { notifyItemChanged(it) }
    }

    /**
     * Every row inflates the same layout holding both sides; getItemViewType is not overridden, so
     * viewType is not used here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemChatMessageBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    /**
     * Declared inner so that bind can read the adapter's playingPath, traceVisible,
     * collapsedTrace, skin colors and callbacks.
     */
    inner class ViewHolder(private val binding: ItemChatMessageBinding) :
        RecyclerView.ViewHolder(binding.root) {

        /**
         * Holders are recycled, so every bind sets the visibility of both containers and replaces
         * or clears the row click listener; a row reused from a voice message would otherwise keep
         * its old handler.
         */
        fun bind(message: ChatMessage) {
            val isUser = message.isUser
            binding.containerUser.visibility = if (isUser) View.VISIBLE else View.GONE
            binding.containerAi.visibility = if (isUser) View.GONE else View.VISIBLE

            when {
                isUser -> bindUser(message)
                else -> bindAi(message)
            }

            val audioPath = message.audioFile?.absolutePath
            // isPlaying is captured at bind time and is only refreshed because setPlaying rebinds
            // the affected rows; for example, when playingPath equals this file the click reports
            // true to the caller.
            val isPlaying = audioPath != null && audioPath == playingPath
            if (message.type == ChatMessage.Type.VOICE) {
                binding.root.setOnClickListener { onVoiceClick(message, isPlaying) }
            } else {
                // Clearing matters for recycled holders that last showed a voice message.
                binding.root.setOnClickListener(null)
            }
        }

        private fun bindUser(message: ChatMessage) {
            // 皮肤适配：气泡背景色
            if (skinSecondaryColor != 0) {
                // Corner radii are four x/y pairs in the order top-left, top-right, bottom-right,
                // bottom-left, so the bubble has 16dp corners except for a 4dp bottom-left corner;
                // density turns dp into pixels, e.g. 16 × 2.0 = 32px.
                val bubbleBg = GradientDrawable().apply {
                    setColor(skinSecondaryColor)
                    cornerRadii = floatArrayOf(
                        16f * itemView.resources.displayMetrics.density,
                        16f * itemView.resources.displayMetrics.density,
                        16f * itemView.resources.displayMetrics.density,
                        16f * itemView.resources.displayMetrics.density,
                        16f * itemView.resources.displayMetrics.density,
                        16f * itemView.resources.displayMetrics.density,
                        4f * itemView.resources.displayMetrics.density,
                        4f * itemView.resources.displayMetrics.density
                    )
                }
                binding.bubbleUser.background = bubbleBg
            }
            // 文字色使用主文本色
            binding.tvUserText.setTextColor(
                ContextCompat.getColor(itemView.context, R.color.text_primary)
            )
            // Only TEXT and VOICE decide which of the text view and the voice row is visible.
            when (message.type) {
                ChatMessage.Type.TEXT -> {
                    binding.tvUserText.visibility = View.VISIBLE
                    binding.tvUserText.text = message.text
                    binding.voiceRowUser.visibility = View.GONE
                }
                ChatMessage.Type.VOICE -> {
                    binding.tvUserText.visibility = View.GONE
                    binding.voiceRowUser.visibility = View.VISIBLE
                    binding.tvUserVoiceDur.text = message.voiceDurationText
                    bindTranscript(binding.tvUserTranscript, message)
                }
                else -> {}
            }
            binding.tvUserTime.text = message.formattedTime
        }

        private fun bindAi(message: ChatMessage) {
            // ── 文本部分 ──
            when (message.type) {
                ChatMessage.Type.TEXT -> {
                    binding.tvAiText.visibility = View.VISIBLE
                    binding.voiceRowAi.visibility = View.GONE
                    // While waiting for the first token, alpha runs from 0.25 to 1 over 650ms and
                    // reverses without end, so one fade cycle lasts 1.3s until clearAnimation
                    // stops it.
                    if (message.aiThinking) {
                        // 等待首字前显示"正在思考中"，并呼吸式闪烁
                        binding.tvAiText.text = itemView.context.getString(R.string.chat_ai_thinking)
                        val anim = AlphaAnimation(0.25f, 1f).apply {
                            duration = 650
                            repeatMode = Animation.REVERSE
                            repeatCount = Animation.INFINITE
                        }
                        binding.tvAiText.startAnimation(anim)
                    } else {
                        // Clearing is needed because this holder may have run the thinking
                        // animation for this or a recycled message; without it the streamed text
                        // would keep pulsing.
                        binding.tvAiText.clearAnimation()
                        // 流式输出中,末尾拼一个 ▌ 光标
                        binding.tvAiText.text = if (message.streaming) "${message.text}▌" else message.text
                    }
                }
                ChatMessage.Type.VOICE -> {
                    // Stops any pulse left from a thinking text message that this holder showed
                    // before.
                    binding.tvAiText.clearAnimation()
                    binding.tvAiText.visibility = View.GONE
                    binding.voiceRowAi.visibility = View.VISIBLE
                    binding.tvAiVoiceDur.text = message.voiceDurationText
                    bindTranscript(binding.tvAiTranscript, message)
                }
                else -> {}
            }

            // After the sections below are bound, the whole text bubble is hidden when the message
            // is not thinking and its text is blank, so a message that holds only cards shows no
            // empty bubble.
            binding.tvAiTime.text = message.formattedTime

            // ── 工具调用时间线 ──
            bindTrace(message)

            // ── Plan 预览(步骤骨架) ──
            bindPlanSteps(message)

            // ── 确认卡片(可多张) ──
            bindConfirms(message)

            // ── 执行结果卡片 ──
            bindExecutions(message)

            // 整个气泡:不在思考且无文本时隐藏
            binding.bubbleAi.visibility =
                if (!message.aiThinking &&
                    message.text.isBlank()
                ) View.GONE else View.VISIBLE

            // 总结区
            if (message.summary.isNotBlank()) {
                // The summary block appears only for text that is not blank and is prefixed with a
                // report header line.
                binding.tvSummary.visibility = View.VISIBLE
                binding.tvSummary.text =
                    "📋 最终报告\n${message.summary}"
            } else {
                binding.tvSummary.visibility = View.GONE
            }
        }

        // ── 工具调用时间线(可展开/收起的简洁 trace) ──
        private fun bindTrace(message: ChatMessage) {
            // Header and detail are both hidden when the global flag is off or the message has no
            // tool calls; collapsedTrace is left untouched, so each message's choice comes back
            // when traces are shown again.
            if (!traceVisible || message.toolTrace.isEmpty()) {
                binding.tvAiTrace.visibility = View.GONE
                binding.tvAiTraceDetail.visibility = View.GONE
                return
            }
            binding.tvAiTrace.visibility = View.VISIBLE
            // The header shows the number of tool calls through a format string.
            binding.tvAiTrace.text = itemView.context.getString(
                R.string.chat_tool_trace_label, message.toolTrace.size
            )

            // Absence from the set means expanded, so new messages show details by default; the
            // state is keyed by uid and survives rebinds and recycling, unlike view visibility.
            val expanded = !collapsedTrace.contains(message.uid)
            binding.tvAiTraceDetail.visibility = if (expanded) View.VISIBLE else View.GONE
            binding.tvAiTraceDetail.text = buildTraceText(message)

            // The click toggles the set and updates this holder's views directly without notifying
            // the adapter; the set carries the choice into later binds, and the detail text is
            // rebuilt on expand.
            binding.tvAiTrace.setOnClickListener {
                if (collapsedTrace.contains(message.uid)) {
                    collapsedTrace.remove(message.uid)
                    binding.tvAiTraceDetail.visibility = View.VISIBLE
                    binding.tvAiTraceDetail.text = buildTraceText(message)
                } else {
                    collapsedTrace.add(message.uid)
                    binding.tvAiTraceDetail.visibility = View.GONE
                }
            }
        }

        /**
         * Two calls give "1. name(args)\n→ result", a blank line, then "2. …"; a null result shows
         * the no-return placeholder.
         */
        private fun buildTraceText(message: ChatMessage): String {
            return message.toolTrace.mapIndexed { idx, trace ->
                "${idx + 1}. ${trace.name}(${trace.arguments})\n→ ${trace.result ?: "(无返回)"}"
            }.joinToString("\n\n")
        }

        // ── Plan 预览(步骤列表) ──
        private fun bindPlanSteps(message: ChatMessage) {
            // Children from earlier binds are removed first because the holder may be recycled;
            // without this, step views would pile up on every rebind.
            binding.llPlanSteps.removeAllViews()
            if (message.planSteps.isEmpty()) {
                binding.llPlanSteps.visibility = View.GONE
                return
            }
            binding.llPlanSteps.visibility = View.VISIBLE
            val inflater = LayoutInflater.from(itemView.context)
            message.planSteps.forEachIndexed { idx, step ->
                val sv = ViewPlanStepBinding.inflate(
                    inflater, binding.llPlanSteps, true
                )
                // A blank step id falls back to the 1-based position, so the third step with no id
                // is titled step 3.
                val stepId = step.id.takeIf { it.isNotBlank() } ?: "${idx + 1}"
                sv.tvStepTitle.text = "步骤 $stepId · ${step.title}"
                // The instruction line is hidden when it is blank, so no bare prefix shows.
                if (step.instruction.isNotBlank()) {
                    sv.tvStepInstruction.visibility = View.VISIBLE
                    sv.tvStepInstruction.text = "指令：${step.instruction}"
                } else {
                    sv.tvStepInstruction.visibility = View.GONE
                }
                sv.tvStepReply.text = step.reply
            }
        }

        // ── 确认卡片列表 ──
        private fun bindConfirms(message: ChatMessage) {
            // Same removal as for plan steps, so confirmation cards do not pile up across rebinds.
            binding.llConfirms.removeAllViews()
            if (message.confirms.isEmpty()) {
                binding.llConfirms.visibility = View.GONE
                return
            }
            binding.llConfirms.visibility = View.VISIBLE
            val inflater = LayoutInflater.from(itemView.context)
            // Colors are resolved once per bind, outside the per-card loop.
            val keyColor = ContextCompat.getColor(itemView.context, R.color.confirm_key)
            val valColor = ContextCompat.getColor(itemView.context, R.color.confirm_value)
            val execColor = ContextCompat.getColor(itemView.context, R.color.exec_ok)
            val offColor = ContextCompat.getColor(itemView.context, R.color.text_secondary)

            // A skin color of 0 means no skin, and the resource color is used; when a skin color
            // is set, both the execute tint and the modify-text color take it.
            val btnExecColor = if (skinMainColor != 0) skinMainColor
                               else ContextCompat.getColor(itemView.context, R.color.confirm_execute)
            val btnModifyColor = if (skinMainColor != 0) skinMainColor
                                 else ContextCompat.getColor(itemView.context, R.color.confirm_modify)

            message.confirms.forEach { card ->
                val cv = ViewConfirmCardBinding.inflate(
                    inflater, binding.llConfirms, true
                )
                // When the title is blank, the card falls back to its summary.
                cv.tvConfirmTitle.text = itemView.context.getString(R.string.chat_confirm_title_prefix) +
                    (card.title.ifBlank { card.summary })

                cv.llConfirmArgs.removeAllViews()
                // Each display item becomes one label/value row.
                val rows = card.displayItems.map { it.label to it.value }
                // One horizontal row per display item, in the order of displayItems.
                rows.forEach { (label, text) ->
                        val row = LinearLayout(itemView.context).apply {
                            orientation = LinearLayout.HORIZONTAL
                            layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            )
                        }
                        val tvLabel = TextView(itemView.context).apply {
                            this.text = label
                            setTextColor(keyColor)
                            textSize = 13f
                            // The label has zero base width and weight 1 against the value's
                            // weight 2, so the label gets one third of the row and the value two
                            // thirds.
                            layoutParams = LinearLayout.LayoutParams(
                                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                            )
                        }
                        val tvValue = TextView(itemView.context).apply {
                            this.text = text
                            setTextColor(valColor)
                            textSize = 13f
                            // The 4 here is raw pixels, not dp, and spaces the rows a little
                            // apart.
                            setPadding(0, 0, 0, 4)
                            layoutParams = LinearLayout.LayoutParams(
                                0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f
                            )
                        }
                        row.addView(tvLabel)
                        row.addView(tvValue)
                        cv.llConfirmArgs.addView(row)
                    }

                // A pending card shows its buttons; any other state hides them.
                if (card.state == "pending") {
                    cv.llConfirmBtns.visibility = View.VISIBLE
                    cv.tvConfirmDone.visibility = View.GONE
                    cv.btnConfirmExecute.backgroundTintList = ColorStateList.valueOf(btnExecColor)
                    // Execute passes true and cancel passes false; the adapter never changes
                    // card.state itself, so the card only changes after the caller passes an
                    // updated message to updateMessage.
                    cv.btnConfirmExecute.setOnClickListener { onConfirmAction(message, card, true) }
                    cv.btnConfirmCancel.setOnClickListener { onConfirmAction(message, card, false) }
                    cv.tvModifyParams.setTextColor(btnModifyColor)
                    cv.tvModifyParams.setOnClickListener { onModifyParams() }
                } else {
                    cv.llConfirmBtns.visibility = View.GONE
                    cv.tvConfirmDone.visibility = View.VISIBLE
                    // Only "confirmed" counts as success; any other state that is not pending,
                    // including unknown strings, shows the cancelled text in the secondary color.
                    val ok = card.state == "confirmed"
                    cv.tvConfirmDone.text = itemView.context.getString(
                        if (ok) R.string.chat_confirm_resolved_ok else R.string.chat_confirm_resolved_cancel
                    )
                    cv.tvConfirmDone.setTextColor(if (ok) execColor else offColor)
                }
            }
        }

        // ── 执行结果卡片 ──
        private fun bindExecutions(message: ChatMessage) {
            // Removed for the same recycling reason as the other card lists.
            binding.llExecutions.removeAllViews()
            if (message.executions.isEmpty()) {
                binding.llExecutions.visibility = View.GONE
                return
            }
            binding.llExecutions.visibility = View.VISIBLE
            val inflater = LayoutInflater.from(itemView.context)
            message.executions.forEach { result ->
                val ev = ViewExecCardBinding.inflate(
                    inflater, binding.llExecutions, true
                )
                // result.ok picks the background, the title color and the title prefix together.
                ev.root.setBackgroundResource(
                    if (result.ok) R.drawable.bg_exec_ok else R.drawable.bg_exec_fail
                )
                ev.tvExecTitle.setTextColor(
                    ContextCompat.getColor(
                        itemView.context,
                        if (result.ok) R.color.exec_ok else R.color.exec_fail
                    )
                )
                // A blank title falls back to the result's path.
                ev.tvExecTitle.text = (if (result.ok) "✅ 执行成功：" else "❌ 执行失败：") +
                    result.title.ifBlank { result.path }
                ev.tvExecMsg.text = result.message
            }
        }

        /** 语音消息的"转写文本"区:有转写结果、转写失败或转写中时显示,否则隐藏 */
        private fun bindTranscript(view: TextView, message: ChatMessage) {
            // A transcript wins even when the error flag is set, and an error wins over
            // transcribing; an empty but non-null transcript is still chosen, and the view then
            // hides because the text is empty.
            val ctx = view.context
            val text = when {
                message.transcript != null -> message.transcript
                message.transcriptError -> ctx.getString(R.string.chat_transcript_failed)
                message.transcribing -> ctx.getString(R.string.chat_transcribing)
                else -> null
            }
            view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
            view.text = text
        }
    }
}
