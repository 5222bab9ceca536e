package ralvelin.mobile.ai

/** 外来个体返回的回复 */
data class AgentReply(
    val text: String,
    val elapsedMs: Long,
)
