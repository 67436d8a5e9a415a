/*
 * Renders the client screen where a user picks a receiver by automatic discovery, by scanning a QR
 * code or by typing a PIN, and passes each choice upward only through the callback lambdas.
 * ClientDiscoveryScreen keeps the selected mode, the typed PIN, the search text and short-lived
 * error and toast text in Compose state. It reads discovery and connection data from the
 * ClientUiState it is given and picks the content block for the current mode with a when. Side
 * effects run in LaunchedEffect blocks keyed on state: a toast clears itself after 2500 ms, and
 * any toast moves focus and the keyboard away twice. Private helpers below build the mode cards,
 * device rows, the PIN field frame and an IPv4 subnet comparison.
 */
package com.jalvetor.sharex.share.client

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

import com.jalvetor.sharex.share.shared.ClientConnectionState
import com.jalvetor.sharex.share.shared.ClientUiState
import com.jalvetor.sharex.share.shared.DiscoveredHost
import com.jalvetor.sharex.share.shared.NetworkStatusLabel
import com.jalvetor.sharex.share.shared.QRCodeScanner
import com.jalvetor.sharex.share.shared.isValidRemotePin
import com.jalvetor.sharex.share.shared.rememberNetworkStatusState
import com.jalvetor.sharex.ui.theme.AppDimens
import com.jalvetor.sharex.ui.theme.PrimaryFont
import com.jalvetor.sharex.ui.theme.appBackground
import com.jalvetor.sharex.ui.theme.iconBackgroundEnabled
import com.jalvetor.sharex.ui.theme.surfaceColor
import com.jalvetor.sharex.ui.theme.textPrimary
import com.jalvetor.sharex.uiComponents.BlockedScreenCastingToast
import com.jalvetor.sharex.uiComponents.ConnectingDialog
import com.jalvetor.sharex.uiComponents.SettingsMenu

import kotlinx.coroutines.delay

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import galvofen.composeapp.generated.resources.Res
import galvofen.composeapp.generated.resources.auto_find
import galvofen.composeapp.generated.resources.enter_pin
import galvofen.composeapp.generated.resources.enter_valid_pin
import galvofen.composeapp.generated.resources.ic_keyboard
import galvofen.composeapp.generated.resources.ic_qr_code
import galvofen.composeapp.generated.resources.invalid_qr_code
import galvofen.composeapp.generated.resources.same_wifi_required_message
import galvofen.composeapp.generated.resources.scan_qr
import galvofen.composeapp.generated.resources.wifi_icon
import androidx.compose.foundation.border
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.TextLayoutResult
import com.jalvetor.sharex.share.shared.NetworkStatus
import com.jalvetor.sharex.share.shared.sanitizeRemotePin
import com.jalvetor.sharex.ui.theme.appSurface
import com.jalvetor.sharex.ui.theme.textSecondary
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import com.jalvetor.sharex.ui.theme.appBorder
import galvofen.composeapp.generated.resources.ic_cast
import galvofen.composeapp.generated.resources.link_icon

