package com.jalvetor.sharex.share.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jalvetor.sharex.share.shared.DiscoveredHost
import com.jalvetor.sharex.ui.theme.AppDimens
import com.jalvetor.sharex.ui.theme.textSecondary
import com.jalvetor.sharex.uiComponents.DetectedDeviceItem
import com.jalvetor.sharex.uiComponents.ExpandableSearchBar
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import galvofen.composeapp.generated.resources.Res
import galvofen.composeapp.generated.resources.available_devices
import galvofen.composeapp.generated.resources.no_result_found
import galvofen.composeapp.generated.resources.search_icon

// Shows the search bar, the device list or the empty-result message.
@Composable
fun AutoFindDevicesContent(
    discoveredHosts: List<DiscoveredHost>,
    filteredHosts: List<DiscoveredHost>,
    isSearchExpanded: Boolean,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    onSearchExpandedChange: (Boolean) -> Unit,
    onDeviceClick: (DiscoveredHost) -> Unit,
    modifier: Modifier = Modifier,
    listState: LazyListState = rememberLazyListState(),
) {
    // Nothing discovered yet shows one placeholder item with no click action and no search bar;
    // the "no result" message below is only for a non-empty discovery list that the query filters
    // down to nothing.
    if (discoveredHosts.isEmpty()) {
        LazyColumn(modifier = modifier.fillMaxSize()) {
            item { DetectedDeviceItem(onClick = null) }
        }
    } else {
        Column(modifier = modifier) {
            // When expanded, the search bar takes the whole header width and replaces the
            // "available devices" label.
            if (isSearchExpanded) {
                ExpandableSearchBar(
                    query = searchQuery,
                    onQueryChange = onSearchQueryChange,
                    isExpanded = true,
                    onExpandedChange = onSearchExpandedChange,
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(AppDimens.dp8),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = stringResource(Res.string.available_devices),
                            color = textSecondary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }

                    // SpaceBetween pushes the collapsed search bar to the right end, opposite the
                    // label.
                    ExpandableSearchBar(
                        query = searchQuery,
                        onQueryChange = onSearchQueryChange,
                        isExpanded = false,
                        onExpandedChange = onSearchExpandedChange,
                    )
                }
            }

            Spacer(Modifier.height(AppDimens.dp12))

            // Both lists are passed in, so this branch trusts the caller to keep filteredHosts a
            // subset of discoveredHosts.
            if (filteredHosts.isEmpty()) {
                // weight(1f) gives this block the height left after the header and spacer, so
                // Center places the message in that remaining area.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Unspecified tint keeps the drawable's own colors; the null description
                    // leaves the icon out of accessibility services.
                    Icon(
                        painter = painterResource(Res.drawable.search_icon),
                        contentDescription = null,
                        modifier = Modifier.size(AppDimens.dp66),
                        tint = Color.Unspecified,
                    )
                    Spacer(Modifier.height(AppDimens.dp16))
                    Text(
                        text = stringResource(Res.string.no_result_found),
                        color = textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                // weight(1f) bounds the list to the remaining height, so it scrolls inside it.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(AppDimens.dp12),
                    contentPadding = PaddingValues(bottom = AppDimens.dp20),
                ) {
                    // The host's address is shown as the device name, and a click passes that same
                    // host back.
                    items(filteredHosts) { host ->
                        DetectedDeviceItem(
                            deviceAddress = host.address,
                            deviceLabel = host.name,
                            onClick = { onDeviceClick(host) },
                        )
                    }
                }
            }
        }
    }
}
