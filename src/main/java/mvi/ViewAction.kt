package mvi

/** What the user asks a legacy MVI view to do. */
interface ViewAction
