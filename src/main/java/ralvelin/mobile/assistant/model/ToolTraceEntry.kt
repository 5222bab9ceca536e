package ralvelin.mobile.assistant.model

/** 工具调用轨迹 — 单条调用记录 */
data class ToolTraceEntry(
    val name: String,           // 工具名
    val arguments: String,      // 调用参数
    val blockId: String? = null,
    var result: String? = null, // 调用结果，可后续设置
)
