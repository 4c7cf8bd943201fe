package com.ixrevan.sns.internal.core

/** Provides a value of T when asked. */
interface ValueProvider<T>
