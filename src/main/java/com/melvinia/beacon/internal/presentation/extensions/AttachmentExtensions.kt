/*
 * Helpers for picked attachments: Uri scheme checks, an allowed-extension check and the file name
 * to use.
 */
package com.melvinia.beacon.internal.presentation.extensions

import android.content.ContentResolver
import android.net.Uri
import documentfile.DocumentFileCompat

private val VALID_EXTENSIONS = setOf(
    "jpg", "jpeg", "png", "gif", "webp", "heic", "pdf", "txt", "csv", "doc", "docx", "xls", "xlsx",
    "ppt", "pptx", "zip", "rtf", "odt", "mp4", "mov", "mp3",
)

fun Uri.isContentScheme(): Boolean = scheme == ContentResolver.SCHEME_CONTENT

fun Uri.isFileScheme(): Boolean = scheme == ContentResolver.SCHEME_FILE

/**
 * Case is ignored, so "PNG" passes just like "png".
 */
val DocumentFileCompat.isValidExtension: Boolean
    get() = extension.lowercase() in VALID_EXTENSIONS

/**
 * A name "report" with extension "pdf" gives "report.pdf"; a name that is already "report.pdf"
 * stays as it is.
 */
fun DocumentFileCompat.nameWithExtension(): String =
    if (name.endsWith(".$extension")) name else "$name.$extension"
