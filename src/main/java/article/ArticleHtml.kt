/*
 * Builds a complete HTML page for a WebView from article details: the article body, followed by an
 * optional block of related-article cards. buildHtml first rewrites protocol-relative image
 * sources in the body to https, then asks relatedSection for the cards and places both inside a
 * fixed page template. The body is inserted as HTML, while each related item's url, name and
 * cleaned preview go through escapeHtml before being formatted into a card.
 */
package article

import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.presentation.extensions.cleanUpPreview

internal class ArticleHtml {

    fun buildHtml(articleApi: ArticleDetailsApi, iconsScript: String): String {
        val forcedHttpsText = forceHttps(articleApi.text)
        val relatedSection = relatedSection(articleApi.related, iconsScript)

        return """<!doctype html>
            <html>
            <head>
            <meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0'>
            <link rel='stylesheet' type='text/css' href='file:///android_res/raw/hs_beacon_article.css'>
            </head>
            <body>
                <div class="c-article-container">
                    <article id="fullArticle">$forcedHttpsText</article>
            </div>
            $relatedSection
            </body>
            </html>"""
    }

    // Protocol-relative image sources would not load inside the WebView, so force https
    private fun forceHttps(text: String): String {
        return text.replace("src=\"//", "src=\"https://")
    }

    /**
     * Returns an empty string when related is empty, so the page gets no related block; otherwise
     * it builds one anchor card per item, in list order.
     */
    private fun relatedSection(related: List<ArticleApi.ArticleDocPreview>, iconsScript: String): String {
        var relatedHtml = ""
        if (related.isNotEmpty()) {
            val content = StringBuilder()
            related.forEach {
                // Every value is escaped before String.format, so a quote in a url cannot end the
                // href attribute. A % in a name is inserted literally, because format only
                // interprets the template. A null preview becomes an empty description.
                content.append(
                    String.format(
                        """
            <a href="%s" class="c-RelatedArticles__card">
                <div class="c-RelatedArticles__card-title">%s</div>
                <div class="c-RelatedArticles__card-desc">%s</div>
              </a>
        """,
                        escapeHtml(it.url),
                        escapeHtml(it.name),
                        escapeHtml(it.preview?.cleanUpPreview() ?: "")
                    )
                )
            }

            // The cards are already escaped, but iconsScript goes into the title div exactly as
            // passed.
            relatedHtml = String.format(
                """
            <div class="c-RelatedArticles">
                <div class="c-RelatedArticles__content">
                <div class="c-RelatedArticles__title">%s</div>
                    %s
                </div>
            </div>
        """, iconsScript, content.toString()
            )
        }
        return relatedHtml
    }

    /**
     * Escapes the five characters that could end a quoted attribute or open a tag, e.g. a"<b
     * becomes a&quot;&lt;b; the builder grows beyond the input length when anything is escaped.
     */
    private fun escapeHtml(value: String): String {
        val builder = StringBuilder(value.length)
        for (c in value) {
            // Any character other than the five listed, including non-ASCII, is copied unchanged.
            when (c) {
                '&' -> builder.append("&amp;")
                '<' -> builder.append("&lt;")
                '>' -> builder.append("&gt;")
                '"' -> builder.append("&quot;")
                '\'' -> builder.append("&#39;")
                else -> builder.append(c)
            }
        }
        return builder.toString()
    }
}
