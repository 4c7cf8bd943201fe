/*
 * Supplies user-facing strings for the help UI through two kinds of accessor. Label accessors go
 * through labelOr, which chooses among an app string resource, the matching label from the remote
 * config and a hard-coded English fallback. The rest read a string resource directly, some with
 * one format argument. Config labels are taken from settings at construction when that config is
 * valid and can be swapped later through setLabels. Each label accessor reads whatever set is
 * current when it is called, and the agent-name accessors substitute a name into both the config
 * label and the fallback before the choice is made.
 */
package app.beacon.ui;

import android.content.res.Resources;

import com.melvinia.beacon.internal.core.model.BeaconConfigApi;
import com.melvinia.beacon.internal.core.model.LabelsConfigApi;
import com.melvinia.beacon.internal.presentation.extensions.StringExtensionsKt;
import com.melvinia.beacon.ui.R;

import java.io.IOException;
import java.net.SocketTimeoutException;

import settings.BeaconSettings;
import retrofit2.HttpException;

public final class LocalizedStrings {
    /**
     * Replaced by the constructor or setLabels and read afresh by every label accessor, so a swap
     * affects only later calls.
     */
    private LabelsConfigApi labels;
    private final Resources resources;

    public LocalizedStrings(Resources resources, BeaconSettings settings) {
        this.resources = resources;
        // An invalid config keeps this default instance, whose getters then feed labelOr its
        // second choice.
        this.labels = new LabelsConfigApi();
        BeaconConfigApi configApi = settings.getConfigWithOverrides();
        // Only a config that reports itself valid contributes labels; otherwise resources and
        // fallbacks decide every label.
        if (configApi.isValid()) {
            setLabels(configApi.getLabels());
        }
    }

    /**
     * A null, empty or whitespace-only name, such as "  ", is replaced by the
     * chatAgentNameIfMissing resource; any other name is returned as given.
     */
    private final String nameOrDefaultAgent(String str) {
        if (str != null && !kotlin.text.StringsKt.isBlank(str)) {
            return str;
        }
        return chatAgentNameIfMissing();
    }

    // A non-blank resource string wins, then the configured label, then the fallback text.
    private final String labelOr(String str, int resId, String str2) {
        // Stays null when the lookup throws, which sends the choice on to the config label and
        // then the fallback; only a not-found error is caught, and any other exception propagates
        // to the caller.
        String str3 = null;
        try {
            str3 = this.resources.getString(resId);
        } catch (Resources.NotFoundException unused) {
        }
        // Example: a resource "Chat" beats a config label "Talk"; a missing or "" resource with
        // config "Talk" gives "Talk"; a resource and config that are both blank or null give the
        // fallback.
        if (str3 != null && !kotlin.text.StringsKt.isBlank(str3)) {
            str2 = str3;
        } else if (str != null && !kotlin.text.StringsKt.isBlank(str)) {
            str2 = str;
        }
        // The chosen string is returned as is: isBlank only tests it, so leading or trailing
        // spaces survive.
        return str2;
    }

    public final String chatBotGenericError() {
        return labelOr(this.labels.getChatbotGenericErrorMessage(), R.string.hs_beacon_chat_bot_generic_error, "Something went wrong sending your message, please try again in a few minutes.");
    }

    public final String wereHereToHelp() {
        return labelOr(this.labels.getWereHereToHelp(), R.string.hs_beacon_were_here_to_help, "Start a conversation");
    }

    /**
     * A direct lookup, so a missing resource throws instead of falling back; it reads the same
     * resource as chatNotificationChannel.
     */
    public final String chatChannelId() {
        return this.resources.getString(R.string.hs_beacon_chat_notification_channel_id);
    }

    public final String attachmentErrorText() {
        return labelOr(this.labels.getAttachmentErrorText(), R.string.hs_beacon_sorry_attachment_failed, "There was a problem uploading your attachment. Please try again in a moment.");
    }

    public final String chatBotGreet() {
        return labelOr(this.labels.getChatbotGreet(), R.string.hs_beacon_chat_bot_greet, "Hi there! You can begin by asking your question below. Someone will be with you shortly.");
    }

