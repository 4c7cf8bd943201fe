/*
 * Docs article models: previews for search results and related links, and details with the full
 * text. Every field has a default, so each class builds with no arguments.
 */
package com.melvinia.beacon.internal.core.model

/** Docs articles as the docs endpoints serve them. */
class ArticleApi {
    data class ArticleDocPreview(val id: String = "", val url: String = "", val name: String = "", val preview: String? = null)
}

data class ArticleDetailsApi(
    val id: String = "",
    val name: String = "",
    val text: String = "",
    val url: String = "",
    val related: List<ArticleApi.ArticleDocPreview> = emptyList(),
)

data class ArticleSearchResponseApi(val items: List<ArticleApi.ArticleDocPreview> = emptyList())
