/*
 * Exception subtype of AttachmentUploadException that carries a message and the DocumentFileCompat
 * it concerns.
 */
package com.melvinia.beacon.internal.domain.model

import documentfile.DocumentFileCompat

class InvalidFileLocation(message: String, documentFileCompat: DocumentFileCompat) :
    AttachmentUploadException(message, documentFileCompat)
