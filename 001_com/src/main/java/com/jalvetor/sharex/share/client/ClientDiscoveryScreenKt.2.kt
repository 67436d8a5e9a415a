package com.jalvetor.sharex.share.client

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jalvetor.sharex.ui.theme.AppDimens
import com.jalvetor.sharex.ui.theme.appBorder
import com.jalvetor.sharex.ui.theme.primaryAccent
import com.jalvetor.sharex.ui.theme.textPrimary

@Composable
private fun EnterPinContent(
    pinInput: String,
    isConnecting: Boolean,
    onPinInputChange: (String) -> Unit,
    onConnectClick: () -> Unit,
    isConnectEnabled: Boolean,
    placeholderText: String,
    animationSize: Dp,
    controlsHorizontalPadding: Dp,
    fitControlsToInstructionText: Boolean,
    controlsTextSidePadding: Dp,
    scrollable: Boolean,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    // Zero means the instruction text has not been measured yet; onTextLayout fills it in after
    // the first layout pass.
    var instructionTextWidthPx by remember { mutableStateOf(0) }
    // Null until measured, so the first frame falls back to the dp520 minimum rather than a
    // zero-width text.
    val textBasedControlsWidth = if (instructionTextWidthPx > 0) {
        with(density) { instructionTextWidthPx.toDp() } + (controlsTextSidePadding * 2)
    } else {
        null
    }
    Column(modifier = modifier) {
        Text(
            text = "Enter PIN from your teacher's screen",
            style = MaterialTheme.typography.bodySmall,
            onTextLayout = { layoutResult ->
                val newWidthPx = layoutResult.size.width
                if (newWidthPx != instructionTextWidthPx) {
                    // Only write on a real change; each write to this state recomposes the screen,
                    // and layout then reports the width again.
                    instructionTextWidthPx = newWidthPx
                }
            }
        )
        Spacer(modifier = Modifier.height(AppDimens.dp12))
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth(),
        ) {
            val textFieldShape = RoundedCornerShape(AppDimens.dp12)
            // Blank input such as spaces keeps the neutral border, yet hides the placeholder
            // below, which checks isEmpty instead.
            val textFieldBorderColor = if (pinInput.isNotBlank()) primaryAccent else appBorder
            // Padding sits outside the width modifier, so it is subtracted here; coerced so a
            // narrow screen never yields a negative width.
            val maxControlsWidth = (maxWidth - (controlsHorizontalPadding * 2)).coerceAtLeast(AppDimens.dp0)
            // Controls follow the instruction text width, at least dp520 and never wider than the available space.
            val targetControlsWidth = if (fitControlsToInstructionText) {
                // Example: text 300dp plus side padding 16dp each side gives 332dp, raised to
                // 520dp; if only 480dp is available, the controls get 480dp.
                maxOf(textBasedControlsWidth ?: AppDimens.dp0, AppDimens.dp520).coerceAtMost(maxControlsWidth)
            } else {
                maxControlsWidth
            }
            val controlsWidthModifier = if (fitControlsToInstructionText) {
                // The field and the button share this modifier, so both always end up the same
                // width.
                Modifier.width(targetControlsWidth)
            } else {
                Modifier.fillMaxWidth()
            }
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Padding is applied before the width, so each control occupies its width plus
                // twice controlsHorizontalPadding.
                BasicTextField(
                    value = pinInput,
                    onValueChange = { updatedValue -> onPinInputChange(updatedValue) },
                    modifier = Modifier
                        .padding(horizontal = controlsHorizontalPadding)
                        .then(controlsWidthModifier)
                        .height(AppDimens.dp40),
                    textStyle = MaterialTheme.typography.bodyMedium.copy(color = textPrimary),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done,
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(primaryAccent),
                    decorationBox = { innerTextField ->
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .border(width = 1.dp, color = textFieldBorderColor, shape = textFieldShape)
                                .padding(horizontal = AppDimens.dp12),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            if (pinInput.isEmpty()) {
                                Text(
                                    text = placeholderText,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                            // Called after the placeholder so typed text draws on top of it in the
                            // same Box.
                            innerTextField()
                        }
                    },
                )
                Spacer(modifier = Modifier.height(AppDimens.dp16))
                Button(
                    onClick = onConnectClick,
                    enabled = isConnectEnabled,
                    modifier = Modifier
                        .padding(horizontal = controlsHorizontalPadding)
                        .then(controlsWidthModifier)
                        .height(AppDimens.dp40),
                    shape = RoundedCornerShape(AppDimens.dp12),
                ) {

                }
            }
        }
    }
}
