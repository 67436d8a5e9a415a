package com.jalvetor.sharex.uiComponents

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jalvetor.sharex.ui.theme.AppDimens
import com.jalvetor.sharex.ui.theme.textSecondary
import org.jetbrains.compose.resources.stringResource
import galvofen.composeapp.generated.resources.Res
import galvofen.composeapp.generated.resources.close
import galvofen.composeapp.generated.resources.search_devices

/**
 * A search icon that opens into a one-line search field. Closing the field clears [query] and
 * collapses it again.
 */
@Composable
fun ExpandableSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    isExpanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // One lookup serves both the collapsed button's content description and the open field's
    // placeholder.
    val label = stringResource(Res.string.search_devices)
    // The caller owns the expanded state; this only requests changes through onExpandedChange.
    if (!isExpanded) {
        IconButton(onClick = { onExpandedChange(true) }, modifier = modifier) {
            Icon(Icons.Outlined.Search, contentDescription = label, tint = textSecondary)
        }
        // Returns early, so the text field is never composed while collapsed.
        return
    }
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier,
        singleLine = true,
        textStyle = MaterialTheme.typography.bodyMedium,
        placeholder = { Text(label, color = textSecondary, style = MaterialTheme.typography.bodyMedium) },
        leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null, tint = textSecondary) },
        trailingIcon = {
            IconButton(onClick = {
                onQueryChange("")
                onExpandedChange(false)
            }) {
                // The leading search icon has no description because the placeholder already says
                // it. Close clears the query before collapsing, so a hidden bar never keeps a
                // filter applied.
                Icon(Icons.Outlined.Close, contentDescription = stringResource(Res.string.close), tint = textSecondary)
            }
        },
        shape = RoundedCornerShape(AppDimens.dp12),
    )
}
