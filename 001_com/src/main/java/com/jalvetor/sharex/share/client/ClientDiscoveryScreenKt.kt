/*
 * Builds the client pieces of the discovery screen: a clickable card for each discovered host, a
 * PIN entry block, a pull-to-refresh indicator and a wrapper for the filtered device list. It also
 * holds plain handlers that turn QR, PIN and search input into writes on MutableState holders the
 * caller owns, so the composable that owns those holders recomposes when they change. A scanned QR
 * string is parsed, checked against the local network, and only then turned into a DiscoveredHost
 * for onQrDeviceClick. A PIN is sanitized on every edit and validated again before
 * onConnectWithPin runs. The error message holder is shared by the QR and PIN flows, and each
 * successful path clears it.
 */
package com.jalvetor.sharex.share.client

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import com.jalvetor.sharex.share.shared.ClientUiState
import com.jalvetor.sharex.share.shared.DiscoveredHost
import com.jalvetor.sharex.share.shared.QRConnectionData
import com.jalvetor.sharex.share.shared.getLocalIpAddress
import com.jalvetor.sharex.share.shared.isValidRemotePin
import com.jalvetor.sharex.share.shared.sanitizeRemotePin
import com.jalvetor.sharex.ui.theme.AppDimens
import com.jalvetor.sharex.ui.theme.AppTheme
import com.jalvetor.sharex.ui.theme.appBackground
import com.jalvetor.sharex.ui.theme.appSurface
import com.jalvetor.sharex.ui.theme.grayText600
import com.jalvetor.sharex.ui.theme.primaryAccent
import com.jalvetor.sharex.ui.theme.primaryText
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jalvetor.sharex.ui.theme.appBorder
import com.jalvetor.sharex.ui.theme.textPrimary

@Composable
fun DeviceListItem(
    host: DiscoveredHost,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(AppDimens.dp12),
        colors = CardDefaults.cardColors(containerColor = appBackground),
        border = BorderStroke(AppDimens.dp1, appSurface),
    ) {
        Column(modifier = Modifier.padding(AppDimens.dp16)) {
            Text(
                text = host.deviceName,
                style = MaterialTheme.typography.bodyLarge,
                color = primaryText,
            )
            Text(
                text = "${host.hostname}:${host.port}",
                style = MaterialTheme.typography.bodySmall,
                color = grayText600,
            )
        }
    }
}

/**
 * Renders the screen with a default ClientUiState and no-op callbacks, so the preview only shows
 * the initial state.
 */
@Preview
@Composable
fun ClientDiscoveryScreenPreview() {
    AppTheme {
        ClientDiscoveryScreen(
            state = ClientUiState(),
            onDeviceClick = {},
            onQrDeviceClick = {},
            onConnectWithPin = {},
            onCheckForHosts = {},
            onScanQrClick = {},
            onBackToWelcome = {},
        )
    }
}

/**
 * Thin forwarder, used as the onSearchQueryChange lambda in filteredDevicesContent.
 */
private fun handleSearchQueryChange(
    searchQuery: MutableState<String>,
    query: String,
) {
    setSearchQuery(searchQuery, query)
}

/**
 * Thin forwarder, used as the onSearchExpandedChange lambda in filteredDevicesContent.
 */
private fun handleSearchExpandedChange(
    isSearchExpanded: MutableState<Boolean>,
    expanded: Boolean,
) {
    setSearchExpanded(isSearchExpanded, expanded)
}

/**
 * Turns a scanned QR payload into a connection attempt. If QRConnectionData.fromJson returns null,
 * the payload counts as invalid, and the raw text is appended to the message as
 * "<invalidQrCodeMessage>: <payload>".
 */
