/*
 * OkHttp logger that compacts body lines before passing them to AppLog.info, and drops header
 * lines for a fixed list of common headers.
 */
package app.logging.http

import app.logging.AppLog
import okhttp3.logging.HttpLoggingInterceptor

class SanitizingHttpLogger : HttpLoggingInterceptor.Logger {
    /**
     * Matched as substrings anywhere in a line, so any line without a brace or angle bracket that
     * mentions one of these is dropped.
     */
    private val ignoredHeaders = setOf(
        "Date:",
        "Content-Type:",
        "Content-Length:",
        "Connection:",
        "Cache-Control:",
        "Server:",
        "Set-Cookie:",
        "X-AspNet-Version:",
        "X-Powered-By:"
    )

    override fun log(message: String) {
        // Payload bodies: drop line breaks, XML declarations and namespaces, and collapse whitespace
        if (message.contains("{") || message.contains("<")) {
            message
                .replace("\n", "")
                .replace("\r", "")
                .replace(Regex("<\\?xml.*\\?>"), "")
                .replace(Regex("xmlns(:\\w+)?=\"[^\"]*\""), "")
                .replace(Regex("\\s+"), " ")
                .replace(Regex("\\s*:\\s*"), ":")
                .replace(Regex("\\s*,\\s*"), ",")
                .trim()
                .apply { AppLog.info(this) }
        } else {
            for (ignoredHeader in ignoredHeaders) {
                if (message.contains(ignoredHeader)) return
            }

            AppLog.info(message)
        }
    }
}
