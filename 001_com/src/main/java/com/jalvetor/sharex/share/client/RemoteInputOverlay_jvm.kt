package com.jalvetor.sharex.share.client

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged

import com.jalvetor.sharex.share.shared.RemoteInputEvent

@Composable
fun RemoteInputOverlay(
    onRemoteInput: (RemoteInputEvent) -> Unit,
    modifier: Modifier = Modifier
) {
    // Keep the latest dispatcher reachable without rebuilding the gesture pipeline
    // every time the parent recomposes.
    val currentOnRemoteInput = rememberUpdatedState(onRemoteInput)
    val captureModifier = modifier.fillMaxSize()
    // rememberUpdatedState returns the same State each recomposition, so this key never changes
    // and the handler is built once.
    val handler: PointerInputEventHandler = remember(currentOnRemoteInput) {
        PointerInputEventHandler {
            awaitPointerEventScope {
                awaitRemoteInput(currentOnRemoteInput)
            }
        }
    }
    // Empty Box: it only captures pointer input.
    Box(modifier = captureModifier.pointerInput(Unit, handler))
}

// Maps a position to 0..1 fractions of the input area; null while the area has no size.
private fun AwaitPointerEventScope.normalize(offset: Offset): Pair<Float, Float>? {
    val size = size
    // A zero width or height would make the fractions NaN or infinite.
    if (size.width <= 0 || size.height <= 0) return null
    // Clamps drags past the edges: with width 600, x = 150 gives 0.25 and x = 700 gives 1.
    val xFraction = (offset.x / size.width).coerceIn(0f, 1f)
    val yFraction = (offset.y / size.height).coerceIn(0f, 1f)
    return xFraction to yFraction
}

// Forwards the overlay's pointer events for as long as it lives: press, drag and release as
// pointer events by pointer id, the mouse wheel as scroll, all at 0..1 positions. Moves without a
// pressed button are not sent.
private suspend fun AwaitPointerEventScope.awaitRemoteInput(onRemoteInput: State<(RemoteInputEvent) -> Unit>) {
    while (true) {
        val event = awaitPointerEvent()
        for (change in event.changes) {
            val (x, y) = normalize(change.position) ?: continue
            val pointerId = change.id.value.toInt()
            val input = when {
                event.type == PointerEventType.Scroll ->
                    RemoteInputEvent.Scroll(x, y, change.scrollDelta.x, change.scrollDelta.y)
                change.changedToDown() -> RemoteInputEvent.PointerDown(pointerId, x, y)
                change.changedToUp() -> RemoteInputEvent.PointerUp(pointerId, x, y)
                change.pressed && change.positionChanged() -> RemoteInputEvent.PointerMove(pointerId, x, y)
                else -> null
            } ?: continue
            onRemoteInput.value(input)
            change.consume()
        }
    }
}