    public final String chatRatingLabel(String str) {
        String strNameOrDefaultAgent = nameOrDefaultAgent(str);
        // The name goes into the config label and the fallback but not into the resource string,
        // which labelOr returns unformatted if it is non-blank. With a null name, the fallback
        // reads "How was your chat with X?", where X is the chatAgentNameIfMissing text.
        return labelOr(StringExtensionsKt.formatName(this.labels.getChatRatingLabel(), strNameOrDefaultAgent), R.string.hs_beacon_chat_rating_label, StringExtensionsKt.formatName("How was your chat with {{ name }}?", strNameOrDefaultAgent));
    }

    public final String conversationDefaultAgentName() {
        // This reads a different resource from chatAgentNameIfMissing and chatDefaultAgentName, so
        // the three default names can differ.
        return this.resources.getString(R.string.hs_beacon_conversation_notification_default_agent_name);
    }

    public final String emailLabel() {
        return labelOr(this.labels.getEmailLabel(), R.string.hs_beacon_email_address, "Email address");
    }

    public final String chatBotInactivityPrompt() {
        return labelOr(this.labels.getChatbotInactivityPrompt(), R.string.hs_beacon_chat_bot_inactivity_prompt, "Since the chat has gone idle, I'll end this chat in a few minutes.");
    }

    public final String whatMethodWorks() {
        return labelOr(this.labels.getWhatMethodWorks(), R.string.hs_beacon_what_method_works, "What channel do you prefer?");
    }

    public final String conversationDefaultTitle() {
        return this.resources.getString(R.string.hs_beacon_conversation_notification_default_title);
    }

    public final String attachmentTooLarge() {
        // The 10MB in the fallback is display text only; no size is checked here.
        return labelOr(this.labels.getAttachmentSizeErrorText(), R.string.hs_beacon_message_error_attachment_too_large, "Attachments may be no larger than 10MB");
    }

    public final String chatBotName() {
        return labelOr(this.labels.getChatbotName(), R.string.hs_beacon_chat_bot_name, "Help Bot");
    }

    public final String chatBotAgentDisconnected(String str) {
        // Unlike chatRatingLabel and chatEnded, this passes the name straight to formatName
        // without substituting a default for a blank name.
        return labelOr(StringExtensionsKt.formatName(this.labels.getChatbotAgentDisconnectedMessage(), str), R.string.hs_beacon_chat_bot_agent_disconnected_message, StringExtensionsKt.formatName("{{ name }} has disconnected from the chat. It’s possible they lost their internet connection, so I’m looking for someone else to take over. Sorry for the delay!", str));
    }

    public final String notificationChannelId() {
        return this.resources.getString(R.string.hs_beacon_notification_channel_id);
    }

    public final String emailNotValid() {
        return labelOr(this.labels.getEmailValidationLabel(), R.string.hs_beacon_email_not_valid, "Please use a valid email address");
    }

    public final String chatBotPromptEmail() {
        return labelOr(this.labels.getChatbotPromptEmail(), R.string.hs_beacon_chat_bot_email_prompt, "Got it. Real quick, what’s your email address? We’ll use it for any follow-up messages.");
    }

    public final String you() {
        return labelOr(this.labels.getYou(), R.string.hs_beacon_you, "You");
    }

    public final String notificationChannelName() {
        return this.resources.getString(R.string.hs_beacon_notification_channel_name);
    }

    public final String minimizeChat() {
        return labelOr(this.labels.getBeaconButtonChatMinimize(), R.string.hs_beacon_chat_minimize, "Minimize chat");
    }

    public final String errorConfig() {
        return this.resources.getString(R.string.hs_beacon_error_config);
    }

    public final String customFieldsRequired(String str) {
        // The argument is passed as a format argument to the resource string, so that resource
        // must hold a matching placeholder.
        return this.resources.getString(R.string.hs_beacon_custom_fields_required, str);
    }

    public final String notificationDefaultUsersName() {
        return this.resources.getString(R.string.hs_beacon_notification_default_users_name);
    }

    public final String endChat() {
        return labelOr(this.labels.getEndChat(), R.string.hs_beacon_chat_end, "End chat");
    }

    public final String errorRetryButton() {
        return this.resources.getString(R.string.hs_beacon_error_retry_button);
    }

    public final String errorConfigTitle() {
        return this.resources.getString(R.string.hs_beacon_error_config_title);
    }

    public final String tooManyFiles() {
        return this.resources.getString(R.string.hs_beacon_message_error_too_many_files);
    }

    public final String received() {
        // The trailing space in the fallback is kept, because labelOr does not trim.
        return labelOr(this.labels.getReceived(), R.string.hs_beacon_received, "Received. ");
    }

