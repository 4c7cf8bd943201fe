package com.melvinia.beacon.model

/** The screens the SDK can open directly; the rest belong to its home screen. */
enum class BeaconScreens { ASK, ARTICLE_SCREEN, CONTACT_FORM_SCREEN, PREVIOUS_MESSAGES, CHAT }
