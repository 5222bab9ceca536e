package ralvelin.mobile.assistant.model

/** 执行结果 */
data class ExecResult(
    val ok: Boolean,
    val path: String,
    val title: String,
    val message: String,
)