    public final String invalidAttachmentExtension(String str) {
        // This reads a different resource from invalidAttachmentExtensionError, though both take
        // the extension as a format argument.
        return this.resources.getString(R.string.hs_beacon_message_error_invalid_attachment_extension, str);
    }

    public final String confirmEmailToViewConversations() {
        return this.resources.getString(R.string.hs_beacon_confirm_email_address_to_view_conversations);
    }

    public final String noPreviousMessagesFound() {
        return this.resources.getString(R.string.hs_beacon_message_error_no_previous_messages_found);
    }

    public final String relatedArticles() {
        return labelOr(this.labels.getRelatedArticles(), R.string.hs_beacon_related_articles, "Related Articles");
    }

    public final String cantFindAnyArticles() {
        // The config label behind this accessor is getCantFindAnswer, not a getter named after the
        // method.
        return labelOr(this.labels.getCantFindAnswer(), R.string.hs_beacon_cant_find_any_articles, "We couldn't find any articles that match your question. Try searching a broader term or Get in Touch");
    }

    public final String continueWriting() {
        // The config label is getContinueEditing, while the method and resource say writing.
        return labelOr(this.labels.getContinueEditing(), R.string.hs_beacon_continue_writing, "Continue writing…");
    }

    public final String replySent() {
        return this.resources.getString(R.string.hs_beacon_reply_sent);
    }

    public final String escalationQuestionFeedback() {
        return labelOr(this.labels.getEscalationQuestionFeedback(), R.string.hs_beacon_escalation_question_feedback, "Did this answer your question?");
    }

    public final String continueTo() {
        return this.resources.getString(R.string.hs_beacon_continue_to);
    }

    /**
     * Public, and also the default name that nameOrDefaultAgent substitutes for chatRatingLabel
     * and chatEnded.
     */
    public final String chatAgentNameIfMissing() {
        return this.resources.getString(R.string.hs_beacon_chat_agent_name_if_missing);
    }

    public final String responseTime() {
        return labelOr(this.labels.getResponseTime(), R.string.hs_beacon_respond_within_hours, "We usually respond in a few hours");
    }

    public final String escalationSearchText() {
        return labelOr(this.labels.getEscalationSearchText(), R.string.hs_beacon_escalation_search_text, "Browse our help docs for an answer to your question");
    }

    public final String conversationShowMore() {
        return this.resources.getString(R.string.hs_beacon_conversation_show_more);
    }

    public final String chatDownloadError() {
        return this.resources.getString(R.string.hs_beacon_chat_download_error);
    }

    public final String searchLabel() {
        return labelOr(this.labels.getSearchLabel(), R.string.hs_beacon_search, "Search");
    }

    public final String escalationSearchTitle() {
        return labelOr(this.labels.getEscalationSearchTitle(), R.string.hs_beacon_escalation_search_title, "Keep searching");
    }

    public final String customFieldDropdownLeaveBlank() {
        return this.resources.getString(R.string.hs_beacon_customfield_dropdown_leave_blank);
    }

    public final String downloadingImageAttachmentFailed() {
        return this.resources.getString(R.string.hs_beacon_chat_downloading_image_attachment_failed);
    }

    public final String sendAMessageTitle() {
        return labelOr(this.labels.getSendAMessage(), R.string.hs_beacon_send_a_message_title, "Send a message");
    }

    public final String escalationTalkText() {
        return labelOr(this.labels.getEscalationTalkText(), R.string.hs_beacon_escalation_talk_text, "Talk with a friendly member of our support team");
    }

    public final String customFieldSelectOption() {
        return this.resources.getString(R.string.hs_beacon_customfield_select_option);
    }

    public final String downloadingImageAttachment() {
        return this.resources.getString(R.string.hs_beacon_chat_downloading_image_attachment);
    }

    public final String subjectLabel() {
        return labelOr(this.labels.getSubjectLabel(), R.string.hs_beacon_subject, "Subject");
    }

    public final String escalationTalkTitle() {
        return labelOr(this.labels.getEscalationTalkTitle(), R.string.hs_beacon_escalation_talk_title, "Talk to us");
    }

    public final String chatEndedTitle() {
        return this.resources.getString(R.string.hs_beacon_chat_ended_title);
    }

    public final String replyLabel() {
        // The config label here is getAddReply.
        return labelOr(this.labels.getAddReply(), R.string.hs_beacon_reply, "Add a reply");
    }

