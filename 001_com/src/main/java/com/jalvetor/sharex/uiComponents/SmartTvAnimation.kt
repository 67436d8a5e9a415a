package com.jalvetor.sharex.uiComponents

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import org.jetbrains.compose.resources.painterResource
import galvofen.composeapp.generated.resources.Res
import galvofen.composeapp.generated.resources.tv_icon

/** The TV picture above the PIN entry, gently pulsing. */
@Composable
fun SmartTvAnimation(modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "smartTv")
    // Linear swing from 0.92 to 1 over 1200 ms, then back through Reverse, so one full pulse takes
    // 2.4 s.
    val scale = transition.animateFloat(
        initialValue = 0.92f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Reverse),
        label = "smartTvScale",
    )
    // The Box size comes from modifier; the image fills it.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Image(
            painter = painterResource(Res.drawable.tv_icon),
            contentDescription = null,
            modifier = Modifier.fillMaxSize().graphicsLayer {
                // Reading the value inside the graphicsLayer block updates only the layer each
                // frame, without recomposing. Scaling is around the centre, the default origin.
                scaleX = scale.value
                scaleY = scale.value
            },
        )
    }
}
