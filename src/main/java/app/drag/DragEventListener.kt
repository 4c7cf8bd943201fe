/*
 * Abstract base that joins the platform drag listener with the DragHandler interface.
 */
package app.drag

import android.view.View

abstract class DragEventListener : View.OnDragListener, DragHandler {
}
