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

@Composable
fun DeviceListItem(
    host: DiscoveredHost,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole card is the tap target, not just the text.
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

private fun handleSearchQueryChange(
    searchQuery: MutableState<String>,
    query: String,
) {
    setSearchQuery(searchQuery, query)
}

private fun handleSearchExpandedChange(
    isSearchExpanded: MutableState<Boolean>,
    expanded: Boolean,
) {
    setSearchExpanded(isSearchExpanded, expanded)
}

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

    // fromJson returns null for a payload it can't parse, and that case goes to the else branch
    // below.
    val connectionData = QRConnectionData.fromJson(qrData)

    println("CLIENT: Parsed connection data: $connectionData")

    if (connectionData != null) {
        val localIp = getLocalIpAddress()
        val hostIp = connectionData.hostIp
        // Only connect to hosts reachable on the same local network.
        if (!isSameLocalNetwork(localIp, hostIp)) {
            // The same message goes to both the persistent error and the toast; the mode is left
            // unchanged because this branch returns early.
            val mismatchError = sameWifiRequiredMessage
            println(
                "CLIENT: QR connection blocked due to network mismatch. " +
                    "localIp=$localIp hostIp=$hostIp",
            )
            setErrorMessage(errorMessage, mismatchError)
            setToastMessage(toastMessage, mismatchError)
            return
        }

        // hostname and address are both set to the QR host IP. The host came from the QR code
        // rather than discovery, so lastSeenMs has no real value and is 0.
        val host = DiscoveredHost(
            hostname = connectionData.hostIp,
            deviceName = connectionData.hostName,
            address = connectionData.hostIp,
            port = connectionData.port,
            lastSeenMs = 0L,
        )

        // Mode, error and toast are reset before onQrDeviceClick runs, so a message from an
        // earlier failed scan or mismatch does not stay on screen after a good scan.
        setDiscoveryMode(discoveryMode, DiscoveryMode.AUTO_FIND)
        setErrorMessage(errorMessage, null)
        setToastMessage(toastMessage, null)
        println("CLIENT: Calling onQrDeviceClick with host: ${host.wsUrl}")
        onQrDeviceClick(host)
        println("CLIENT: onQrDeviceClick called successfully")
    } else {
        println("CLIENT: Failed to parse QR code data")
        // The raw QR text is appended to the message, e.g. "<invalid message>: abc".
        setErrorMessage(errorMessage, "$invalidQrCodeMessage: $qrData")
    }
}

private fun handleQrScanError(
    errorMessage: MutableState<String?>,
    error: String,
) {
    println("CLIENT: QR Scanner error: $error")
    // The scanner's error text is shown unchanged, and the toast is left as it was.
    setErrorMessage(errorMessage, error)
}

private fun handlePinChange(
    pinInput: MutableState<String>,
    updatedValue: String,
) {
    // Every edit is sanitized before it is stored, so pinInput only ever holds sanitized text.
    setPinInput(pinInput, updatedValue.sanitizeRemotePin())
}

private fun handlePinConnect(
    onConnectWithPin: (String) -> Unit,
    enterValidPinMessage: String,
    pinInput: MutableState<String>,
    errorMessage: MutableState<String?>,
) {
    // The PIN is checked again at connect time, because sanitizing alone does not make it valid. A
    // valid PIN clears any earlier error before onConnectWithPin runs.
    if (getPinInput(pinInput).isValidRemotePin()) {
        setErrorMessage(errorMessage, null)
        onConnectWithPin(getPinInput(pinInput))
    } else {
        setErrorMessage(errorMessage, enterValidPinMessage)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BoxScope.pullToRefreshIndicator(
    pullToRefreshState: PullToRefreshState,
    state: ClientUiState,
) {
    // The spinner follows state.isDiscoveryRefreshing rather than the gesture alone, so it stays
    // visible until the refresh finishes.
    PullToRefreshDefaults.Indicator(
        state = pullToRefreshState,
        isRefreshing = state.isDiscoveryRefreshing,
        modifier = Modifier.align(Alignment.TopCenter),
        containerColor = Color.Transparent,
        color = primaryAccent,
    )
}

@Composable
private fun BoxScope.filteredDevicesContent(
    state: ClientUiState,
    filteredHosts: List<DiscoveredHost>,
    onDeviceClick: (DiscoveredHost) -> Unit,
    isSearchExpandedState: MutableState<Boolean>,
    searchQueryState: MutableState<String>,
) {
    // The full list and the filtered list are both passed on, so the list can tell an empty search
    // result apart from no hosts found at all.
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
 * Reads and writes of the screen's MutableState values all go through these small accessors.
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
