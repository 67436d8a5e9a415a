package com.jalvetor.sharex.share.client

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextAlign
import com.jalvetor.sharex.share.shared.NetworkStatus
import com.jalvetor.sharex.share.shared.sanitizeRemotePin
import com.jalvetor.sharex.ui.theme.AppDimens
import com.jalvetor.sharex.ui.theme.appSurface
import com.jalvetor.sharex.ui.theme.textSecondary

private fun setSearchExpanded(isSearchExpanded: MutableState<Boolean>, value: Boolean) {
    isSearchExpanded.value = value
}

private fun networkStatusValue(networkStatus: State<NetworkStatus>): NetworkStatus = networkStatus.value

private fun autoFindDevicesLazyColumnHeader(lazyListScope: LazyListScope) = lazyListScope.run {
    item {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(AppDimens.dp8))
            Text(
                text = "Searching for instructor in your room...",
                style = MaterialTheme.typography.titleSmall,
                color = textSecondary,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(AppDimens.dp4))
        }
    }
}
private fun autoFindDevicesItems(
    filteredHosts: List<HostInfo>,
    onDeviceClick: (HostInfo) -> Unit,
    lazyListScope: LazyListScope,
) = lazyListScope.run {
    // Each host gives one card in list order. An empty list adds no items.
    items(filteredHosts) { device ->
        ClientDeviceCard(
            hostName = device.hostName,
            hostIp = device.hostIp,
            onClick = { onDeviceClick(device) },
        )
    }

}

// Keeps the widest instruction text width measured so far.
private fun enterPinInstructionTextLayout(
    instructionTextWidthPx: MutableState<Int>,
    textLayoutResult: TextLayoutResult,
) {
    val measuredWidth = textLayoutResult.size.width
    // Only a wider measurement is stored, so a later, narrower layout pass never shrinks the
    // recorded width.
    if (measuredWidth > enterPinContentInstructionWidthPx(instructionTextWidthPx)) {
        setEnterPinContentInstructionWidthPx(instructionTextWidthPx, measuredWidth)
    }
}
private fun enterPinInputChanged(onPinInputChange: (String) -> Unit, updatedValue: String) = run {
    // Every edit goes through sanitizeRemotePin before the caller sees it, so the callback never
    // receives the raw typed text.
    onPinInputChange(updatedValue.sanitizeRemotePin())
}
@Composable
private fun enterPinInnerTextField(
    textFieldBorderColor: Color,
    textFieldShape: RoundedCornerShape,
    pinInput: String,
    placeholderText: String,
    innerTextField: @Composable () -> Unit,
) = run {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .border(
                width = AppDimens.dp1,
                color = textFieldBorderColor,
                shape = textFieldShape,
            )
            .background(appSurface, textFieldShape)
            .padding(horizontal = AppDimens.dp12),
        contentAlignment = Alignment.CenterStart,
    ) {
        // isBlank also counts whitespace-only input as empty, so the placeholder stays visible
        // until a non-space character remains.
        if (pinInput.isBlank()) {
            Text(
                text = placeholderText,
                color = textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // A BasicTextField decoration box must call innerTextField exactly once or the field
        // cannot show or edit text. Calling it after the placeholder draws the field above it.
        innerTextField()
    }
}
