package com.melvinia.beacon.internal.presentation.extensions

import android.text.Editable
import android.text.Html
import org.xml.sax.XMLReader

/**
 * Draws HTML lists, which Html leaves flat: each item of a bulleted list starts a line with a
 * bullet, each item of a numbered list with its number.
 */
class HtmlListTagHandler : Html.TagHandler {
    /** The open lists, innermost last: null for a bulleted list, else the last number used. */
    private val lists = ArrayDeque<Int?>()

    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader) {
        when (tag) {
            UL -> if (opening) lists.addLast(null) else lists.removeLastOrNull()
            OL -> if (opening) lists.addLast(0) else lists.removeLastOrNull()
            LI -> if (opening) {
                if (output.isNotEmpty() && output.last() != '\n') output.append('\n')
                output.append("  ".repeat((lists.size - 1).coerceAtLeast(0)))
                val number = lists.lastOrNull()?.plus(1)
                if (number != null) lists[lists.size - 1] = number
                output.append(if (number == null) "• " else "$number. ")
            } else if (output.isNotEmpty() && output.last() != '\n') {
                output.append('\n')
            }
        }
    }

    companion object {
        private const val UL = "hs_ul"
        private const val OL = "hs_ol"
        private const val LI = "hs_li"

        /** Renames the list tags so that Html hands them to this handler. */
        fun replaceHtmlListTagsWithCustomListTags(html: String): String = html
            .replace(Regex("<(/?)ul\\b", RegexOption.IGNORE_CASE), "<$1$UL")
            .replace(Regex("<(/?)ol\\b", RegexOption.IGNORE_CASE), "<$1$OL")
            .replace(Regex("<(/?)li\\b", RegexOption.IGNORE_CASE), "<$1$LI")
    }
}
