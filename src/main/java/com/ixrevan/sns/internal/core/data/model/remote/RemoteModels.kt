package com.ixrevan.sns.internal.core.data.model.remote

/** A metadata entry of an applicant as the server sends it. */
data class RemoteMetadataItem(val key: String?, val value: String?)

/** A document that was uploaded. */
class UploadedDocument
