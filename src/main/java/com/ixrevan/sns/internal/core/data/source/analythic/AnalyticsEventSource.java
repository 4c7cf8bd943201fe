/*
 * Passes lists of tracking events to an EventSender and hands back its Boolean result, with no
 * logic of its own.
 */
package com.ixrevan.sns.internal.core.data.source.analythic;

import com.ixrevan.sns.core.data.model.SNSTrackEvents;
import com.ixrevan.sns.internal.log.cacher.EventSender;

import java.util.List;

import kotlin.coroutines.Continuation;

public final class AnalyticsEventSource {

    public final EventSender<List<SNSTrackEvents>> sender;

    public AnalyticsEventSource(EventSender<List<SNSTrackEvents>> sender) {
        this.sender = sender;
    }

    /**
     * The list goes to the sender unchanged; the returned Object is either the Boolean or the
     * coroutine suspension marker, as for any suspend call.
     */
    public final Object sendEvents(List<SNSTrackEvents> list, Continuation<? super Boolean> continuation) {
        return this.sender.send(list, continuation);
    }
}
