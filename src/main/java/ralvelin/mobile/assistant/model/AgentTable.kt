package ralvelin.mobile.assistant.model

/** 结构化表格：表头 + 行 + 可选标题 / 总条数。 */
data class AgentTable(
    val headers: List<String>,
    val rows: List<List<String>>,
    val caption: String = "",
    val total: Int? = null,
)
