package com.jalvetor.sharex.uiComponents

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import com.jalvetor.sharex.ui.theme.AppDimens
import com.jalvetor.sharex.ui.theme.textSecondary

/**
 * One-line numeric field for a connection PIN, centred. The value is shown as given: callers
 * filter it in [onValueChange]. The keyboard's [imeAction] key (Enter on desktop) runs
 * [onImeAction].
 */
@Composable
fun PinInput(
    value: String,
    onValueChange: (String) -> Unit,
    imeAction: ImeAction,
    onImeAction: () -> Unit,
    placeholderText: String?,
    modifier: Modifier = Modifier,
) {
    // The placeholder uses the same centred style. It also needs fillMaxWidth, because without
    // full width the Text would hug the start edge and TextAlign.Center would have no effect.
    val centred = MaterialTheme.typography.titleLarge.copy(textAlign = TextAlign.Center)
    // NumberPassword only asks for a numeric keypad and doesn't restrict hardware-keyboard input,
    // hence caller filtering. A null placeholderText leaves the slot empty. onAny runs onImeAction
    // for whichever action key fires, not only imeAction.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        singleLine = true,
        textStyle = centred,
        placeholder = placeholderText?.let { text ->
            { Text(text, style = centred, color = textSecondary, modifier = Modifier.fillMaxWidth()) }
        },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = imeAction),
        keyboardActions = KeyboardActions(onAny = { onImeAction() }),
        shape = RoundedCornerShape(AppDimens.dp12),
    )
}
