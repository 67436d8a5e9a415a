/*
 * Shows the host's screen-control UI as separate desktop windows, chosen by the
 * HostScreenControlState passed in. None shows no window, Asking and WaitingForPermission share
 * one request dialog, and Active shows a slim bar at the top of the screen. Each window's close
 * request calls the same callback as its dismiss button: onDeny for the dialog and onStop for the
 * bar. Compose keeps a window open until it leaves composition, so the caller must change the
 * state to remove it. Apart from remembered window and scroll state, these composables hold no
 * state, and all dialog text comes from HostScreenControlCopy.
 */
package com.jalvetor.sharex.share.shared

import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberDialogState
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.unit.DpSize
import androidx.compose.foundation.VerticalScrollbar
import com.jalvetor.sharex.ui.theme.appSurface
import com.jalvetor.sharex.ui.theme.primaryAccent
import com.jalvetor.sharex.ui.theme.textPrimary
import com.jalvetor.sharex.ui.theme.textSecondary

/**
 * The host's screen-control prompts, shown as separate windows: a request dialog while asking or
 * waiting for permission, and a small bar with a Stop button while control is active.
 */
@Composable
fun HostScreenControlPrompt(
    state: HostScreenControlState,
    panelName: String,
    onAllow: () -> Unit,
    onDeny: () -> Unit,
    onStop: () -> Unit,
) {
    // Both request states use one dialog, and the flag passed in swaps its copy, its height and
    // its buttons instead of opening a second window.
    when (state) {
        HostScreenControlState.None -> Unit
        HostScreenControlState.Asking, HostScreenControlState.WaitingForPermission ->
            ControlRequestDialog(
                waitingForPermission = state == HostScreenControlState.WaitingForPermission,
                panelName = panelName,
                onAllow = onAllow,
                onDeny = onDeny,
            )
        HostScreenControlState.Active -> ControlActiveBar(panelName, onStop)
    }
}

@Composable
private fun ControlRequestDialog(
    waitingForPermission: Boolean,
    panelName: String,
    onAllow: () -> Unit,
    onDeny: () -> Unit,
) {
    // isPhone is fixed to false here, so every HostScreenControlCopy lookup below gets its
    // non-phone wording.
    val isPhone = false
    // The permission step shows only a title and a body, so it gets 300 dp of height. The ask step
    // has two lists and a hint, so it gets 480 dp. Both are 520 dp wide.
    val dialogSize = DpSize(
        width = 520.dp,
        height = if (waitingForPermission) 300.dp else 480.dp,
    )
    // The dialog opens centred on screen, and this state survives recomposition, including the
    // user's own resizing.
    val dialogState = rememberDialogState(
        position = WindowPosition(Alignment.Center),
        size = dialogSize,
    )
    // The remembered state keeps its first size, so a move to the permission step resizes it here.
    LaunchedEffect(waitingForPermission) { dialogState.size = dialogSize }
    // Closing the window counts the same as pressing Deny or Cancel. alwaysOnTop keeps the prompt
    // above other windows.
    DialogWindow(
        onCloseRequest = onDeny,
        state = dialogState,
        title = "Share X",
        resizable = true,
        alwaysOnTop = true,
    ) {
        Column(
            modifier = Modifier.fillMaxSize().background(appSurface),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) gives the scrolling body all the height the button row leaves over. The
            // Allow and Deny buttons therefore stay visible when the text overflows or the user
            // shrinks the window.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // The extra end padding keeps the text clear of the scrollbar.
                val scrollState = rememberScrollState()
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(scrollState)
                        .padding(start = 24.dp, top = 24.dp, end = 28.dp, bottom = 12.dp),
                ) {
                    // In the ask step the title names the panel. In the permission step it uses
                    // the generic permission title.
                    Text(
                        text = if (waitingForPermission) HostScreenControlCopy.permissionTitle(isPhone)
                        else HostScreenControlCopy.askTitle(panelName),
                        color = textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(12.dp))
                    // The permission step shows only its body text. The ask step shows an intro,
                    // what the other side can and cannot do, and a hint on how to stop.
                    if (waitingForPermission) {
                        Text(
                            text = HostScreenControlCopy.permissionBody(isPhone),
                            color = textSecondary,
                            fontSize = 14.sp,
                        )
                    } else {
                        Text(
                            text = HostScreenControlCopy.askIntro(isPhone),
                            color = textSecondary,
                            fontSize = 14.sp,
                        )
                        Spacer(Modifier.height(14.dp))
                        // The check list and the cross list use the same layout. Only the marker
                        // glyph and its colour set them apart, with the accent colour going to
                        // allowed actions.
                        PermissionList(
                            heading = "They will be able to:",
                            items = HostScreenControlCopy.canDo(isPhone),
                            marker = "\u2713",
                            markerColor = primaryAccent,
                        )
                        Spacer(Modifier.height(10.dp))
                        PermissionList(
                            heading = "They won't be able to:",
                            items = HostScreenControlCopy.cannotDo(isPhone),
                            marker = "\u2715",
                            markerColor = textSecondary,
                        )
                        Spacer(Modifier.height(14.dp))
                        Text(
                            text = HostScreenControlCopy.STOP_HINT,
                            color = textSecondary,
                            fontSize = 13.sp,
                        )
                    }
                }
                // The adapter reads the same scrollState as the column, so dragging the bar
                // scrolls the text and scrolling the text moves the bar. It sits at the box's
                // right edge, inside the 28 dp end padding.
                val scrollAdapter = rememberScrollbarAdapter(scrollState)
                VerticalScrollbar(
                    adapter = scrollAdapter,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                        .padding(horizontal = 4.dp, vertical = 8.dp),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Deny and Cancel both call onDeny, and only the label follows the step. The
                // caller handles cancelling a pending permission the same way as denying the
                // request.
                TextButton(onClick = onDeny) {
                    Text(
                        text = if (waitingForPermission) HostScreenControlCopy.CANCEL else HostScreenControlCopy.DENY,
                        color = textSecondary,
                    )
                }
                // Allow appears only in the ask step. While waiting for permission, backing out is
                // the only choice.
                if (!waitingForPermission) {
                    Spacer(Modifier.width(8.dp))
                    Button(
                        onClick = onAllow,
                        colors = ButtonDefaults.buttonColors(containerColor = primaryAccent),
                    ) {
                        Text("Allow")
                    }
                }
            }
        }
    }
}

