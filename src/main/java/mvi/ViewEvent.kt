package mvi

/** A one-off event that a legacy MVI view sends out. */
interface ViewEvent
