package com.ixrevan.sns.core.data.model

/** An analytics event of the identity SDK. */
class SNSTrackEvents