// Client screen for finding a receiver: automatic discovery, QR scan or PIN entry.
@Composable
internal fun ClientDiscoveryScreen(
    state: ClientUiState,
    onDeviceClick: (DiscoveredHost) -> Unit = {},
    onQrDeviceClick: (DiscoveredHost) -> Unit = {},
    onConnectWithPin: (String) -> Unit = {},
    onStopConnecting: () -> Unit = {},
    onRefreshDevices: () -> Unit = {},
    onNoReceiverFoundVisible: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Mode selection - restore across config changes/process recreation.
    val discoveryMode = rememberSaveable { mutableStateOf(DiscoveryMode.AUTO_FIND) }
    // The typed PIN is saveable, so the digits survive recreation. The errors, toast, search query
    // and search expansion use plain remember and start empty again after recreation.
    val enteredPin = rememberSaveable { mutableStateOf("") }
    // Holds an error raised on this screen: an invalid QR payload, a scanner error or an invalid
    // PIN. It takes priority over the backend error in activeErrorMessage, and each mode card
    // clears it.
    val hiddenErrorMessage = remember { mutableStateOf<String?>(null) }
    // While this is non-null the bottom-end toast is shown. The toast timer effect sets it back to
    // null after 2500 ms.
    val hiddenToastMessage = remember { mutableStateOf<String?>(null) }
    val searchQuery = remember { mutableStateOf("") }
    val isSearchExpanded = remember { mutableStateOf(false) }

    // Filter devices based on search query
    val filteredDevices = remember(state.discoveredHosts, searchQuery.value) {
        // A blank or whitespace-only query returns the host list unchanged, so an empty search box
        // never hides hosts.
        if (searchQuery.value.isBlank()) {
            state.discoveredHosts
        } else {
            // Case-insensitive substring match on the name or the address. For example, the query
            // "lab" keeps a host named "Lab-PC", and "192.168.1" keeps every host whose address
            // contains that text.
            state.discoveredHosts.filter { host ->
                host.name.contains(searchQuery.value, ignoreCase = true) ||
                host.address.contains(searchQuery.value, ignoreCase = true)
            }
        }
    }

    val wifiAndHotspotState = rememberNetworkStatusState()
    // These strings are resolved here in composable scope because the QR and PIN callbacks run
    // outside composition and cannot call stringResource themselves.
    val invalidQrCodeMessage = stringResource(Res.string.invalid_qr_code)
    // onPinChange cuts input to this many digits, and the value is formatted into the validation
    // message. Whether a PIN is valid is still decided by isValidRemotePin.
    val pinLength = 6
    val enterValidPinMessage = stringResource(Res.string.enter_valid_pin, pinLength)
    val sameWifiRequiredMessage = stringResource(Res.string.same_wifi_required_message)

    // Connection state
    val isConnecting = state.connectionState is ClientConnectionState.Connecting
    // The safe cast gives null for every connection state except Error, so backendErrorMessage is
    // null unless the backend reports an Error.
    val backendErrorMessage = (state.connectionState as? ClientConnectionState.Error)?.message
    // When both errors exist, the local one is used and the backend one is ignored until the local
    // one is cleared.
    val activeErrorMessage = hiddenErrorMessage.value ?: backendErrorMessage
    val focusManager = LocalFocusManager.current
    val softwareKeyboardController = LocalSoftwareKeyboardController.current
    // A pull only reaches onRefreshDevices in AUTO_FIND mode while no connection is in progress.
    // In any other case the gesture runs but requests nothing.
    val canTriggerRefresh = discoveryMode.value == DiscoveryMode.AUTO_FIND && !isConnecting
    val pullToRefreshState = rememberPullToRefreshState()
    // Uses the unfiltered host list, so a search that filters every host out does not count as no
    // receiver found.
    val showNoReceiverFound = discoveryMode.value == DiscoveryMode.AUTO_FIND &&
        state.discoveredHosts.isEmpty()
    val enterPinMode = discoveryMode.value == DiscoveryMode.ENTER_PIN
    val screenScrollState = rememberScrollState()

    // Logs the initial mode on first composition and then each change of mode.
    LaunchedEffect(discoveryMode.value) {
        println("CLIENT: Discovery mode changed to: ${discoveryMode.value}")
    }

    // Keyed on the boolean, so onNoReceiverFoundVisible fires once each time the flag turns true,
    // including on first composition if it is already true. It does not fire on every
    // recomposition.
    LaunchedEffect(showNoReceiverFound) {
        if (showNoReceiverFound) {
            onNoReceiverFoundVisible()
        }
    }

    // Errors are only logged here, not drawn on screen. The effect reruns when the message text
    // changes, and it skips a null or blank message.
    LaunchedEffect(activeErrorMessage) {
        activeErrorMessage?.let { message ->
            if (message.isNotBlank()) {
                println("CLIENT_UI: hidden discovery error: $message")
            }
        }
    }

    // Keyed on the toast text. Setting a different message cancels the running delay and starts a
    // new 2500 ms timer for the new text.
    LaunchedEffect(hiddenToastMessage.value) {
        val currentToast = hiddenToastMessage.value ?: return@LaunchedEffect
        delay(2500)
        // Clears the toast only if the text is still the one this timer started for, so a newer
        // message is not wiped by an older wait.
        if (hiddenToastMessage.value == currentToast) {
            hiddenToastMessage.value = null
        }
    }

    // Runs when the backend blocked-toast text or the local toast changes. If both are null or
    // blank it returns without touching focus or the keyboard.
    LaunchedEffect(state.blockedToastMessage, hiddenToastMessage.value) {
        if (state.blockedToastMessage.isNullOrBlank() && hiddenToastMessage.value.isNullOrBlank()) {
            return@LaunchedEffect
        }
        // force = true drops focus even from a field that would otherwise keep it, and the
        // keyboard is hidden while a toast is present.
        focusManager.clearFocus(force = true)
        softwareKeyboardController?.hide()
        // Dismiss once more after a short delay.
        delay(120)
        // A second pass after 120 ms covers focus or the keyboard coming back straight after the
        // first dismissal.
        focusManager.clearFocus(force = true)
        softwareKeyboardController?.hide()
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(appBackground),
        contentAlignment = Alignment.TopStart
    ) {
        // The 20dp horizontal padding applies to all screen content, including the bottom handle
        // bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = AppDimens.dp20),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // This column takes all the height the dialog, spacers and handle bar leave. Only
            // ENTER_PIN mode adds vertical scrolling and IME padding, because the other modes
            // place children with weight(1f), which needs the bounded height that a scroll
            // container does not give.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .then(
                        if (enterPinMode) {
                            Modifier
                                .verticalScroll(screenScrollState)
                                .imePadding()
                        } else {
                            Modifier
                        }
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Spacer(Modifier.height(AppDimens.dp25))

                // The Box lets the status label centre across the full width while the settings
                // menu sits at the end without shifting it.
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Network status - always centered
                    NetworkStatusLabel(
                        label = wifiAndHotspotState.value,
                        color = textPrimary,
                        modifier = Modifier.align(Alignment.Center),
                        AppDimens.dp20,
                        AppDimens.dp12
                    )

                    SettingsMenu(modifier = Modifier.align(Alignment.CenterEnd))
                }

                Spacer(Modifier.height(AppDimens.dp50))

                // Mode selection buttons
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(AppDimens.dp12),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each card switches the mode and clears the local error, so an error from the
                    // previous mode does not carry over.
                    DiscoveryActionCard(
                        icon = Res.drawable.wifi_icon,
                        label = stringResource(Res.string.auto_find),
                        selected = discoveryMode.value == DiscoveryMode.AUTO_FIND,
                        onClick = {
                            discoveryMode.value = DiscoveryMode.AUTO_FIND
                            hiddenErrorMessage.value = null
                        },
                        modifier = Modifier.weight(1f)
                    )
                    DiscoveryActionCard(
                        icon = Res.drawable.ic_qr_code,
                        label = stringResource(Res.string.scan_qr),
                        selected = discoveryMode.value == DiscoveryMode.SCAN_QR,
                        onClick = {
                            discoveryMode.value = DiscoveryMode.SCAN_QR
                            hiddenErrorMessage.value = null
                        },
                        modifier = Modifier.weight(1f)
                    )
                    DiscoveryActionCard(
                        icon = Res.drawable.ic_keyboard,
                        label = stringResource(Res.string.enter_pin),
                        selected = discoveryMode.value == DiscoveryMode.ENTER_PIN,
                        onClick = {
                            discoveryMode.value = DiscoveryMode.ENTER_PIN
                            hiddenErrorMessage.value = null
                        },
                        modifier = Modifier.weight(1f)
                    )
                }

                Spacer(Modifier.height(AppDimens.dp24))

                // Content for the selected mode
                when (discoveryMode.value) {
                    DiscoveryMode.AUTO_FIND -> {
                        // isRefreshing comes from state, so the spinner stays until the caller
                        // sets isDiscoveryRefreshing back to false.
                        PullToRefreshBox(
                            isRefreshing = state.isDiscoveryRefreshing,
                            onRefresh = {
                                if (canTriggerRefresh) {
                                    onRefreshDevices()
                                }
                            },
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth(),
                            state = pullToRefreshState,
                            indicator = {
                                val refreshDistance = pullToRefreshState.distanceFraction.coerceIn(0f, 1f)
                                val pullAlpha = 0.3f + (refreshDistance * 0.7f)
                                val pullScale = 0.85f + (refreshDistance * 0.15f)

                                Box(
                                    modifier = Modifier
                                        .align(Alignment.TopCenter)
                                        .graphicsLayer {
                                            // While pulling, distanceFraction is clamped to 0..1
                                            // and mapped to alpha 0.3–1.0 and scale 0.85–1.0. A
                                            // half pull (0.5) gives alpha 0.65 and scale 0.925.
                                            // While refreshing, both are held at 1.
                                            alpha = if (state.isDiscoveryRefreshing) 1f else pullAlpha
                                            scaleX = if (state.isDiscoveryRefreshing) 1f else pullScale
                                            scaleY = if (state.isDiscoveryRefreshing) 1f else pullScale
                                        }
                                ) {
                                    PullToRefreshDefaults.Indicator(
                                        state = pullToRefreshState,
                                        isRefreshing = state.isDiscoveryRefreshing
                                    )
                                }
                            }
                        ) {
                            Column(modifier = Modifier.fillMaxSize()) {
                                // The search bar depends on the unfiltered list, so it stays
                                // visible when the query matches nothing and the user can still
                                // edit or clear it.
                                if (state.discoveredHosts.isNotEmpty()) {
                                    SearchBarWithExpand(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(top = AppDimens.dp12, bottom = AppDimens.dp12),
                                        searchQuery = searchQuery.value,
                                        onSearchQueryChange = { searchQuery.value = it },
                                        isExpanded = isSearchExpanded.value,
                                        onExpandedChange = { isSearchExpanded.value = it }
                                    )
                                }
                                // Gets both the full state and the list already filtered by the
                                // current query.
                                DiscoveredDevicesContent(
                                    state = state,
                                    filteredDevices = filteredDevices,
                                    onDeviceClick = onDeviceClick
                                )
                            }
                        }
                    }
                    DiscoveryMode.SCAN_QR -> {
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth()
                                .padding(top = AppDimens.dp12)
                                .clip(RoundedCornerShape(AppDimens.dp16)),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // A payload is accepted only if it starts with "TM" and then either
                            // ends with "0" or starts with "TM00". For example, "TM5120" and
                            // "TM001" pass, while "TM5121" fails. On success, the toast is set and
                            // a host is passed to onQrDeviceClick with the raw scanned text as its
                            // address and port 0. The mode then goes back to AUTO_FIND, which
                            // removes the scanner from composition.
                            QRCodeScanner(
                                onScanSuccess = { data ->
                                    val isAllowed = data.startsWith("TM") && (
                                        data.endsWith("00") ||
                                        data.endsWith("0") ||
                                        data.startsWith("TM00")
                                    )
                                    if (!isAllowed) {
                                        // A rejected scan only sets the local error, which is
                                        // logged, and the screen stays in SCAN_QR mode.
                                        hiddenErrorMessage.value = invalidQrCodeMessage
                                        return@QRCodeScanner
                                    }

                                    hiddenToastMessage.value = sameWifiRequiredMessage
                                    onQrDeviceClick(
                                        DiscoveredHost(
                                            name = "QR Device",
                                            address = data,
                                            port = 0
                                        )
                                    )
                                    discoveryMode.value = DiscoveryMode.AUTO_FIND
                                },
                                onScanError = { error ->
                                    hiddenErrorMessage.value = error
                                },
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                    }
                    DiscoveryMode.ENTER_PIN -> {
                        // onPinChange keeps only digits and cuts them to pinLength, so pasting
                        // "12-34 5678" stores "123456". onSubmit checks isValidRemotePin again and
                        // sets the local error instead of connecting. The submit button is also
                        // disabled while a connection is in progress.
                        EnterPinContent(
                            pin = enteredPin.value,
                            isSubmitting = isConnecting,
                            onPinChange = { value ->
                                enteredPin.value = value.filter { it.isDigit() }.take(pinLength)
                            },
                            onSubmit = {
                                if (enteredPin.value.isValidRemotePin()) {
                                    onConnectWithPin(enteredPin.value)
                                } else {
                                    hiddenErrorMessage.value = enterValidPinMessage
                                }
                            },
                            isSubmitEnabled = enteredPin.value.isValidRemotePin() && !isConnecting,
                            maxWidth = AppDimens.dp230,
                            showHeader = false,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            }

            // The dialog's visibility follows the backend connection state directly. Cancel only
            // calls onStopConnecting and does not reset the mode or the PIN.
            ConnectingDialog(
                isVisible = isConnecting,
                onCancel = onStopConnecting
            )

            Spacer(Modifier.height(AppDimens.dp8))

            // Bottom handle bar
            Box(modifier = Modifier
                .width(AppDimens.dp134)
                .height(AppDimens.dp5)
                .background(
                    textPrimary,
                    RoundedCornerShape(AppDimens.dp100)
                )
                .align(Alignment.CenterHorizontally)
            )

            Spacer(Modifier.height(AppDimens.dp8))
        }

        // Drawn last inside the outer Box, so it sits above the column and is anchored bottom-end
        // with a 16dp inset. Only the local toast text is shown here; the backend
        // blockedToastMessage only triggers keyboard dismissal.
        hiddenToastMessage.value?.let { message ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(end = AppDimens.dp16, bottom = AppDimens.dp16),
                contentAlignment = Alignment.BottomEnd,
            ) {
                BlockedScreenCastingToast(
                    message = message,
                )
            }
        }
    }
}

