package app.drag

/** What a drag listener handles beside onDrag; no file calls a member of it. */
interface DragHandler
