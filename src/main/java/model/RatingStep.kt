package model

/** Where the customer is in rating a chat that has ended. */
enum class RatingStep { IDLE, RATING, ADDING_FEEDBACK_COLLAPSED, ADDING_FEEDBACK_EXPANDED, RATING_SKIPPED, RATING_SENT }
