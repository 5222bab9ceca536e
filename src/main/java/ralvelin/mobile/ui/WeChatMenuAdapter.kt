/*
 * Binds a fixed list of menu items to rows inflated from item_wechat_menu. Each row shows the
 * item's icon and title and runs its onClick when tapped.
 */
package ralvelin.mobile.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ralvelin.mobile.R

class WeChatMenuAdapter(private val items: List<WeChatMenuItem>) :
    RecyclerView.Adapter<WeChatMenuAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.menu_icon)
        val title: TextView = view.findViewById(R.id.menu_title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_wechat_menu, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.icon.setImageResource(item.iconRes)
        holder.title.setText(item.title)
        // The click listener is replaced on every bind, so a recycled row only runs the action of
        // the item it currently shows.
        holder.itemView.setOnClickListener { item.onClick() }
    }

    override fun getItemCount() = items.size
}
