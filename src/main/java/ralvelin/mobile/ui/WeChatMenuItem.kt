/*
 * Holds one menu row: its icon resource, its title and the action run when it is tapped.
 */
package ralvelin.mobile.ui

data class WeChatMenuItem(
    val iconRes: Int,
    val title: String,
    val onClick: () -> Unit
)
