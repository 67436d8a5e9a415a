package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.generateClientId
import com.jalvetor.sharex.utils.sharedpreference.SharedPreferenceUtils

private const val KEY_CLIENT_ID = "client_id"

private fun resolvePersistentClientId(): String {
    // Blank or whitespace-only stored values count as absent and trigger a new id.
    val existing = SharedPreferenceUtils.readString(KEY_CLIENT_ID, null).orEmpty().trim()
    if (existing.isNotEmpty()) {
        return existing
    }

    val generated = generateClientId()
    // A failed write is ignored; the new id is still returned but may not persist.
    runCatching {
        SharedPreferenceUtils.writeString(KEY_CLIENT_ID, generated)
    }
    return generated
}
