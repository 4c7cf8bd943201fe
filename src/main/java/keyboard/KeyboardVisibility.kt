/*
 * Checks the IME's inset visibility on every global layout of the content view, and calls onChange
 * only when it differs from the last value seen.
 */
package keyboard

import android.app.Activity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** Calls [onChange] when the soft keyboard opens or closes. */
fun Activity.observeKeyboardVisibility(onChange: (Boolean) -> Unit) {
    val content = findViewById<android.view.View>(android.R.id.content)
    // Starts as closed, so a keyboard already open at the first layout is reported once as true.
    var open = false
    content.viewTreeObserver.addOnGlobalLayoutListener {
        val nowOpen = ViewCompat.getRootWindowInsets(content)?.isVisible(WindowInsetsCompat.Type.ime()) ?: false
        if (nowOpen != open) {
            open = nowOpen
            onChange(nowOpen)
        }
    }
}
