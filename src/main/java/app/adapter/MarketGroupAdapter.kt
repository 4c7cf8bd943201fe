/*
 * Lists market group entries as single-title rows and reports taps to a listener along with the
 * tapped position. folderDepth is fixed at construction and picks which field shows as the title:
 * the entry's s field at depth 0 and its g field at any other depth.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pribeza.finsamobile.R
import com.pribeza.finsamobile.rest.models.MarketGroupInfo
import java.util.ArrayList

class MarketGroupAdapter(
    private val context: Context,
    private val entries: ArrayList<MarketGroupInfo>,
    private val folderDepth: Int) : RecyclerView.Adapter<MarketGroupAdapter.GroupViewHolder>() {

    private var listener: OnItemClickListener? = null

    //----------------------------------------
    inner class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.market_list_symbolTv)

        //----------------------------------------
        init {
            // Each tap passes adapterPosition to whichever listener is set at that moment; until
            // setListener is called, taps do nothing.
            itemView.setOnClickListener { onGroupClick(itemView, this, it) }
        }

        //----------------------------------------
        private fun onGroupClick(view: View, holder: GroupViewHolder, clickListener: View) {
            listener?.onItemClick(view, holder.adapterPosition)
        }
    }

    //----------------------------------------
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        // Inflates with the constructor's context rather than the parent's.
        val itemView = LayoutInflater.from(context).inflate(R.layout.market_group_layout, parent, false)
        return GroupViewHolder(itemView)
    }

    //----------------------------------------
    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        val groupInfo = entries[position]
        // An entry that is not valid shows an empty title.
        if (!groupInfo.isValid) {
            holder.titleView.text = ""
            // Returning here skips the folderDepth choice, so no field of an invalid entry is
            // read.
            return
        }

        with(holder) {
            // Reassigned on every bind, so a recycled holder never keeps an earlier entry's title.
            titleView.text = if (folderDepth == 0) groupInfo.s else groupInfo.g
        }
    }

    //----------------------------------------
    override fun getItemCount(): Int {
        return entries.size
    }

    companion object

    //----------------------------------------
    fun setListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    //----------------------------------------
    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }
}
