package chat.viewholder;

import databinding.ChatLineItemBinding;

import android.view.View;

import app.chat.ui.ChatEventUi;

/**
 * ViewHolder for a chat line item.
 *
 * Binds [ChatEventUi.getBody] to the lineItemText TextView in [ChatLineItemBinding].
 */
public final class ChatLineItemViewHolder extends BaseChatViewHolder {

    private final View rootView;
    private final ChatLineItemBinding binding;

    /**
     * @param view The inflated line-item layout.
     */
    public ChatLineItemViewHolder(View view) {
        super(view);
        this.rootView = view;
        // Looks the views up once per holder, so bind does no lookups on each rebind. The view
        // must be the line-item layout.
        this.binding = ChatLineItemBinding.bind(view);
    }

    /**
     * Binds a chat line item event.
     *
     * @param chatEventUi The event model whose [ChatEventUi.getBody] text to display.
     */
    public void bind(ChatEventUi chatEventUi) {
        this.binding.lineItemText.setText(chatEventUi.getBody());
    }
}
