package ralvelin.mobile.ai

/** Agent 返回的回复 */
data class AgentReply(
    val text: String,
    val elapsedMs: Long,
)