    public final String chatTapToRetry() {
        return this.resources.getString(R.string.hs_beacon_chat_tap_to_retry);
    }

    public final String messageLabel() {
        // The fallback matches howCanWeHelp's, but the resource and config label differ, so the
        // two can show different text.
        return labelOr(this.labels.getMessageLabel(), R.string.hs_beacon_message, "How can we help?");
    }

    public final String downloadingAttachmentError(String str) {
        return this.resources.getString(R.string.hs_beacon_message_error_downloading_attachment, str);
    }

    public final String escalationThanksFeedback() {
        return labelOr(this.labels.getEscalationThanksFeedback(), R.string.hs_beacon_escalation_thanks_feedback, "Thanks for the feedback");
    }

    public final String chatEndUnassignedMessage() {
        return labelOr(this.labels.getChatEndUnassignedCalloutMessage(), R.string.hs_beacon_chat_end_chat_description_unassigned, "It looks like nobody made it to your chat. We'll send you an email response as soon as possible.");
    }

    public final String chatAttachmentImageDownload() {
        return this.resources.getString(R.string.hs_beacon_chat_attachment_image_download);
    }

    public final String nameLabel() {
        return labelOr(this.labels.getNameLabel(), R.string.hs_beacon_name, "Name");
    }

    public final String errorMessageFor(Throwable th) {
        // SocketTimeoutException is a subclass of IOException, so it must be tested first or
        // timeouts would get the network message. A null throwable fails every instanceof check
        // and yields the unknown-error string.
        return this.resources.getString(th instanceof SocketTimeoutException ? R.string.hs_beacon_error_timeout : th instanceof IOException ? R.string.hs_beacon_error_network : th instanceof HttpException ? R.string.hs_beacon_error_server : R.string.hs_beacon_error_unknown);
    }

    public final String escalationWhatNext() {
        return labelOr(this.labels.getEscalationWhatNext(), R.string.hs_beacon_escalation_whats_next, "What next?");
    }

    public final String chatEndUnassignedHeading() {
        return labelOr(this.labels.getChatEndUnassignedCalloutHeading(), R.string.hs_beacon_chat_end_chat_unassigned_header, "Sorry about that");
    }

    public final void setLabels(LabelsConfigApi labelsConfigApi) {
        // No copy is made and there is no null check; later label calls read the given object
        // directly.
        this.labels = labelsConfigApi;
    }

    public final String chatAttachmentUploadError() {
        return this.resources.getString(R.string.hs_beacon_chat_attachment_upload_error);
    }

    public final String openActivityNotFound() {
        return this.resources.getString(R.string.hs_beacon_error_open_activity_not_found);
    }

    public final String discard() {
        return this.resources.getString(R.string.hs_beacon_discard);
    }

    public final String getInTouch() {
        return labelOr(this.labels.getGetInTouch(), R.string.hs_beacon_get_in_touch, "Get in touch");
    }

    public final String chatHeadingSublabel() {
        return labelOr(this.labels.getChatHeadingSublabel(), R.string.hs_beacon_chat_heading_sublabel, "We’ll be with you soon");
    }

    public final String tryAgain() {
        return labelOr(this.labels.getTryAgain(), R.string.hs_beacon_try_again, "Try again");
    }

    public final String chatAvailabilityChangeMessage() {
        return labelOr(this.labels.getChatAvailabilityChangeMessage(), R.string.hs_beacon_chat_availability_change_message, "Our team's availability has changed and there's no longer anyone available to chat. Send us a message instead and we'll get back to you.");
    }

    public final String noTimeToWaitAround() {
        return labelOr(this.labels.getNoTimeToWaitAround(), R.string.hs_beacon_no_time_to_wait_around, "No time to wait around? We usually respond within a few hours");
    }

    public final String addYourMessageHere() {
        return labelOr(this.labels.getAddYourMessageHere(), R.string.hs_beacon_add_your_message_here, "Add your message here...");
    }

    public final String howCanWeHelp() {
        return labelOr(this.labels.getHowCanWeHelp(), R.string.hs_beacon_what_help_with, "How can we help?");
    }

    public final String chatHeadingTitle() {
        return labelOr(this.labels.getChatHeadingTitle(), R.string.hs_beacon_chat_heading, "Chat with our team");
    }

    public final String attachmentDownloadingWait(String str) {
        // The argument fills the resource's placeholder.
        return this.resources.getString(R.string.hs_beacon_attachment_downloading_please_wait, str);
    }

