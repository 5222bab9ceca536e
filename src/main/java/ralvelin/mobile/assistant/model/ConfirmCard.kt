/*
 * Holds a confirm card's text, display items and options; only state is mutable, defaulting to
 * "pending".
 */
package ralvelin.mobile.assistant.model

data class ConfirmCard(
    val blockId: String,
    val title: String,
    val summary: String,
    val confirmId: String,
    val displayItems: List<ConfirmDisplayItem> = emptyList(),
    val options: List<ConfirmOption> = emptyList(),
    var state: String = "pending",
)