/**
 * Shows a bold heading, then one row per item. An empty list shows only the heading. The marker
 * column is a fixed 22 dp, so item text lines up across rows. Top alignment keeps the marker
 * beside the first line when an item wraps.
 */
@Composable
private fun PermissionList(
    heading: String,
    items: List<String>,
    marker: String,
    markerColor: Color,
) {
    Text(
        text = heading,
        color = textPrimary,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
    )
    items.forEach { item ->
        Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.Top) {
            Text(
                text = marker,
                modifier = Modifier.width(22.dp),
                color = markerColor,
                fontSize = 14.sp,
            )
            Text(text = item, color = textSecondary, fontSize = 14.sp)
        }
    }
}

/**
 * A small undecorated, always-on-top bar shown while control is active, with a Stop button.
 */
@Composable
private fun ControlActiveBar(
    panelName: String,
    onStop: () -> Unit,
) {
    // A 400 × 48 dp bar centred at the top of the screen. The state is created inline and
    // remembered, so it keeps its first position and size. Being undecorated, it has no title bar
    // or close button, and Stop is the visible way out. focusable = false keeps keyboard focus on
    // whatever the user is working in.
    Window(
        onCloseRequest = onStop,
        state = rememberWindowState(
            position = WindowPosition(Alignment.TopCenter),
            size = DpSize(width = 400.dp, height = 48.dp),
        ),
        title = "Share X control",
        undecorated = true,
        resizable = false,
        focusable = false,
        alwaysOnTop = true,
    ) {
        Row(
            modifier = Modifier.fillMaxSize().background(appSurface).padding(start = 16.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An 8 dp accent-coloured dot marks control as active.
            Box(modifier = Modifier.size(8.dp).background(primaryAccent, CircleShape))
            Spacer(Modifier.width(10.dp))
            // weight(1f) with a single ellipsised line stops a long panel name from pushing the
            // Stop button out of the fixed 400 dp bar.
            Text(
                text = HostScreenControlCopy.activeTitle(panelName),
                modifier = Modifier.weight(1f),
                color = textPrimary,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Stop calls onStop, the same callback as the window's close request.
            TextButton(onClick = onStop) {
                Text(HostScreenControlCopy.STOP)
            }
        }
    }
}
