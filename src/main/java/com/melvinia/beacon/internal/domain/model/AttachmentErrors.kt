package com.melvinia.beacon.internal.domain.model

import documentfile.DocumentFileCompat

/** An attachment that can't be sent, with the message to show. */
open class AttachmentUploadException(message: String, val file: DocumentFileCompat) : Exception(message)

class FileTooLarge(message: String, file: DocumentFileCompat) : AttachmentUploadException(message, file)

class InvalidExtension(message: String, file: DocumentFileCompat) : AttachmentUploadException(message, file)

class NetworkException(message: String) : Exception(message)
