/*
 * Describes one selectable option with an id, label and description text.
 */
package ralvelin.mobile.assistant.model

data class ConfirmOption(
    val id: String,
    val label: String,
    val description: String,
)