private fun handleQrScanned(
    sameWifiRequiredMessage: String,
    onQrDeviceClick: (DiscoveredHost) -> Unit,
    invalidQrCodeMessage: String,
    errorMessage: MutableState<String?>,
    toastMessage: MutableState<String?>,
    discoveryMode: MutableState<DiscoveryMode>,
    qrData: String,
) {
    println("CLIENT: QR Code received: $qrData")

    val connectionData = QRConnectionData.fromJson(qrData)

    println("CLIENT: Parsed connection data: $connectionData")

    if (connectionData != null) {
        val localIp = getLocalIpAddress()
        val hostIp = connectionData.hostIp
        // Only connect to hosts reachable on the same local network.
        if (!isSameLocalNetwork(localIp, hostIp)) {
            // On a network mismatch the same message goes to both the error and the toast holders.
            // The early return leaves the discovery mode unchanged and skips onQrDeviceClick.
            val mismatchError = sameWifiRequiredMessage
            println(
                "CLIENT: QR connection blocked due to network mismatch. " +
                    "localIp=$localIp hostIp=$hostIp",
            )
            setErrorMessage(errorMessage, mismatchError)
            setToastMessage(toastMessage, mismatchError)
            return
        }

        // The QR data carries only an IP, so that IP fills both hostname and address. lastSeenMs
        // stays 0 because a QR-sourced host has no discovery timestamp.
        val host = DiscoveredHost(
            hostname = connectionData.hostIp,
            deviceName = connectionData.hostName,
            address = connectionData.hostIp,
            port = connectionData.port,
            lastSeenMs = 0L,
        )

        // The mode is reset to AUTO_FIND and both messages are cleared before the callback runs,
        // so the callback sees a clean state.
        setDiscoveryMode(discoveryMode, DiscoveryMode.AUTO_FIND)
        setErrorMessage(errorMessage, null)
        setToastMessage(toastMessage, null)
        println("CLIENT: Calling onQrDeviceClick with host: ${host.wsUrl}")
        onQrDeviceClick(host)
        println("CLIENT: onQrDeviceClick called successfully")
    } else {
        println("CLIENT: Failed to parse QR code data")
        setErrorMessage(errorMessage, "$invalidQrCodeMessage: $qrData")
    }
}

/**
 * Shows the scanner error text as-is in the error holder. The toast holder is left untouched.
 */
private fun handleQrScanError(
    errorMessage: MutableState<String?>,
    error: String,
) {
    println("CLIENT: QR Scanner error: $error")
    setErrorMessage(errorMessage, error)
}

/**
 * Each edit is sanitized before it is stored, so the holder only ever contains the sanitized form,
 * and the text field shows that form on the next recomposition.
 */
private fun handlePinChange(
    pinInput: MutableState<String>,
    updatedValue: String,
) {
    setPinInput(pinInput, updatedValue.sanitizeRemotePin())
}

/**
 * Validity is checked on the stored, already sanitized value. On failure only the error message is
 * set and onConnectWithPin is not called. On success the error is cleared first.
 */
private fun handlePinConnect(
    onConnectWithPin: (String) -> Unit,
    enterValidPinMessage: String,
    pinInput: MutableState<String>,
    errorMessage: MutableState<String?>,
) {
    if (getPinInput(pinInput).isValidRemotePin()) {
        setErrorMessage(errorMessage, null)
        onConnectWithPin(getPinInput(pinInput))
    } else {
        setErrorMessage(errorMessage, enterValidPinMessage)
    }
}

/**
 * The spinner's refreshing flag comes from state.isDiscoveryRefreshing rather than from the pull
 * gesture alone, so it keeps spinning until the UI state reports the refresh as done. It is pinned
 * to the top centre of the enclosing Box.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BoxScope.pullToRefreshIndicator(
    pullToRefreshState: PullToRefreshState,
    state: ClientUiState,
) {
    PullToRefreshDefaults.Indicator(
        state = pullToRefreshState,
        isRefreshing = state.isDiscoveryRefreshing,
        modifier = Modifier.align(Alignment.TopCenter),
        containerColor = Color.Transparent,
        color = primaryAccent,
    )
}

/**
 * Passes both the full host list and the filtered list, so the inner content can tell "nothing
 * found" apart from "nothing matches the query". Reading the holders here subscribes this
 * composable to their changes.
 */
@Composable
private fun BoxScope.filteredDevicesContent(
    state: ClientUiState,
    filteredHosts: List<DiscoveredHost>,
    onDeviceClick: (DiscoveredHost) -> Unit,
    isSearchExpandedState: MutableState<Boolean>,
    searchQueryState: MutableState<String>,
) {
    AutoFindDevicesContent(
        hosts = state.discoveredHosts,
        filteredHosts = filteredHosts,
        isSearchExpanded = isSearchExpanded(isSearchExpandedState),
        searchQuery = getSearchQuery(searchQueryState),
        onSearchQueryChange = { handleSearchQueryChange(searchQueryState, it) },
        onSearchExpandedChange = { handleSearchExpandedChange(isSearchExpandedState, it) },
        onDeviceClick = onDeviceClick,
        modifier = Modifier.fillMaxSize(),
    )
}

/**
 * These getters and setters read and write .value directly. A read made during composition
 * registers the reader for recomposition, while a write from an event handler triggers it.
 */
private fun getDiscoveryMode(discoveryMode: MutableState<DiscoveryMode>): DiscoveryMode {
    return discoveryMode.value
}

