package com.melvinia.beacon.internal.presentation.extensions

import android.graphics.Color
import android.net.Uri
import android.text.Spanned
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.core.text.util.LinkifyCompat
import android.text.SpannableString
import android.text.util.Linkify

/** Puts [name] into a "{{ name }}" template; a null template stays null. */
fun formatName(template: String?, name: String): String? =
    template?.replace(Regex("\\{\\{\\s*name\\s*\\}\\}"), name)

/** A "#rrggbb" colour of the beacon's config. */
fun parseColor(color: String): Int = Color.parseColor(color)

fun String.isGif(): Boolean = equals("image/gif", ignoreCase = true)

fun String.isImage(): Boolean = startsWith("image/", ignoreCase = true)

/** The text with its web links made clickable, without reading it as HTML. */
fun String.linkifyWithoutFromHtml(): Spanned =
    SpannableString(this).also { LinkifyCompat.addLinks(it, Linkify.WEB_URLS) }

/** The file name at the end of an image URL, e.g. "photo.png", or null when it has no extension. */
fun String.imageUrlNameAndExtension(): String? =
    Uri.parse(this).lastPathSegment?.takeIf { it.contains('.') }

/** An article preview as plain text: tags dropped, spaces joined. */
fun String.cleanUpPreview(): String =
    HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().replace(Regex("\\s+"), " ").trim()

/** Shows the preview in [view], or hides the view when there is none. */
fun String?.bindPreviewText(view: TextView) {
    if (isNullOrBlank()) {
        view.visibility = android.view.View.GONE
    } else {
        view.visibility = android.view.View.VISIBLE
        view.text = cleanUpPreview()
    }
}
