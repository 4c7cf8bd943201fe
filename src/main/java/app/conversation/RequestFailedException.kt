package app.conversation

import model.ConversationRequest

/** An attachment of the contact form that could not be sent. */
internal class RequestFailedException(val request: ConversationRequest) : Exception("Could not send ${request.uriString}")
