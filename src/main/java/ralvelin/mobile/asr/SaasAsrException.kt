package ralvelin.mobile.asr

/** SaaS 端语音识别失败抛出的异常 */
class SaasAsrException(message: String, cause: Throwable? = null) : Exception(message, cause)
