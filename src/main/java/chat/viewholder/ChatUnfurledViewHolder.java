package chat.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.chat.ui.UnfurledMedia;

import com.melvinia.beacon.ui.R;

/**
 * ViewHolder for an unfurled media card with a title and a description.
 *
 * Binds the title and description and sets up the root container via
 * [BaseChatViewHolder.setupViewDependingOnPreviousMessage].
 */
public final class ChatUnfurledViewHolder extends BaseChatViewHolder {

    private final TextView titleView;
    private final TextView descriptionView;
    private final ViewGroup rootContainer;

    /**
     * @param view The inflated unfurled media layout.
     */
    public ChatUnfurledViewHolder(View view) {
        super(view);
        // The factory creates this holder only for the customer unfurled media layout, so these
        // IDs must exist there. If one is missing, its field is null and bind throws.
        this.titleView = (TextView) view.findViewById(R.id.chatItemUnfurledTitle);
        this.descriptionView = (TextView) view.findViewById(R.id.chatItemUnfurledDescription);
        this.rootContainer = (ViewGroup) view.findViewById(R.id.chatItemRootContainer);
    }

    /**
     * Binds a [UnfurledMedia] item to this ViewHolder.
     * Sets the title and description text and sets up the root container depending
     * on whether the previous message is from the same author.
     *
     * @param unfurledMedia The unfurled media model to bind.
     */
    public void bind(UnfurledMedia unfurledMedia) {
        this.titleView.setText(unfurledMedia.getTitle());
        this.descriptionView.setText(unfurledMedia.getDescription());
                setupViewDependingOnPreviousMessage(this.rootContainer, unfurledMedia.isPreviousMessageFromSameAuthor(), null, null);
    }
}
