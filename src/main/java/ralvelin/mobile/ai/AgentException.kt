package ralvelin.mobile.ai

/** Agent 调用失败抛出的异常 */
class AgentException(message: String, cause: Throwable? = null) : Exception(message, cause)
