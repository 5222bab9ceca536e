/*
 * Shows a focusable popup menu of the given items below an anchor view, centred on the anchor
 * horizontally and kept inside the screen width. The constructor inflates the layout, sets up the
 * PopupWindow and fills its list once. show measures the content, works out the position, moves
 * the arrow under the anchor's centre and then displays the window. Each row's action is wrapped
 * so that the popup closes before the action runs.
 */
package ralvelin.mobile.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ralvelin.mobile.R

class WeChatMenuPopup(
    context: Context,
    private val items: List<WeChatMenuItem>
) {
    private val popupWindow: PopupWindow
    private val contentView: View

    init {
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_wechat_menu, null)
        popupWindow = PopupWindow(
            contentView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        )
        popupWindow.apply {
            isFocusable = true
            isOutsideTouchable = true
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            elevation = 8f
        }
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        val recyclerView = contentView.findViewById<RecyclerView>(R.id.menu_list)
        recyclerView.layoutManager = LinearLayoutManager(contentView.context)
        // A tapped row closes the popup, then runs its item's action.
        recyclerView.adapter = WeChatMenuAdapter(items.map { item -> item.copy(onClick = { dismiss(); item.onClick() }) })
    }

    fun show(anchorView: View) {
        val anchorLoc = IntArray(2)
        anchorView.getLocationOnScreen(anchorLoc)
        val anchorX = anchorLoc[0]
        val anchorY = anchorLoc[1]
        val anchorWidth = anchorView.width
        val anchorHeight = anchorView.height

        // UNSPECIFIED specs give the content's natural size before it is shown, and that size is
        // needed to centre and clamp the popup.
        contentView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val popupWidth = contentView.measuredWidth
        val popupHeight = contentView.measuredHeight

        val anchorCenterX = anchorX + anchorWidth / 2
        val padding = 16
        // Example: an anchor at x 500 with width 100 has its centre at 550, so a popup 300 wide
        // starts at 400.
        var xOffset = anchorCenterX - popupWidth / 2
        // The popup's top sits on the anchor's bottom edge; with NO_GRAVITY both offsets are
        // absolute screen coordinates.
        val yOffset = anchorY + anchorHeight

        val screenWidth = contentView.context.resources.displayMetrics.widthPixels
        // Example: on a 1080 screen, x 900 with width 300 overflows, so x becomes 1080 - 300 - 16
        // = 764. The left clamp runs after this one, so a popup wider than the screen is pinned at
        // 16.
        if (xOffset + popupWidth > screenWidth) {
            xOffset = screenWidth - popupWidth - padding
        }
        if (xOffset < padding) xOffset = padding

        // 箭头指向按钮中心
        val arrow = contentView.findViewById<ImageView>(R.id.menu_arrow)
        val arrowParams = arrow.layoutParams as ViewGroup.MarginLayoutParams
        // Uses the x after screen clamping, so the arrow stays under the anchor; the 12 is
        // subtracted from the centre, and the margin never drops below the 16 padding.
        val arrowOffset = anchorCenterX - xOffset - 12
        // Example: a centre of 550 with x 400 gives 550 - 400 - 12 = 138 as the arrow's start
        // margin.
        arrowParams.marginStart = arrowOffset.coerceAtLeast(padding)
        arrow.layoutParams = arrowParams

        popupWindow.showAtLocation(anchorView, android.view.Gravity.NO_GRAVITY, xOffset, yOffset)
    }

    /**
     * Does nothing if the popup is already closed, so the wrapped row actions can call it every
     * time.
     */
    fun dismiss() {
        if (popupWindow.isShowing) {
            popupWindow.dismiss()
        }
    }
}
