/*
 * Holds recognised text with call and audio durations, both defaulting to zero.
 */
package ralvelin.mobile.asr

data class SaasAsrResult(
    val text: String,
    val elapsedMs: Long = 0,
    val audioDurationMs: Long = 0,
)
