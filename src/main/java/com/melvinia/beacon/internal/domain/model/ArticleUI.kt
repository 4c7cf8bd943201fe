package com.melvinia.beacon.internal.domain.model

/** A row of the docs list: an article with its preview, or a link the beacon suggests. */
sealed class ArticleUI(val id: String, val title: String, val url: String)

class ArticleDocUI(id: String, title: String, url: String, val preview: String?) : ArticleUI(id, title, url)

class ArticleLinkUI(id: String, title: String, url: String) : ArticleUI(id, title, url)
