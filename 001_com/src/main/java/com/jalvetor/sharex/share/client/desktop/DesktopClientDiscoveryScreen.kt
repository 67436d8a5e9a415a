package com.jalvetor.sharex.share.client.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import com.jalvetor.sharex.share.client.AutoFindDevicesContent
import com.jalvetor.sharex.share.client.DiscoveryActionCard
import com.jalvetor.sharex.share.client.DiscoveryMode
import com.jalvetor.sharex.share.client.EnterPinContent
import com.jalvetor.sharex.share.shared.ClientConnectionState
import com.jalvetor.sharex.share.shared.ClientUiState
import com.jalvetor.sharex.share.shared.DiscoveredHost
import com.jalvetor.sharex.share.shared.NetworkStatus
import com.jalvetor.sharex.share.shared.NetworkStatusLabel
import com.jalvetor.sharex.share.shared.isValidRemotePin
import com.jalvetor.sharex.share.shared.sanitizeRemotePin
import com.jalvetor.sharex.ui.theme.AppDimens
import com.jalvetor.sharex.ui.theme.appBackground
import com.jalvetor.sharex.ui.theme.errorColor
import com.jalvetor.sharex.ui.theme.primaryAccent
import com.jalvetor.sharex.ui.theme.textPrimary
import com.jalvetor.sharex.ui.theme.textSecondary
import com.jalvetor.sharex.uiComponents.ConnectingDialog
import com.jalvetor.sharex.uiComponents.LazyListScrollbar
import com.jalvetor.sharex.uiComponents.SettingsMenu
import org.jetbrains.compose.resources.stringResource
import galvofen.composeapp.generated.resources.Res
import galvofen.composeapp.generated.resources.auto_find
import galvofen.composeapp.generated.resources.connect
import galvofen.composeapp.generated.resources.enter_pin
import galvofen.composeapp.generated.resources.ic_keyboard
import galvofen.composeapp.generated.resources.refresh
import galvofen.composeapp.generated.resources.wifi_icon

/**
 * Desktop discovery: the network status and settings on top, the two ways to connect (hosts found
 * on the LAN, or the code/PIN a host shows) on the left, the chosen one on the right. A connection
 * attempt shows the connecting dialog, whose Cancel calls [onDisconnect]; a failed one leaves its
 * message under the content.
 */
