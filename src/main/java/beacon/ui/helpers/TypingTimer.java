/*
 * Countdown that ends a typing burst: when debounceMillis elapse it sets the owning watcher's
 * typing state to false.
 */
package beacon.ui.helpers;

import android.os.CountDownTimer;

public final class TypingTimer extends CountDownTimer {
    public void onTick(long millisUntilFinished) {
    }

    public void onFinish() {
        this.watcher.setTyping(false);
    }

    final TypingStateWatcher watcher;

    TypingTimer(long debounceMillis, TypingStateWatcher watcher) {
        // The tick interval of 1500 ms has no effect on the result, because only onFinish acts.
        super(debounceMillis, 1500L);
        this.watcher = watcher;
    }
}