@Composable
private fun DiscoveryActionCard(
    icon: DrawableResource,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
) {
    // The card's width comes from the weight its caller passes, and aspectRatio(1f) makes it
    // square. Clipping comes before clickable, so the press ripple stays inside the rounded shape.
    val shape = RoundedCornerShape(AppDimens.dp24)
    val backgroundColor = if (selected) iconBackgroundEnabled else surfaceColor

    Box(
        modifier = modifier
            .aspectRatio(1f)
            .clip(shape)
            .background(backgroundColor, shape)
            .clickable(onClick = onClick)
            .padding(
                horizontal = AppDimens.dp16,
                vertical = AppDimens.dp20
            ),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Color.Unspecified keeps the drawable's own colours, and the label also serves as the
            // content description.
            Icon(
                painter = painterResource(icon),
                contentDescription = label,
                modifier = Modifier.height(AppDimens.dp56),
                tint = Color.Unspecified
            )

            Spacer(Modifier.height(AppDimens.dp8))

            Text(
                text = label,
                fontSize = AppDimens.sp14,
                lineHeight = AppDimens.sp18,
                fontWeight = FontWeight.W500,
                color = textPrimary,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                fontFamily = PrimaryFont
            )
        }
    }
}

// Compares the first three octets; an address that can't be parsed counts as the same network.
private fun isSameLocalNetwork(localIp: String?, hostIp: String?): Boolean {
    val localIpv4 = parseIpv4(localIp) ?: return true
    val hostIpv4 = parseIpv4(hostIp) ?: return true
    return localIpv4[0] == hostIpv4[0] &&
        localIpv4[1] == hostIpv4[1] &&
        localIpv4[2] == hostIpv4[2]
}

