/*
 * One label/value row that a confirm card shows, taken from an approval block's fields.
 */
package ralvelin.mobile.assistant.model

data class ConfirmDisplayItem(val label: String, val value: String)
