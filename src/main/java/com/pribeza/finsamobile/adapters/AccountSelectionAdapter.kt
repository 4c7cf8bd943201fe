/*
 * Binds TradingAccount entries into account rows through BaseQuickAdapter. In convert, each row's
 * detail text, avatar, type icon and status and action links are set from the account's platform,
 * type and permission flags. Rows are recycled, so every bind first resets visibility, border
 * colour and alpha and only then applies the account's own changes. The ViewHolder sends each
 * click to one of three optional listeners, chosen by the id of the view that was clicked. With
 * showSelected set, the account whose id matches the stored account id is drawn dimmed.
 */
package com.pribeza.finsamobile.adapters

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.pribeza.finsamobile.R
import com.pribeza.finsamobile.rest.models.tradenation.TradingAccount
import com.pribeza.finsamobile.util.PreferencesManager
import de.hdodenhof.circleimageview.CircleImageView

class AccountSelectionAdapter(entries: ArrayList<TradingAccount?>?, private val showSelected: Boolean) :
    BaseQuickAdapter<TradingAccount?, AccountSelectionAdapter.ViewHolder>(R.layout.item_account_selection, entries) {
    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int)
    }

    interface OnStatusClickListener {
        fun onStatusClick(position: Int)
    }

    interface OnActionClickListener {
        fun onActionClick(position: Int)
    }

    /**
     * Optional listeners, read at click time, so they can be assigned after rows are bound.
     */
    var itemClickListener: OnItemClickListener? = null
    var statusClickListener: OnStatusClickListener? = null
    var actionClickListener: OnActionClickListener? = null

    /**
     * Platform checks use contains, except CLOUDTRADE, which needs a case-insensitive exact match.
     * Example: platform MT4 Live, type Live, null alphaCode, externalId 12345 and currency USD
     * give the detail ID: 12345 - USD, the MT4 avatar and the live MT4 icon.
     */
    override fun convert(viewHolder: ViewHolder?, account: TradingAccount?) {
        if (account != null && viewHolder != null) {
            viewHolder.nameText.setText(account.displayName)
            viewHolder.detailText.setText("ID: " + account.alphaCode + " - " + account.currency)
            viewHolder.detailText.setVisibility(View.VISIBLE)
            if (account.platform.contains("MT4")) {
                if (account.alphaCode == null) {
                    viewHolder.detailText.setText("ID: " + account.externalId + " - " + account.currency)
                }
            } else if (account.platform.contains("Open Account")) {
                viewHolder.detailText.setText("")
                viewHolder.detailText.setVisibility(View.GONE)
            }

            // Status actions
            viewHolder.statusText.setVisibility(View.VISIBLE)
            // Both links start visible. The deposit and withdrawal flags can hide them, and so can
            // the Demo and Open Account branches below, so whichever rule hides a link wins.
            viewHolder.actionText.setVisibility(View.VISIBLE)
            if (!account.isAllowedDeposit) {
                viewHolder.statusText.setVisibility(View.GONE)
            }
            if (!account.isAllowedWithdrawal) {
                viewHolder.actionText.setVisibility(View.GONE)
            }

            // Fallback avatar for platforms that match none of the branches.
            var avatarResId = R.drawable.avatar
            if (account.platform.equals("CLOUDTRADE", ignoreCase = true)) {
                avatarResId = if (account.displayName.contains("TD365")) R.drawable.avatar_td365 else R.drawable.avatar_cloudtrade
            } else if (account.platform.contains("MT4")) {
                avatarResId = R.drawable.avatar_mt4
            } else if (account.platform.contains("Open Account")) {
                avatarResId = R.drawable.avatar_default
            }
            viewHolder.avatarImage.setImageResource(avatarResId)
            // Restores the border captured when the holder was created, which undoes the red
            // border an Open Account row may have left on this recycled view.
            viewHolder.avatarImage.setBorderColor(viewHolder.defaultBorderColor)

            // Order matters: Demo is tested first, so a demo MT4 account gets the demo MT4 icon,
            // and every non-demo MT4 account gets the live MT4 icon whatever its type.
            if (account.type.equals("Demo", ignoreCase = true)) {
                if (account.platform.contains("MT4")) {
                    viewHolder.typeIcon.setImageResource(R.drawable.demo_mt4)
                } else {
                    viewHolder.typeIcon.setImageResource(R.drawable.icon_demo)
                }
                viewHolder.statusText.setVisibility(View.GONE)
                viewHolder.actionText.setVisibility(View.GONE)
            } else if (account.platform.contains("MT4")) {
                viewHolder.typeIcon.setImageResource(R.drawable.live_mt4)
            } else if (account.type.equals("Live", ignoreCase = true)) {
                viewHolder.typeIcon.setImageResource(R.drawable.icon_live)
            } else if (account.platform.contains("Open Account")) {
                // Resource id 0 clears the icon.
                viewHolder.typeIcon.setImageResource(0)
                viewHolder.avatarImage.setBorderColor(mContext.getResources().getColor(R.color.colorRedLight))
                viewHolder.statusText.setVisibility(View.GONE)
                viewHolder.actionText.setVisibility(View.GONE)
            }

            // The id is compared as a string, ignoring case, with the stored account id. The else
            // branch restores full alpha because a recycled view may still carry the dimmed state.
            if (showSelected && account.id.toString().equals(PreferencesManager.getTnAccountId(), ignoreCase = true)) {
                viewHolder.nameText.setAlpha(0.5f)
                viewHolder.typeIcon.setAlpha(0.5f)
                viewHolder.detailText.setAlpha(0.5f)
                viewHolder.avatarImage.setAlpha(0.5f)
                viewHolder.platformIcon.setAlpha(0.5f)
            } else {
                viewHolder.nameText.setAlpha(1.0f)
                viewHolder.typeIcon.setAlpha(1.0f)
                viewHolder.detailText.setAlpha(1.0f)
                viewHolder.avatarImage.setAlpha(1.0f)
                viewHolder.platformIcon.setAlpha(1.0f)
            }
        }
    }

    /**
     * Returns null instead of throwing when the position is at or past the end of the data.
     */
    override fun getItem(position: Int): TradingAccount? {
        // Return null when the position is past the end of the data
        return if (position < data.size) data.get(position) else null
    }

    /**
     * Looks up child views once per holder and registers itself as the click listener for the row
     * and both links.
     */
    inner class ViewHolder(view: View) : BaseViewHolder(view), View.OnClickListener {
        val nameText: TextView
        val detailText: TextView
        val statusText: TextView
        val actionText: TextView
        val avatarImage: CircleImageView
        val typeIcon: ImageView
        val platformIcon: ImageView
        val container: RelativeLayout
        val defaultBorderColor: Int

        init {
            nameText = view.findViewById(R.id.text_name)
            detailText = view.findViewById(R.id.text_detail)
            typeIcon = view.findViewById(R.id.image_type)
            platformIcon = view.findViewById(R.id.image_cloudtrade)
            statusText = view.findViewById(R.id.text_status)
            actionText = view.findViewById(R.id.text_action)
            container = view.findViewById(R.id.container)
            avatarImage = view.findViewById(R.id.image_avatar)
            // Read from the freshly inflated layout, before any bind has changed it.
            defaultBorderColor = avatarImage.getBorderColor()
            view.setOnClickListener(this)
            statusText.setOnClickListener(this)
            actionText.setOnClickListener(this)
        }

        /**
         * Status and action link clicks go to their own listeners; the only other registered view
         * is the row, which goes to the item listener. A click is ignored when its listener is
         * unset.
         */
        override fun onClick(view: View) {
            when (view.id) {
                R.id.text_status -> if (statusClickListener != null) statusClickListener!!.onStatusClick(getPosition())
                R.id.text_action -> if (actionClickListener != null) actionClickListener!!.onActionClick(getPosition())
                else -> if (itemClickListener != null) itemClickListener!!.onItemClick(view, getPosition())
            }
        }
    }

    companion object
}