private fun parseIpv4(value: String?): List<Int>? {
    val candidate = value?.trim().orEmpty()
    if (candidate.isBlank()) return null
    val octets = candidate.split('.')
    // Exactly four dot-separated parts are required, so "10.0.0" and "10.0.0.0.1" both return
    // null.
    if (octets.size != 4) return null
    // The return inside the inline map lambda exits parseIpv4 itself, so a single non-numeric part
    // such as "10.a.0.1" makes the whole result null.
    val parsed = octets.map { it.toIntOrNull() ?: return null }
    // Rejects out-of-range octets such as "256" or a negative number.
    return if (parsed.all { it in 0..255 }) parsed else null
}

/**
 * A plain function rather than a composable, so it can be called from event callbacks outside
 * composition.
 */
private fun setSearchExpanded(isSearchExpanded: MutableState<Boolean>, value: Boolean) {
    isSearchExpanded.value = value
}

private fun networkStatusValue(networkStatus: State<NetworkStatus>): NetworkStatus = networkStatus.value

/**
 * run makes lazyListScope the receiver so item can be called on it. The header text is a fixed
 * English string, not a string resource.
 */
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
/**
 * Emits one item per host with no key, so the lazy list tracks rows by position.
 */
private fun autoFindDevicesItems(
    filteredHosts: List<HostInfo>,
    onDeviceClick: (HostInfo) -> Unit,
    lazyListScope: LazyListScope,
) = lazyListScope.run {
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
    // The stored width only grows. Measuring 180 px and then 150 px keeps 180, and a later 210 px
    // replaces it with 210.
    val measuredWidth = textLayoutResult.size.width
    if (measuredWidth > enterPinContentInstructionWidthPx(instructionTextWidthPx)) {
        setEnterPinContentInstructionWidthPx(instructionTextWidthPx, measuredWidth)
    }
}
/**
 * The callback receives the output of sanitizeRemotePin, never the raw edit.
 */
