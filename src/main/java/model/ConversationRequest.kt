package model

import documentfile.DocumentFileCompat

/** A picked attachment copied for sending: the copy's Uri and the picked file. */
data class ConversationRequest(val uriString: String, val file: DocumentFileCompat?)
