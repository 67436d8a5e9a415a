/*
 * Draws a vertical scrollbar for a lazy list from its LazyListState, estimating size and position
 * because a lazy list only measures the items on screen. Each recomposition reads the layout info,
 * projects the average visible item size over totalItemCount, and maps the scrolled distance to a
 * thumb offset along the track. Nothing is drawn when there are no visible items, no viewport
 * height, no items, or the content fits.
 */
package com.jalvetor.sharex.uiComponents

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import com.jalvetor.sharex.ui.theme.AppDimens
import com.jalvetor.sharex.ui.theme.appSurface
import com.jalvetor.sharex.ui.theme.textSecondary
import kotlin.math.roundToInt

@Composable
fun LazyListScrollbar(
    listState: LazyListState,
    totalItemCount: Int,
    modifier: Modifier = Modifier,
    itemSpacing: Dp = AppDimens.dp0,
    minThumbHeight: Dp = AppDimens.dp24,
    trackColor: Color = appSurface,
    thumbColor: Color = textSecondary
) {
    val visibleItems = listState.layoutInfo.visibleItemsInfo
    val viewportHeightPx =
        (listState.layoutInfo.viewportEndOffset - listState.layoutInfo.viewportStartOffset).toFloat()
    val density = LocalDensity.current
    val minThumbHeightPx = with(density) { minThumbHeight.toPx() }
    val itemSpacingPx = with(density) { itemSpacing.toPx() }

    Box(modifier = modifier) {
        // Returning from the Box lambda leaves an empty box, so no track or thumb appears before
        // the first layout, for an empty list or a zero-height viewport.
        if (visibleItems.isEmpty() || viewportHeightPx <= 0f || totalItemCount <= 0) return@Box

        // Content height is estimated from the average size of the visible items.
        val averageVisibleItemSizePx =
            (visibleItems.sumOf { it.size }.toFloat() / visibleItems.size).coerceAtLeast(1f)
        // Spacing counts only between items, so n items add n-1 gaps: 50 items of 100 px with 8 px
        // spacing give 5000 + 392 = 5392 px.
        val estimatedContentHeightPx =
            (averageVisibleItemSizePx * totalItemCount) + (itemSpacingPx * (totalItemCount - 1).coerceAtLeast(0))
        // Past this check the content is taller than the viewport, so the thumb ratio below stays
        // under 1.
        if (estimatedContentHeightPx <= viewportHeightPx) return@Box

        val itemSlotSizePx = averageVisibleItemSizePx + itemSpacingPx
        val maxScrollPx = (estimatedContentHeightPx - viewportHeightPx).coerceAtLeast(1f)
        // This assumes every earlier item took one average slot, so it drifts when item sizes
        // differ, and the progress is clamped to 0..1.
        val currentScrollPx =
            (listState.firstVisibleItemIndex * itemSlotSizePx) + listState.firstVisibleItemScrollOffset
        val scrollProgress = (currentScrollPx / maxScrollPx).coerceIn(0f, 1f)

        // The thumb is the viewport's share of the content: a 1000 px viewport over 5000 px of
        // content gives 200 px, raised to minThumbHeight when smaller.
        val thumbHeightPx = (viewportHeightPx * (viewportHeightPx / estimatedContentHeightPx))
            .coerceIn(minThumbHeightPx, viewportHeightPx)

        // The thumb travels over the track minus its own height: with 800 px free, a scroll of
        // 2000 of 4000 px puts it 400 px down.
        val thumbOffsetPx = scrollProgress * (viewportHeightPx - thumbHeightPx).coerceAtLeast(0f)

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(trackColor, RoundedCornerShape(50))
        )
        // Declared after the track so it is drawn on top of it.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset { IntOffset(0, thumbOffsetPx.roundToInt()) }
                .fillMaxWidth()
                .height(with(density) { thumbHeightPx.toDp() })
                .background(thumbColor, RoundedCornerShape(50))
        )
    }
}
