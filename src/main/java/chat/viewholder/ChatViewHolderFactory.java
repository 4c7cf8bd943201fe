package chat.viewholder;

import app.chat.ui.AuthorUi;
import app.chat.ui.BaseChatEventUi;
import app.chat.ui.ChatMediaUi;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvinia.beacon.internal.data.remote.chat.ChatEventType;
import com.melvinia.beacon.ui.R;

import app.beacon.ui.Throttle;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Factory that maps chat event types to their corresponding RecyclerView
 * [RecyclerView.ViewHolder] implementations.
 *
 * Each ViewHolder subclass is selected based on the combination of event type and
 * author. For example:
 * - A customer attachment image gets [ImageMessageViewHolder].
 * - An agent attachment image gets [ImageAttachmentHolder].
 * - A customer unfurled media item gets [ChatUnfurledViewHolder].
 * - A line item gets [ChatLineItemViewHolder].
 */
public final class ChatViewHolderFactory {

    /**
     * @param author The author of the unfurled media item.
     * @return Layout resource ID for the unfurled media card (customer or agent variant).
     */
    private final int unfurledMediaLayout(AuthorUi author) {
        return author.isCustomer() ? R.layout.hs_beacon_chat_item_customer_unfurled_media
                : R.layout.hs_beacon_chat_item_agent_unfurled_media;
    }

    /**
     * @param chatMediaUi The media/attachment item.
     * @return Layout resource ID for the attachment card (customer/agent, image/generic).
     */
    private final int attachmentLayout(ChatMediaUi chatMediaUi) {
        boolean customer = chatMediaUi.getAuthor().isCustomer();
        boolean image = chatMediaUi.isImage();
        if (customer) {
            return image ? R.layout.hs_beacon_chat_item_customer_attachment_image
                    : R.layout.hs_beacon_chat_item_customer_attachment_generic;
        }
        return image ? R.layout.hs_beacon_chat_item_agent_attachment_image
                : R.layout.hs_beacon_chat_item_agent_attachment_generic;
    }

    /** Inflates the given layout resource into a [View] parented to the given container. */
    private final View inflateView(int i, ViewGroup container) {
        // Passing the container supplies layout params, and attachToRoot is false because
        // RecyclerView attaches the view itself.
        return LayoutInflater.from(container.getContext()).inflate(i, container, false);
    }

    /**
     * Returns the layout resource ID to use as view type for the given event.
     *
     * @throws IllegalArgumentException for unknown or unsupported event types.
     */
    public final int viewTypeFor(BaseChatEventUi baseChatEventUi) {
        // The view type is the layout resource ID itself, so createViewHolder inflates it
        // directly. Any new layout returned here also needs a branch in createViewHolder, or that
        // method throws.
        switch (baseChatEventUi.getEventType()) {
            case message:
                return baseChatEventUi.getAuthor().isCustomer()
                        ? R.layout.hs_beacon_chat_item_customer_message
                        : R.layout.hs_beacon_chat_item_agent_message;
            case lineItem:
                return R.layout.hs_beacon_chat_item_line;
            case isTypingMessage:
                // The typing indicator reuses the agent message layout, so it gets a
                // TextMessageHolder.
                return R.layout.hs_beacon_chat_item_agent_message;
            case attachment:
                // Assumes every attachment event is a ChatMediaUi; any other class throws
                // ClassCastException.
                return attachmentLayout((ChatMediaUi) baseChatEventUi);
            case unfurledMedia:
                return unfurledMediaLayout(baseChatEventUi.getAuthor());
            default:
                // Any event type not listed above ends up here.
                throw new IllegalArgumentException("Cannot find a view type of this event: " + baseChatEventUi.getEventType());
        }
    }

    /**
     * Instantiates the correct [RecyclerView.ViewHolder] implementation based on [type].
     *
     * @param group The container to inflate the view into.
     * @param type The layout resource ID (from [viewTypeFor]).
     * @param onMessageClick Callback for the customer message holder.
     * @param onAgentClick Callback for the generic attachment holders.
     * @param onDownloadClick Callback for the customer attachment holders.
     * @param onFileClick Callback for the image attachment holders.
     * @return The appropriate [RecyclerView.ViewHolder] for [type].
     * @throws IllegalArgumentException for an unsupported [type].
     */
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup group, int type, Function1 onMessageClick, Function1 onAgentClick, Function1 onDownloadClick, Function2 onFileClick) {
        if (type == R.layout.hs_beacon_chat_item_agent_message) {
            return new TextMessageHolder(inflateView(type, group));
        }
        if (type == R.layout.hs_beacon_chat_item_customer_message) {
            return new LinkMessageViewHolder(inflateView(type, group), onMessageClick);
        }
        if (type == R.layout.hs_beacon_chat_item_line) {
            return new ChatLineItemViewHolder(inflateView(type, group));
        }
        if (type == R.layout.hs_beacon_chat_item_agent_attachment_image) {
            return new ImageAttachmentHolder(inflateView(type, group), onFileClick);
        }
        if (type == R.layout.hs_beacon_chat_item_agent_attachment_generic) {
            return new AgentMessageHolder(inflateView(type, group), onAgentClick, new Throttle());
        }
        if (type == R.layout.hs_beacon_chat_item_agent_unfurled_media) {
            // Agent unfurled media uses InfoMessageHolder; only the customer variant gets
            // ChatUnfurledViewHolder.
            return new InfoMessageHolder(inflateView(type, group));
        }
        if (type == R.layout.hs_beacon_chat_item_customer_attachment_image) {
            return new ImageMessageViewHolder(inflateView(type, group), onDownloadClick, onFileClick);
        }
        if (type == R.layout.hs_beacon_chat_item_customer_attachment_generic) {
            return new CustomerMessageViewHolder(inflateView(type, group), onAgentClick, onDownloadClick, new Throttle());
        }
        // The customer unfurled media layout is the only type left. Any other value, including a
        // type not produced by viewTypeFor, throws.
        if (type != R.layout.hs_beacon_chat_item_customer_unfurled_media) {
            throw new IllegalArgumentException("Unsupported View type");
        }
        return new ChatUnfurledViewHolder(inflateView(type, group));
    }
}
