/*
 * Static helpers that attach listeners to an EditText and move its cursor. The $default methods
 * fill in defaults for the parameters whose bits are set in a mask, then delegate to the full
 * method. Submit handling fires a callback on a chosen IME action or, optionally, a hardware Enter
 * press. Text changes can go to optional per-phase callbacks or through TypingStateWatcher, which
 * reports when typing starts and, after a quiet period, when it stops.
 */
package beacon.ui.helpers;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;

public abstract class EditTextUtils {

    public static void setOnSubmitListener$default(EditText editText, int action, boolean submitOnEnter, Function0 block, int mask, Object marker) {
        // Bit 1 selects the default action IME_ACTION_DONE and bit 2 turns submitOnEnter off; mask
        // 3 applies both defaults.
        if ((mask & 1) != 0) {
            action = EditorInfo.IME_ACTION_DONE;
        }

        if ((mask & 2) != 0) {
            submitOnEnter = false;
        }

        setOnSubmitListener(editText, action, submitOnEnter, block);
    }

    public static final void setOnSubmitListener(EditText editText, final int action, final boolean submitOnEnter, final Function0 block) {
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public final boolean onEditorAction(final TextView textView, int actionCode, KeyEvent event) {
                boolean result = false;
                // Returning true consumes the event, so the IME or key handling takes no further
                // action for a matched submit.
                if (actionCode == action) {
                    result = true;
                } else if (actionCode == EditorInfo.IME_NULL && submitOnEnter) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        result = true;
                    }
                }

                if (result) {
                    block.invoke();
                }
                return result;
            }
        });
    }

    public final static void addDebouncedListener(EditText editText, long debounceDelay, Function1 listener) {
        // The listener receives true when typing begins and false once no edit has happened for
        // debounceDelay milliseconds.
        editText.addTextChangedListener(new TypingStateWatcher(listener, debounceDelay));
    }

    public static TextWatcher addTextChangedCallbacks$default(EditText editText, Function4 beforeTextChangedCallback, Function4 onTextChangedCallback, Function1 afterTextChanged, int i, Object marker) {
        // Bits 1, 2 and 4 drop the before, on and after callbacks respectively; a dropped callback
        // is simply skipped when the watcher fires.
        if ((i & 1) != 0) {
            beforeTextChangedCallback = null;
        }

        if ((i & 2) != 0) {
            onTextChangedCallback = null;
        }

        if ((i & 4) != 0) {
            afterTextChanged = null;
        }

        return addTextChangedCallbacks(editText, beforeTextChangedCallback, onTextChangedCallback, afterTextChanged);
    }

    /**
     * The watcher is returned so the caller can later remove it with removeTextChangedListener.
     */
    public static final TextWatcher addTextChangedCallbacks(EditText editText, final Function4 beforeTextChanged, final Function4 onTextChanged, final Function1 afterTextChanged) {
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                if (beforeTextChanged != null) {
                    beforeTextChanged.invoke(text, start, count, after);
                }

            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (onTextChanged != null) {
                    onTextChanged.invoke(text, start, before, count);
                }

            }

            public void afterTextChanged(Editable s) {
                if (afterTextChanged != null) {
                    afterTextChanged.invoke(s);
                }

            }
        };
        editText.addTextChangedListener(watcher);
        return watcher;
    }

    public static final TextWatcher addChangeListener(EditText editText,  final Function1 listener) {
        // Mask 3 drops the before and on callbacks, so the listener is invoked only from
        // afterTextChanged with the Editable.
        return addTextChangedCallbacks$default(editText, (Function4)null, (Function4)null, listener, 3, (Object)null);
    }

    public static final void setOnFocusChange(EditText editText, final Function1 listener) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public final void onFocusChange(View view, boolean focused) {
                // The focus flag is boxed to a Boolean for the Kotlin function.
                listener.invoke(focused);
            }
        });
    }

    public static final void moveCursorToStart(EditText editText) {
        editText.setSelection(0);
    }

    public static final void moveCursorToEnd(EditText editText) {
        editText.setSelection(editText.getText().length());
    }

    public static final void setTextAndCursor(EditText editText, final String text) {
        editText.setText(text);
        // Places the cursor after the last character of the new text.
        editText.setSelection(text.length());
    }

    public static final void focusAndShowKeyboard(EditText editText) {
        // Focus is requested before the keyboard is shown so the keyboard attaches to this field.
        editText.requestFocus();
        ViewExtensionsKt.showKeyboard(editText);
    }
}
