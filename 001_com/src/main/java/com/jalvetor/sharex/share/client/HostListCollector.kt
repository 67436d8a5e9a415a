/*
 * Copies each emitted list of discovered hosts into the owner's state, replacing the previous list
 * rather than merging it.
 */
package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.DiscoveredHost
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class HostListCollector(private val owner: DefaultClientController) : FlowCollector<List<DiscoveredHost>> {
    override suspend fun emit(hosts: List<DiscoveredHost>) {
        owner._state.update { it.copy(discoveredHosts = hosts) }
    }
}
