package com.jalvetor.sharex.share.client

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.TouchApp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.jalvetor.sharex.ui.theme.primaryAccent
import com.jalvetor.sharex.ui.theme.textPrimary

@Composable
private fun ConnectedDeviceFab(
    fabSizePx: Float,
    showControls: MutableState<Boolean>,
    fabOffset: MutableState<Offset>,
    parentSize: MutableState<IntSize>
) {
    // Dragging moves the button inside the parent bounds; a tap without movement toggles the controls.
    val dragHandler = remember(fabSizePx) {
        PointerInputEventHandler {
            awaitEachGesture {
                val down = awaitFirstDown()
                var dragged = false
                drag(down.id) { change ->
                    val delta = change.positionChange()
                    // Any nonzero movement, however small, counts as a drag and suppresses the
                    // toggle.
                    if (delta != Offset.Zero) {
                        dragged = true
                        // Clamping to zero keeps coerceIn valid when the parent is smaller than
                        // the button, since a negative max would make it throw. For example, width
                        // 30 with fabSizePx 44 gives -14, which becomes 0.
                        val maxX = (parentSize.value.width - fabSizePx).coerceAtLeast(0f)
                        val maxY = (parentSize.value.height - fabSizePx).coerceAtLeast(0f)
                        // The offset is the button's top-left corner, so it stays within
                        // 0..parent-minus-button. For example, width 1000 with fabSizePx 132
                        // allows x from 0 to 868.
                        val next = fabOffset.value + delta
                        fabOffset.value = Offset(
                            x = next.x.coerceIn(0f, maxX),
                            y = next.y.coerceIn(0f, maxY)
                        )
                        // Consuming each move keeps other pointer handlers from also acting on it.
                        change.consume()
                    }
                }
                // This runs once the pointer is released, after the drag loop ends.
                if (!dragged) {
                    showControls.value = !showControls.value
                }
            }
        }
    }

    fun Modifier.fabModifier(): Modifier = this
        .size(44.dp)
        .shadow(6.dp, CircleShape)
        .clip(CircleShape)
        .background(if (showControls.value) primaryAccent else Color.Black.copy(alpha = 0.55f))
        .border(1.dp, if (showControls.value) primaryAccent else textPrimary.copy(alpha = 0.25f), CircleShape)

    Box(
        modifier = Modifier
            .fabModifier()
            .pointerInput(Unit, dragHandler),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = if (showControls.value) Icons.Default.Close else Icons.Outlined.TouchApp,
            contentDescription = if (showControls.value) "Hide controls" else "Show controls",
            tint = if (showControls.value) Color.Black else textPrimary,
            modifier = Modifier.size(22.dp)
        )
    }
}
