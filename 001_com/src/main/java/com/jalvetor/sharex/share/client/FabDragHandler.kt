/*
 * Turns pointer gestures on a floating button into either a drag that moves it inside its parent
 * or a tap that toggles a controls flag. Each gesture starts at the first down. Once a pressed
 * pointer moves beyond touch slop from that point, each later move shifts fabOffset, clamped so
 * the button stays inside parentSize. When all pointers lift, a gesture that never crossed the
 * slop flips showControls.
 */
package com.jalvetor.sharex.share.client

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.IntSize
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * 🎯 Draggable FAB Handler
 *
 * Handles both click and drag interactions for a draggable FAB.
 *
 * Features:
 * - Single tap detection (toggle controls)
 * - Drag detection with touch slop threshold
 * - Bounds-safe position updates
 */
private class FabDragHandler(
    private val fabSizePx: Float,
    private val fabOffset: MutableState<Offset?>,
    private val parentSize: MutableState<IntSize>,
    private val showControls: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val touchSlop = viewConfiguration.touchSlop
        awaitEachGesture {
            // requireUnconsumed = false tracks the gesture even when something else already
            // consumed the down event.
            val down = awaitFirstDown(requireUnconsumed = false)
            var isDragging = false
            
            while (true) {
                val event = awaitPointerEvent()
                event.changes.forEach { drag ->
                    if (drag.pressed) {
                        // Check if drag threshold exceeded
                        val distance = (drag.position - down.position).getDistance()
                        // Distance is measured from the first down, not summed from deltas. Once
                        // dragging starts, it stays on for the rest of the gesture.
                        if (!isDragging && distance > touchSlop) {
                            isDragging = true
                        }
                        
                        if (isDragging) {
                            val delta = drag.positionChange()
                            val currentOffset = fabOffset.value
                            // While no offset has been placed, a drag moves nothing and its events
                            // are not consumed.
                            if (currentOffset != null) {
                                val bounds = parentSize.value
                                
                                // Example: a 1080 px wide parent and a 168 px button keep x within
                                // 0..912. A parent narrower than the button collapses the range to
                                // 0.
                                val newX = (currentOffset.x + delta.x)
                                    .coerceIn(0f, (bounds.width - fabSizePx).coerceAtLeast(0f))
                                val newY = (currentOffset.y + delta.y)
                                    .coerceIn(0f, (bounds.height - fabSizePx).coerceAtLeast(0f))
                                
                                fabOffset.value = Offset(newX, newY)
                                // Consumed only when the button actually moved.
                                drag.consume()
                            }
                        }
                    }
                }
                
                // The gesture ends when no pointer is pressed. Only then is a gesture without a
                // drag counted as a tap.
                if (event.changes.none { it.pressed }) {
                    // Gesture ended - if not dragged, treat as tap
                    if (!isDragging) {
                        showControls.value = !showControls.value
                    }
                    break
                }
            }
        }
    }
}
