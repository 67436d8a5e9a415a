package com.jalvetor.sharex.share.client

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.min
import com.jalvetor.sharex.share.shared.isValidRemotePin
import com.jalvetor.sharex.ui.theme.AppDimens
import com.jalvetor.sharex.ui.theme.appBackground
import com.jalvetor.sharex.ui.theme.textPrimary
import com.jalvetor.sharex.uiComponents.PinInput
import com.jalvetor.sharex.uiComponents.SmartTvAnimation
import kotlin.math.max
import org.jetbrains.compose.resources.stringResource
import galvofen.composeapp.generated.resources.Res
import galvofen.composeapp.generated.resources.enter_pin_shown_on_device
import galvofen.composeapp.generated.resources.pin_placeholder

// PIN entry content of the client discovery screen.
// It lays out the animation, the instruction text and the PIN input box.
// When fitControlsToInstructionText is set, the controls take the measured
// width of the instruction text plus controlsTextSidePadding on each side.
@Composable
fun EnterPinContent(
    pinInput: String,
    isConnecting: Boolean,
    onPinInputChange: (String) -> Unit,
    onConnectClick: () -> Unit,
    isConnectEnabled: Boolean = pinInput.isValidRemotePin() && !isConnecting,
    placeholderText: String? = stringResource(Res.string.pin_placeholder),
    animationSize: Dp = AppDimens.dp100,
    controlsHorizontalPadding: Dp = AppDimens.dp0,
    fitControlsToInstructionText: Boolean = false,
    controlsTextSidePadding: Dp = AppDimens.dp25,
    scrollable: Boolean = true,
    modifier: Modifier = Modifier
) {
    val scrollState = rememberScrollState()
    // Measured instruction text width in pixels; 0 means the text has not been laid out yet. The
    // text layout callback only ever raises it with max, so a later narrower layout never shrinks
    // the controls.
    val instructionTextWidthPx = remember { mutableStateOf(0) }
    val density = LocalDensity.current
    // Density is a key because the pixel-to-dp conversion changes with it.
    val textBasedControlsWidth = remember(
        fitControlsToInstructionText,
        instructionTextWidthPx.value,
        controlsTextSidePadding,
        density
    ) {
        // Stays null until a positive width has been measured, which keeps the PIN box on the 80%
        // fallback for the first layout.
        if (fitControlsToInstructionText && instructionTextWidthPx.value > 0) {
            with(density) {
                // Example: text 300 px wide at density 2 gives 150 dp, plus 25 dp on each side, so
                // the controls are 200 dp wide.
                instructionTextWidthPx.value.toDp() + controlsTextSidePadding * 2
            }
        } else {
            null
        }
    }

    Column(
        modifier = modifier
            .background(
                color = appBackground,
                shape = RoundedCornerShape(AppDimens.dp16)
            )
            .then(
                if (scrollable) {
                    Modifier
                        .verticalScroll(scrollState)
                        .imePadding()
                } else {
                    // Without scrolling, no IME padding is applied either, so the caller must
                    // handle the keyboard.
                    Modifier
                }
            )
            .padding(horizontal = AppDimens.dp20, vertical = AppDimens.dp24),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // SMART TV ANIMATION
        SmartTvAnimation(
            modifier = Modifier.size(animationSize)
        )

        // SPACER
        Spacer(modifier = Modifier.height(AppDimens.dp20))

        // TITLE TEXT
        Text(
            text = stringResource(Res.string.enter_pin_shown_on_device),
            color = textPrimary,
            style = MaterialTheme.typography.titleSmall,
            textAlign = TextAlign.Center,
            onTextLayout = { textLayoutResult ->
                instructionTextWidthPx.value = max(
                    instructionTextWidthPx.value,
                    textLayoutResult.size.width
                )
            }
        )

        // SPACER
        Spacer(modifier = Modifier.height(AppDimens.dp24))

        // PIN INPUT
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // The Go key connects only when connecting is enabled. By default this needs a valid
            // PIN and no connection in progress, so the key cannot start a second attempt.
            PinInput(
                value = pinInput,
                onValueChange = onPinInputChange,
                imeAction = ImeAction.Go,
                onImeAction = { if (isConnectEnabled) onConnectClick() },
                placeholderText = placeholderText,
                modifier = if (fitControlsToInstructionText && textBasedControlsWidth != null) {
                    // Capped at the box's maxWidth so that wide text plus side padding cannot push
                    // the PIN box past the available width.
                    Modifier.width(min(textBasedControlsWidth, maxWidth))
                } else {
                    Modifier.fillMaxWidth(0.8F)
                }.padding(horizontal = controlsHorizontalPadding)
            )
        }
    }
}
