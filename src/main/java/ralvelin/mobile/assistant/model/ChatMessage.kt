/*
 * Holds one immutable chat entry (user or AI, text or voice) plus the AI extras shown in its
 * bubble, and derives display labels from it each time they are read.
 */
package ralvelin.mobile.assistant.model

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/** 单条对话消息：文本 / 语音。 */
data class ChatMessage(
    val type: Type,
    val text: String = "",
    val audioFile: File? = null,
    val durationMs: Long = 0,
    val isUser: Boolean = true,
    val timestamp: Long = System.currentTimeMillis(),
    val uid: String = UUID.randomUUID().toString(),  // 本地稳定 ID
    val messageId: String? = null,  // 后端返回的 ID
    val transcript: String? = null,  // 语音消息的转录文本
    val transcribing: Boolean = false,  // 是否正在转录中
    val transcriptError: Boolean = false,  // 转录是否失败
    /** 占位气泡：AI 正在转圈成文中。 */
    val aiThinking: Boolean = false,
    /** 流式气泡：AI 正在打字输出。 */
    val streaming: Boolean = false,
    val confirms: List<ConfirmCard> = emptyList(),
    val executions: List<ExecResult> = emptyList(),
    /** AI 调用的工具轨迹。 */
    val toolTrace: List<ToolTraceEntry> = emptyList(),
    val planSteps: List<PlanStep> = emptyList(),
    val imageUrls: List<String> = emptyList(),  // AI 回复夹带的图片 URL
    val tables: List<AgentTable> = emptyList(),  // 结构化表格，可有多个
    /** 该条结果的一句话总结。 */
    val summary: String = "",
    /** 可视结果各部分的显示顺序。 */
    val sectionOrder: List<String> = emptyList(),
) {
    enum class Type { TEXT, VOICE }

    /** 标签文本：如 "3″"。 */
    val voiceDurationText: String
        get() = "${(durationMs / 1000).coerceAtLeast(1)}″"

    /**
     * Builds a new formatter on every read, using the device's locale and time zone.
     */
    val formattedTime: String
        get() = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(timestamp))

    /** 是否正在等待用户确认（有 pending 卡片）。 */
    val hasPendingConfirm: Boolean
        get() = confirms.any { it.state == "pending" }
}
