/*
 * Turns a stream of remote pointer events into desktop mouse actions using a small state machine.
 * onEvent routes raw down, move and up events to onDown, onMove and onUp, which share the finger
 * map, mode, primary id, touch-down point and time, and scroll anchor. Ready-made Tap and Scroll
 * events skip that state and map straight to actions. The first finger down opens a pending
 * gesture, later events settle it as click, right-click, drag or scroll, and lifting the last
 * finger returns to Idle.
 */
package com.jalvetor.sharex.share.shared

import kotlin.math.hypot

/**
 * Interprets viewer touch streams as desktop mouse intent.
 *
 * - a one-finger tap moves the cursor to the finger, then left-clicks;
 * - a one-finger press held for [longPressMs] and released right-clicks;
 * - a one-finger press held for [longPressMs] and then moved drags with the left button;
 * - moving a finger before [longPressMs], or putting down a second finger, scrolls.
 *
 * Time is read from the supplied [clock].
 */
class TouchToMouseTranslator(
    private val clock: () -> Long,
    private val slop: Float = 0.012f,
    private val longPressMs: Long = 600L,
) {
    enum class Button { Left, Right }

    /**
     * Handlers return these in lists whose order matters, such as MoveTo before Click so the click
     * lands where the finger is.
     */
    sealed interface MouseAction {
        data class MoveTo(val x: Float, val y: Float) : MouseAction
        data class Press(val button: Button) : MouseAction
        data class Release(val button: Button) : MouseAction
        data class Click(val button: Button) : MouseAction
        data class Scroll(val dx: Float, val dy: Float) : MouseAction
    }

    enum class Gesture { Click, RightClick, Drag, Scroll }

    private data class Point(val x: Float, val y: Float)

    /**
     * Pending means one finger is down and the gesture is undecided; Draining means a drag's
     * mouse-up was sent while fingers remain, which are then ignored.
     */
    private enum class Mode { Idle, Pending, Dragging, Scrolling, Draining }

    /**
     * Holds the last position of each finger now down, keyed by pointer id; moves and lifts for
     * ids missing here are ignored.
     */
    private val fingers = LinkedHashMap<Int, Point>()
    private var mode = Mode.Idle
    /**
     * Holds -1 whenever no finger is down.
     */
    private var primaryId = -1
    /**
     * Holds the primary finger's touch-down point, which the slop test measures from.
     */
    private var start = Point(0f, 0f)
    private var downAtMs = 0L
    /**
     * Holds the centroid at the last scroll emission, so each delta covers only new movement.
     */
    private var scrollAnchor = Point(0f, 0f)

    /** Called with each recognised gesture. */
    var onGesture: (Gesture) -> Unit = {}

    fun onEvent(event: RemoteInputEvent): List<MouseAction> =
        when (event) {
            is RemoteInputEvent.PointerDown -> onDown(event.pointerId, Point(event.x, event.y))
            is RemoteInputEvent.PointerMove -> onMove(event.pointerId, Point(event.x, event.y))
            is RemoteInputEvent.PointerUp -> onUp(event.pointerId, Point(event.x, event.y))
            is RemoteInputEvent.Tap -> listOf(
                MouseAction.MoveTo(event.x, event.y),
                MouseAction.Click(Button.Left),
            )
            is RemoteInputEvent.Scroll -> listOf(
                MouseAction.MoveTo(event.x, event.y),
                MouseAction.Scroll(event.deltaX, event.deltaY),
            )
            is RemoteInputEvent.KeyEvent,
            is RemoteInputEvent.TextInput,
            is RemoteInputEvent.GlobalAction,
            -> emptyList()
        }

    /** Releases a held drag and clears all touch state. */
    fun reset(): List<MouseAction> {
        // Only Dragging still needs a release; in Draining it was already sent.
        val actions =
            if (mode == Mode.Dragging) listOf(MouseAction.Release(Button.Left))
            else emptyList()
        fingers.clear()
        mode = Mode.Idle
        primaryId = -1
        return actions
    }

    private fun onDown(id: Int, point: Point): List<MouseAction> {
        fingers[id] = point
        return when (mode) {
            Mode.Idle -> {
                mode = Mode.Pending
                primaryId = id
                start = point
                downAtMs = clock()
                listOf(MouseAction.MoveTo(point.x, point.y))
            }
            // A second finger before the gesture is settled turns it into a scroll, and no click
            // is sent.
            Mode.Pending -> {
                startScrolling()
                emptyList()
            }
            // Re-anchoring keeps the centroid shift from an added finger from being reported as
            // scroll.
            Mode.Scrolling -> {
                scrollAnchor = centroid()
                emptyList()
            }
            // Extra fingers are only recorded; they move nothing.
            Mode.Dragging, Mode.Draining -> emptyList()
        }
    }

    private fun onMove(id: Int, point: Point): List<MouseAction> {
        if (!fingers.containsKey(id)) return emptyList()
        fingers[id] = point
        return when (mode) {
            Mode.Idle, Mode.Draining -> emptyList()
            Mode.Pending -> {
                // Only the primary finger can settle the gesture, and only past slop: with the
                // default 0.012, moving 0.01 from start keeps it pending.
                if (id != primaryId || distance(start, point) <= slop) {
                    emptyList()
                } else if (clock() - downAtMs >= longPressMs) {
                    mode = Mode.Dragging
                    onGesture(Gesture.Drag)
                    listOf(
                        MouseAction.Press(Button.Left),
                        MouseAction.MoveTo(point.x, point.y),
                    )
                } else {
                    // Moving before the long press is scroll intent. Seed at
                    // the original touch-down, then report movement from here.
                    fingers[id] = start
                    startScrolling()
                    fingers[id] = point
                    // With one finger the centroid is the finger, so moving from (0.5, 0.5) to
                    // (0.52, 0.5) emits Scroll(0.02, 0).
                    scrollBy()
                }
            }
            Mode.Scrolling -> scrollBy()
            Mode.Dragging ->
                if (id == primaryId) listOf(MouseAction.MoveTo(point.x, point.y)) else emptyList()
        }
    }

    private fun onUp(id: Int, point: Point): List<MouseAction> {
        if (fingers.remove(id) == null) return emptyList()
        val actions =
            when (mode) {
                Mode.Idle, Mode.Draining -> emptyList()
                Mode.Pending -> {
                    // Pending here means one finger that never left the slop, so only hold time
                    // matters: down at 1000 and up at 1650 gives 650 ms, a right-click.
                    val heldMs = clock() - downAtMs
                    val rightClick = heldMs >= longPressMs
                    onGesture(if (rightClick) Gesture.RightClick else Gesture.Click)
                    listOf(
                        MouseAction.MoveTo(point.x, point.y),
                        MouseAction.Click(if (rightClick) Button.Right else Button.Left),
                    )
                }
                Mode.Scrolling -> {
                    // Re-anchoring on the remaining fingers stops a lift from producing a jump.
                    if (fingers.isNotEmpty()) scrollAnchor = centroid()
                    emptyList()
                }
                Mode.Dragging ->
                    if (id == primaryId) {
                        // Send the mouse-up now and ignore the remaining fingers until all are lifted.
                        mode = Mode.Draining
                        listOf(
                            MouseAction.MoveTo(point.x, point.y),
                            MouseAction.Release(Button.Left),
                        )
                    } else {
                        // Lifting a non-primary finger leaves the drag going.
                        emptyList()
                    }
            }
        // The last lift resets from every mode, which is how Draining ends.
        if (fingers.isEmpty()) {
            mode = Mode.Idle
            primaryId = -1
        }
        return actions
    }

    private fun startScrolling() {
        mode = Mode.Scrolling
        scrollAnchor = centroid()
        onGesture(Gesture.Scroll)
    }

    private fun scrollBy(): List<MouseAction> {
        val current = centroid()
        val dx = current.x - scrollAnchor.x
        val dy = current.y - scrollAnchor.y
        scrollAnchor = current
        // A zero delta emits nothing, while the anchor still advances.
        if (dx == 0f && dy == 0f) return emptyList()
        return listOf(MouseAction.Scroll(dx, dy))
    }

    /**
     * Callers reach this only with at least one finger down, since averaging an empty list yields
     * NaN.
     */
    private fun centroid(): Point =
        Point(
            x = fingers.values.map { it.x }.average().toFloat(),
            y = fingers.values.map { it.y }.average().toFloat(),
        )

    private fun distance(a: Point, b: Point): Float =
        hypot((a.x - b.x).toDouble(), (a.y - b.y).toDouble()).toFloat()
}