    public final String chatButtonDescription() {
        return labelOr(this.labels.getChatButtonDescription(), R.string.hs_beacon_chat_button_description, "Talk to our team in real-time");
    }

    public final String nothingFound() {
        return labelOr(this.labels.getNothingFound(), R.string.hs_beacon_nothing_found, "Hmm…");
    }

    public final String docsArticleErrorText() {
        return labelOr(this.labels.getDocsArticleErrorText(), R.string.hs_beacon_error_article, "There was a problem retrieving this article. Please double-check your internet connection and try again.");
    }

    public final String suggestedForYou() {
        return labelOr(this.labels.getSuggestedForYou(), R.string.hs_beacon_suggested_for_you, "Instant Answers");
    }

    public final String maxAttachmentsReached() {
        return this.resources.getString(R.string.hs_beacon_chat_max_attachments_reached);
    }

    public final String tryBroaderTerm() {
        return labelOr(this.labels.getTryBroaderTerm(), R.string.hs_beacon_article_search_empty_try_broader_term, "Try searching a broader term, or");
    }

    public final String chatButtonLabel() {
        return labelOr(this.labels.getChatButtonLabel(), R.string.hs_beacon_chat_button, "Chat");
    }

    public final String openUnknownError() {
        return this.resources.getString(R.string.hs_beacon_error_open_unknown);
    }

    public final String answers() {
        // The config label is getAnswer, singular, for this plural method name.
        return labelOr(this.labels.getAnswer(), R.string.hs_beacon_answers, "Answers");
    }

    public final String invalidLinkTapped() {
        return this.resources.getString(R.string.hs_beacon_message_error_invalid_link_tapped);
    }

    public final String chatMessageFailed() {
        return this.resources.getString(R.string.hs_beacon_chat_message_failed);
    }

    public final String uploadingAttachmentError(String str) {
        return this.resources.getString(R.string.hs_beacon_message_error_uploading_attachment, str);
    }

    public final String chatEmailHint() {
        return this.resources.getString(R.string.hs_beacon_chat_email_hint);
    }

    public final String previousMessages() {
        return labelOr(this.labels.getPreviousMessages(), R.string.hs_beacon_previous_messages, "Previous messages");
    }

    public final String articleNotFoundGoBack() {
        return this.resources.getString(R.string.hs_beacon_error_article_not_found_go_back);
    }

    public final String justNow() {
        return labelOr(this.labels.getJustNow(), R.string.hs_beacon_just_now, "Just Now");
    }

    public final String chatRatingButton() {
        return labelOr(this.labels.getChatRatingButton(), R.string.hs_beacon_chat_rating_button, "Submit");
    }

    public final String viewAndUpdateMessage() {
        return labelOr(this.labels.getViewAndUpdateMessage(), R.string.hs_beacon_view_and_update, "You can view and update your message in");
    }

    public final String chatEndDialogHeader() {
        return this.resources.getString(R.string.hs_beacon_chat_end_chat_dialog_header);
    }

    public final String markAsReadLabel() {
        return this.resources.getString(R.string.hs_beacon_notification_mark_as_read_action_label);
    }

    public final String articleErrorTitle() {
        return this.resources.getString(R.string.hs_beacon_error_article_error_title);
    }

    public final String lastUpdated() {
        // The trailing space in the fallback is kept, just as for received.
        return labelOr(this.labels.getLastUpdated(), R.string.hs_beacon_last_updated, "Last updated ");
    }

    public final String chatRatingCommentsPlaceholder() {
        return labelOr(this.labels.getChatRatingCommentsPlaceholder(), R.string.hs_beacon_chat_rating_comments_placeholder, "Any additional feedback?");
    }

    public final String invalidAttachmentExtensionError(String str) {
        // This is a separate resource from invalidAttachmentExtension; both format the given
        // extension into their text.
        return this.resources.getString(R.string.hs_beacon_chat_attachment_invalid_extension_error, str);
    }

    public final String chatEndWaitingMessage() {
        return labelOr(this.labels.getChatEndWaitingCustomerMessage(), R.string.hs_beacon_chat_end_waiting_message, "Your question has been added to our email queue and we'll get back to you shortly.");
    }

    public final String replyActionLabel() {
        return this.resources.getString(R.string.hs_beacon_notification_reply_action_label);
    }