private fun enterPinInputChanged(onPinInputChange: (String) -> Unit, updatedValue: String) = run {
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
    // The border and background share one shape, so the fill and the outline follow the same
    // corners.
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
        // The placeholder is composed before innerTextField, so the field draws on top of it. The
        // placeholder disappears once the input contains any non-blank character.
        if (pinInput.isBlank()) {
            Text(
                text = placeholderText,
                color = textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        innerTextField()
    }
}

// Card content of a single discovered-device row: a cast icon, the device name and a link icon.
@Composable
private fun ColumnScope.DeviceListItemContent(host: DiscoveredHost) {
    // The row holds a fixed 40dp icon tile, an 8dp gap, and then an inner row that fills the
    // remaining width.
    Row(
        modifier = Modifier.padding(AppDimens.dp8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(AppDimens.dp40)
                .background(color = appSurface, shape = RoundedCornerShape(AppDimens.dp8)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(resource = Res.drawable.ic_cast),
                contentDescription = null, // The name is provided below
                modifier = Modifier.size(AppDimens.dp24),
                tint = appBorder,
            )
        }
        Spacer(modifier = Modifier.width(AppDimens.dp8))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the name take all the space left in the row, so the link icon stays
            // at the end however long the name is.
            Text(
                text = host.name,
                modifier = Modifier.weight(1f),
                color = textPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(modifier = Modifier.width(AppDimens.dp8))
            // The link icon has no content description, and Color.Unspecified keeps its own
            // colours.
            Icon(
                painter = painterResource(resource = Res.drawable.link_icon),
                contentDescription = null,
                modifier = Modifier.size(AppDimens.dp32),
                tint = Color.Unspecified,
            )
        }
    }
}