private fun setDiscoveryMode(
    discoveryMode: MutableState<DiscoveryMode>,
    mode: DiscoveryMode,
) {
    discoveryMode.value = mode
}

private fun getPinInput(pinInput: MutableState<String>): String {
    return pinInput.value
}

private fun setPinInput(
    pinInput: MutableState<String>,
    value: String,
) {
    pinInput.value = value
}

private fun getErrorMessage(errorMessage: MutableState<String?>): String? {
    return errorMessage.value
}

private fun setErrorMessage(
    errorMessage: MutableState<String?>,
    value: String?,
) {
    errorMessage.value = value
}

private fun getToastMessage(toastMessage: MutableState<String?>): String? {
    return toastMessage.value
}

private fun setToastMessage(
    toastMessage: MutableState<String?>,
    value: String?,
) {
    toastMessage.value = value
}

private fun getSearchQuery(searchQuery: MutableState<String>): String {
    return searchQuery.value
}

private fun setSearchQuery(
    searchQuery: MutableState<String>,
    value: String,
) {
    searchQuery.value = value
}

private fun isSearchExpanded(isSearchExpanded: MutableState<Boolean>): Boolean {
    return isSearchExpanded.value
}

/**
 * Lays out an instruction line, a single-line numeric PIN field and a connect button. The field
 * and the button share one width rule, so they line up with each other.
 */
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
    // A value of 0 means the instruction text has not been measured yet. Until the first layout
    // pass, textBasedControlsWidth is null.
    var instructionTextWidthPx by remember { mutableStateOf(0) }
    val textBasedControlsWidth = if (instructionTextWidthPx > 0) {
        // Converts the measured pixel width to dp and adds side padding on both sides. For
        // example, 300 px at density 2 gives 150 dp, and with 16 dp padding the result is 150 + 32
        // = 182 dp.
        with(density) { instructionTextWidthPx.toDp() } + (controlsTextSidePadding * 2)
    } else {
        null
    }
    Column(modifier = modifier) {
        // onTextLayout writes the width only when it differs from the stored value. This avoids a
        // state write, and the extra recomposition it would cause, on every layout pass.
        Text(
            text = "Enter PIN from your teacher's screen",
            style = MaterialTheme.typography.bodySmall,
            onTextLayout = { layoutResult ->
                val newWidthPx = layoutResult.size.width
                if (newWidthPx != instructionTextWidthPx) {
                    instructionTextWidthPx = newWidthPx
                }
            }
        )
        Spacer(modifier = Modifier.height(AppDimens.dp12))
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth(),
        ) {
            val textFieldShape = RoundedCornerShape(AppDimens.dp12)
            // The border switches to the accent colour once the input has any non-blank text.
            val textFieldBorderColor = if (pinInput.isNotBlank()) primaryAccent else appBorder
            // The available width minus padding on both sides, never below zero. For example, a
            // 400 dp box with 24 dp padding gives 352 dp.
            val maxControlsWidth = (maxWidth - (controlsHorizontalPadding * 2)).coerceAtLeast(AppDimens.dp0)
            // Controls follow the instruction text width, at least dp520 and never wider than the available space.
            val targetControlsWidth = if (fitControlsToInstructionText) {
                // Worked example: with a text-based width of 182 dp, max(182, 520) is 520, then
                // coerceAtMost(352) gives 352 dp. With no measurement yet, the fallback of 0 still
                // leads to the 520 dp floor.
                maxOf(textBasedControlsWidth ?: AppDimens.dp0, AppDimens.dp520).coerceAtMost(maxControlsWidth)
            } else {
                maxControlsWidth
            }
            // When fitting is off, the controls simply fill the width, and the padding alone sets
            // their edges.
            val controlsWidthModifier = if (fitControlsToInstructionText) {
                Modifier.width(targetControlsWidth)
            } else {
                Modifier.fillMaxWidth()
            }
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Numeric keyboard with a Done action. Each change goes straight to
                // onPinInputChange, and the shown value is whatever the caller passes back as
                // pinInput.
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
                            // The placeholder is drawn only while the input is empty, and it comes
                            // before innerTextField, so the cursor is drawn on top of it.
                            if (pinInput.isEmpty()) {
                                Text(
                                    text = placeholderText,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                            innerTextField()
                        }
                    },
                )
                Spacer(modifier = Modifier.height(AppDimens.dp16))
                // Whether the button is enabled is decided entirely by the caller through
                // isConnectEnabled. The button reuses the field's padding and width modifier, so
                // both controls share the same edges.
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