@Composable
fun DesktopClientDiscoveryScreen(
    state: ClientUiState,
    networkStatus: NetworkStatus,
    onHostSelected: (DiscoveredHost) -> Unit,
    onConnectByCode: (String) -> Unit,
    onDisconnect: () -> Unit,
    onRefreshDiscovery: () -> Unit,
    onNetworkStatusClick: () -> Unit,
) {
    var discoveryMode by remember { mutableStateOf(DiscoveryMode.AUTO_FIND) }
    var pinInput by remember { mutableStateOf("") }
    var searchQuery by remember { mutableStateOf("") }
    var isSearchExpanded by remember { mutableStateOf(false) }
    val isConnecting = state.connectionState is ClientConnectionState.Connecting
    val errorMessage = (state.connectionState as? ClientConnectionState.Error)?.message
    val canConnectByCode = pinInput.isValidRemotePin() && !isConnecting
    val filteredHosts = remember(state.discoveredHosts, searchQuery) {
        if (searchQuery.isBlank()) {
            state.discoveredHosts
        } else {
            state.discoveredHosts.filter { host ->
                host.name.contains(searchQuery, ignoreCase = true) ||
                    host.address.contains(searchQuery, ignoreCase = true)
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(appBackground)) {
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = AppDimens.dp24, vertical = AppDimens.dp16)) {
            Box(modifier = Modifier.fillMaxWidth()) {
                NetworkStatusLabel(
                    status = networkStatus,
                    tint = textPrimary,
                    modifier = Modifier.align(Alignment.Center).clickable(onClick = onNetworkStatusClick),
                )
                SettingsMenu(modifier = Modifier.align(Alignment.CenterEnd))
            }

            Spacer(Modifier.height(AppDimens.dp24))

            Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
                Column(
                    modifier = Modifier.width(AppDimens.dp200),
                    verticalArrangement = Arrangement.spacedBy(AppDimens.dp12),
                ) {
                    DiscoveryActionCard(
                        icon = Res.drawable.wifi_icon,
                        label = stringResource(Res.string.auto_find),
                        isSelected = discoveryMode == DiscoveryMode.AUTO_FIND,
                        onClick = { discoveryMode = DiscoveryMode.AUTO_FIND },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    DiscoveryActionCard(
                        icon = Res.drawable.ic_keyboard,
                        label = stringResource(Res.string.enter_pin),
                        isSelected = discoveryMode == DiscoveryMode.ENTER_PIN,
                        onClick = { discoveryMode = DiscoveryMode.ENTER_PIN },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

                Spacer(Modifier.width(AppDimens.dp24))

                Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    if (discoveryMode == DiscoveryMode.ENTER_PIN) {
                        EnterPinContent(
                            pinInput = pinInput,
                            isConnecting = isConnecting,
                            onPinInputChange = { pinInput = it.sanitizeRemotePin() },
                            onConnectClick = { onConnectByCode(pinInput) },
                            animationSize = AppDimens.dp120,
                            fitControlsToInstructionText = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(AppDimens.dp16))
                        Button(
                            onClick = { onConnectByCode(pinInput) },
                            enabled = canConnectByCode,
                            modifier = Modifier.align(Alignment.CenterHorizontally).width(AppDimens.dp200).height(AppDimens.dp44),
                            shape = RoundedCornerShape(AppDimens.dp12),
                            colors = ButtonDefaults.buttonColors(containerColor = primaryAccent),
                        ) { Text(stringResource(Res.string.connect)) }
                    } else {
                        // Refresh, or its progress while discovery runs again.
                        Box(modifier = Modifier.fillMaxWidth().height(AppDimens.dp40), contentAlignment = Alignment.CenterEnd) {
                            if (state.isDiscoveryRefreshing) {
                                CircularProgressIndicator(
                                    modifier = Modifier.padding(AppDimens.dp8).size(AppDimens.dp24),
                                    color = primaryAccent,
                                    strokeWidth = AppDimens.dp2,
                                )
                            } else {
                                IconButton(onClick = onRefreshDiscovery) {
                                    Icon(Icons.Outlined.Refresh, contentDescription = stringResource(Res.string.refresh), tint = textSecondary)
                                }
                            }
                        }
                        val listState = rememberLazyListState()
                        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                            AutoFindDevicesContent(
                                discoveredHosts = state.discoveredHosts,
                                filteredHosts = filteredHosts,
                                isSearchExpanded = isSearchExpanded,
                                searchQuery = searchQuery,
                                onSearchQueryChange = { searchQuery = it },
                                onSearchExpandedChange = { isSearchExpanded = it },
                                onDeviceClick = onHostSelected,
                                modifier = Modifier.fillMaxSize().padding(end = AppDimens.dp12),
                                listState = listState,
                            )
                            // The list is the bottom part of the content, so the bar sits at the
                            // bottom with the list's height.
                            val listHeight = with(LocalDensity.current) { listState.layoutInfo.viewportSize.height.toDp() }
                            LazyListScrollbar(
                                listState = listState,
                                totalItemCount = filteredHosts.size,
                                modifier = Modifier.align(Alignment.BottomEnd).width(AppDimens.dp4).height(listHeight),
                                itemSpacing = AppDimens.dp12,
                            )
                        }
                    }

                    errorMessage?.takeIf { it.isNotBlank() }?.let { message ->
                        Spacer(Modifier.height(AppDimens.dp12))
                        Text(
                            text = message,
                            modifier = Modifier.fillMaxWidth(),
                            color = errorColor,
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }

        ConnectingDialog(isVisible = isConnecting, onCancel = onDisconnect)
    }
}
