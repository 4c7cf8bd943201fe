package com.melvinia.beacon.internal.presentation.ui.chat

/** The chat screen's side of the rating: told when the rating starts to show. */
interface ChatRatingListener {
    fun onRatingStarted()
}