    public final String articleNotFound() {
        return this.resources.getString(R.string.hs_beacon_error_article_not_found);
    }

    public final String errorLoadingMore() {
        return this.resources.getString(R.string.hs_beacon_error_loading_more);
    }

    public final String chatRatingSkip() {
        return this.resources.getString(R.string.hs_beacon_chat_rating_button_skip);
    }

    public final String waitingForAnswer() {
        return labelOr(this.labels.getWaitingForAnAnswer(), R.string.hs_beacon_waiting_answer, "Waiting for an answer");
    }

    public final String chatEndCalloutMessage() {
        return labelOr(this.labels.getChatEndCalloutMessage(), R.string.hs_beacon_chat_end_chat_description_success, "A copy of this conversation will land in your inbox shortly");
    }

    public final String agentRepliedDefaultTitle() {
        return this.resources.getString(R.string.hs_beacon_chat_notification_agent_replied_default_title);
    }

    public final String ask() {
        return labelOr(this.labels.getAsk(), R.string.hs_beacon_ask, "Ask");
    }

    public final String messageButtonLabel() {
        return labelOr(this.labels.getMessageButtonLabel(), R.string.hs_beacon_message_button, "Message");
    }

    public final String chatEndCalloutLink() {
        return labelOr(this.labels.getChatEndCalloutLink(), R.string.hs_beacon_chat_end_call_out_link, "Return home");
    }

    public final String chatConnected(String str) {
        // The name is substituted as given, so a blank name leaves an empty slot rather than the
        // default agent name.
        return labelOr(StringExtensionsKt.formatName(this.labels.getChatConnected(), str), R.string.hs_beacon_chat_connected, StringExtensionsKt.formatName("Connected to {{ name }}", str));
    }

    public final String chatEndCalloutHeading() {
        return labelOr(this.labels.getChatEndCalloutHeading(), R.string.hs_beacon_chat_end_chat_header_success, "All done!");
    }

    public final String chatDefaultAgentName() {
        return this.resources.getString(R.string.hs_beacon_chat_notification_default_agent_name);
    }

    public final String docsSearchEmptyText() {
        return labelOr(this.labels.getDocsSearchEmptyText(), R.string.hs_beacon_docs_search_empty_text, "We couldn't find any articles that match your search.");
    }

    public final String messageConfirmationText() {
        // The resource key here is hs_beacon_estimated_usually_response, not one named after the
        // method.
        return labelOr(this.labels.getMessageConfirmationText(), R.string.hs_beacon_estimated_usually_response, "You'll receive an email reply within a few hours.");
    }

    public final String chatViewConversation() {
        return this.resources.getString(R.string.hs_beacon_chat_view_conversation);
    }

    public final String weAreOnIt() {
        return labelOr(this.labels.getWeAreOnIt(), R.string.hs_beacon_we_are_on_it, "We're on it!");
    }

    public final String chatInactivityTitle() {
        return this.resources.getString(R.string.hs_beacon_chat_notification_inactivity_title);
    }

    public final String attachAFile() {
        return labelOr(this.labels.getAttachAFile(), R.string.hs_beacon_add_attachment, "Attach a file");
    }

    public final String chatBotConfirmMessage() {
        return labelOr(this.labels.getChatbotConfirmationMessage(), R.string.hs_beacon_chat_bot_confirm_message, "Thanks! Someone from our team will jump into the chat soon.");
    }

    public final String chatEnded(String str) {
        String strNameOrDefaultAgent = nameOrDefaultAgent(str);
        // The name goes through nameOrDefaultAgent first, so a null name still reads as the
        // default agent ending the chat in the config label and the fallback.
        return labelOr(StringExtensionsKt.formatName(this.labels.getChatEnded(), strNameOrDefaultAgent), R.string.hs_beacon_chat_ended, StringExtensionsKt.formatName("{{ name }} ended the chat", strNameOrDefaultAgent));
    }

    public final String chatNotificationChannel() {
        // Same resource as chatChannelId; either accessor returns the same id.
        return this.resources.getString(R.string.hs_beacon_chat_notification_channel_id);
    }

    public final String docsSearchErrorText() {
        // Like the other label accessors, this falls back to the English text only when both the
        // resource and the config label are blank or absent.
        return labelOr(this.labels.getDocsSearchErrorText(), R.string.hs_beacon_error_article_search, "There was a problem retrieving articles. Please double-check your internet connection and try again.");
    }
}
