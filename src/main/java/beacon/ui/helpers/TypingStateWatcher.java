/*
 * Turns a stream of text edits into typing-started and typing-stopped events. Every edit marks
 * typing and restarts a TypingTimer; when the timer finishes without another edit it sets typing
 * back to false. For example, with a 500 ms debounce and edits at 0 and 300 ms, the listener gets
 * true at 0 and false around 800 ms.
 */
package beacon.ui.helpers;

import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;

import kotlin.jvm.functions.Function1;

public final class TypingStateWatcher implements TextWatcher {
    private boolean typing;
    private CountDownTimer timer;
    final Function1 listener;
    final long debounceMillis;

    public final void setTyping(boolean value) {
        // The listener fires only on a change, so a run of edits reports true once.
        if (this.typing != value) {
            this.listener.invoke(value);
        }

        this.typing = value;
    }

    public void afterTextChanged(Editable s) {
        this.setTyping(true);
        CountDownTimer current = this.timer;
        // Cancelling the previous timer is what restarts the quiet period on each edit; without it
        // an earlier timer would report false mid-typing.
        if (current != null) {
            current.cancel();
        }

        this.timer = (CountDownTimer)(new TypingTimer(this.debounceMillis, this)).start();
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    TypingStateWatcher(Function1 listener, long debounceMillis) {
        this.listener = listener;
        this.debounceMillis = debounceMillis;
    }
}
