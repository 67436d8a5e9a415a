/*
 * Shows the desktop client's discovery and connected screens from the controller's state and keeps
 * the two in step. Flags computed from the collected state decide which root route is shown. Side
 * effects auto-confirm screen broadcasts, report each new connection to analytics once, and
 * disconnect when the network drops. The connect callbacks record a pending mode and device name,
 * which the analytics effect reads and then clears. File picks start an upload coroutine that
 * shares two mutable states with the toast overlay, which clears its message after three seconds.
 */
package com.jalvetor.sharex.share.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.jalvetor.sharex.filetransfer.FileTransferClient
import com.jalvetor.sharex.filetransfer.rememberFilePickerLauncher
import com.jalvetor.sharex.share.analytics.ShareXAnalytics
import com.jalvetor.sharex.share.client.desktop.DesktopClientDiscoveryScreen
import com.jalvetor.sharex.share.client.desktop.DesktopConnectedDeviceScreen
import com.jalvetor.sharex.share.shared.ClientConnectionState
import com.jalvetor.sharex.share.shared.ClientController
import com.jalvetor.sharex.share.shared.FileTransferState
import com.jalvetor.sharex.share.shared.HostScreenControlPrompt
import com.jalvetor.sharex.share.shared.ScreenCapturePermissionHandler
import com.jalvetor.sharex.share.shared.ScreenCaptureState
import com.jalvetor.sharex.share.shared.getHostDisplayName
import com.jalvetor.sharex.share.shared.platformName
import com.jalvetor.sharex.share.shared.rememberNetworkConnectedState
import com.jalvetor.sharex.share.shared.rememberNetworkStatusState
import com.jalvetor.sharex.ui.theme.AppDimens
import com.jalvetor.sharex.uiComponents.BlockedScreenCastingToast
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import galvofen.composeapp.generated.resources.Res
import galvofen.composeapp.generated.resources.file_transfer_completed
import galvofen.composeapp.generated.resources.file_transfer_failed
import galvofen.composeapp.generated.resources.file_transfer_started
import galvofen.composeapp.generated.resources.unknown_device
import galvofen.composeapp.generated.resources.unknown_error

@Composable
fun DesktopClientNavigation(controller: ClientController) {
  // The State object is kept alongside the delegated value so the upload coroutine gets the State
  // itself and can read the value current at that moment, not the one captured when the picker
  // callback was built.
  val uiState = controller.state.collectAsState()
  val state by uiState
  val navController = rememberNavController()
  val isNetworkConnected by rememberNetworkConnectedState()
  val networkStatus by rememberNetworkStatusState()
  val fileTransferStartedMessage = stringResource(Res.string.file_transfer_started)
  val fileTransferCompletedMessage = stringResource(Res.string.file_transfer_completed)
  val fileTransferFailedMessage = stringResource(Res.string.file_transfer_failed)
  val unknownErrorMessage = stringResource(Res.string.unknown_error)
  val unknownDeviceMessage = stringResource(Res.string.unknown_device)
  // The same prefix test is repeated in DesktopOverlayToast, so both places agree on which toast
  // placement is used.
  val isDesktop = platformName.startsWith("Desktop")
  val isAwaitingScreenCast = state.screenCaptureState is ScreenCaptureState.AwaitingConfirmation
  val captureErrorMessage =
    (state.screenCaptureState as? ScreenCaptureState.Error)?.message
  val isSharing = state.connectionState == ClientConnectionState.Sharing ||
                  state.screenCaptureState == ScreenCaptureState.Capturing
  // A reverse-mirroring request counts as receiving even before a track arrives, but Receiving
  // with a null hostVideoTrack does not.
  val isReceiving =
    state.reverseMirroringRequested ||
      (state.connectionState == ClientConnectionState.Receiving && state.hostVideoTrack != null)
  // Only these three states count as connected, so Idle or Error send the user back to the
  // discovery route.
  val isConnected =
    state.connectionState == ClientConnectionState.Connected ||
      state.connectionState == ClientConnectionState.Sharing ||
      state.connectionState == ClientConnectionState.Receiving

  val senderDeviceName = remember { getHostDisplayName() }
  val analyticsTracker = remember { ShareXAnalytics.tracker() }
  val scope = rememberCoroutineScope()
  // The connect callbacks set these and the analytics effect consumes them;
  // hasReportedCurrentConnection stops one connection from being reported twice.
  var pendingConnectMode by remember { mutableStateOf<String?>(null) }
  var pendingDeviceName by remember { mutableStateOf<String?>(null) }
  var hasReportedCurrentConnection by remember { mutableStateOf(false) }

  // These are passed to the upload helpers as MutableState objects rather than values, so the
  // helpers can write progress and toast text that this composable then reads.
  val fileTransferState = remember { mutableStateOf<FileTransferState>(FileTransferState.Idle) }
  val fileTransferToastMessage = remember { mutableStateOf<String?>(null) }
  val fileTransferClient = remember { FileTransferClient() }
  val filePickerLauncher =
    rememberFilePickerLauncher(
      onFilePicked = { pickedFile ->
        fileTransferState.value = FileTransferState.Transferring(progress = 0f)
        fileTransferToastMessage.value = fileTransferStartedMessage
        scope.launch {
          uploadPickedFile(
            controller = controller,
            pickedFile = pickedFile,
            fileTransferClient = fileTransferClient,
            fileTransferCompletedMessage = fileTransferCompletedMessage,
            unknownErrorMessage = unknownErrorMessage,
            fileTransferFailedMessage = fileTransferFailedMessage,
            state = uiState,
            fileTransferState = fileTransferState,
            fileTransferToastMessage = fileTransferToastMessage,
          )
        }
      },
      onError = { message ->
        fileTransferState.value = FileTransferState.Error(message)
        fileTransferToastMessage.value = message
        scope.launch {
          resetFileTransferAfterDelay(
            fileTransferToastMessage = fileTransferToastMessage,
            fileTransferState = fileTransferState,
          )
        }
      },
    )

  // Keyed only on the flag, so the broadcast is confirmed once each time the state enters
  // AwaitingConfirmation, with no user prompt.
  LaunchedEffect(isAwaitingScreenCast) {
    if (isAwaitingScreenCast) {
      controller.confirmBroadcast()
    }
  }

  LaunchedEffect(isConnected) {
    // Every change of isConnected re-checks the root route, including the first composition.
    val targetRoute = if (isConnected) DesktopConnectedRoute else DesktopDiscoveryRoute
    navigateReplacingRootIfNeeded(
      navController = navController,
      targetRootRoute = targetRoute,
    )
  }

  // The pending values are among the keys, so clearing them at the end relaunches this effect,
  // which then stops at the hasReportedCurrentConnection check.
  LaunchedEffect(
    isConnected,
    state.connectedRoomName,
    pendingConnectMode,
    pendingDeviceName,
  ) {
    // Resetting on disconnect lets the next connection be reported.
    if (!isConnected) {
      hasReportedCurrentConnection = false
      return@LaunchedEffect
    }

    if (hasReportedCurrentConnection) {
      return@LaunchedEffect
    }

    // A connection with no pending mode, such as one not started from the discovery screen, is
    // never reported.
    val mode = pendingConnectMode ?: return@LaunchedEffect
    // The host's room name wins unless it is blank; for example, an empty room name after picking
    // host "Office" reports "Office", and with neither value the unknown-device text is used.
    val connectedDeviceName =
      state.connectedRoomName
        .takeIf { it.isNotBlank() }
        ?: pendingDeviceName
        ?: unknownDeviceMessage

    analyticsTracker.trackEvent(
      "SHAREX_CONNECT_DEVICE",
      deviceName = connectedDeviceName,
      connectMode = mode,
    )
    analyticsTracker.trackEvent(
      "SHAREX_SENDER_DEVICE_CONNECTED",
      senderPlatform = "desktop",
      deviceName = senderDeviceName,
      receiverDeviceName = connectedDeviceName,
      connectMode = mode,
    )

    // The flag is set before the pending values are cleared, so the relaunch those writes cause
    // returns without a second report.
    hasReportedCurrentConnection = true
    pendingConnectMode = null
    pendingDeviceName = null
  }

  // Clearing on Idle or Error stops a failed attempt's mode and name from being attached to a
  // later, unrelated connection.
  LaunchedEffect(state.connectionState) {
    if (
      state.connectionState == ClientConnectionState.Idle ||
      state.connectionState is ClientConnectionState.Error
    ) {
      pendingConnectMode = null
      pendingDeviceName = null
    }
  }

  // Any active field changing while offline re-runs the check, so a session is disconnected
  // whenever the network is down.
  LaunchedEffect(
    isNetworkConnected,
    state.connectionState,
    state.reverseMirroringRequested,
    state.connectedRoomName,
    state.hostVideoTrack,
  ) {
    if (isNetworkConnected) return@LaunchedEffect
    val hasActiveState =
      state.connectionState != ClientConnectionState.Idle ||
        state.reverseMirroringRequested ||
        state.connectedRoomName.isNotBlank() ||
        state.hostVideoTrack != null
    if (hasActiveState) {
      controller.disconnect()
    }
  }

  // The toasts are drawn after the NavHost inside this Box, so they sit on top of both screens.
  Box(
    modifier = Modifier.fillMaxSize(),
    contentAlignment = Alignment.TopStart,
  ) {
    NavHost(
      navController = navController,
      startDestination = DesktopDiscoveryRoute,
      modifier = Modifier.fillMaxSize(),
    ) {
      composable<DesktopDiscoveryRoute> {
        DesktopClientDiscoveryScreen(
          state = state,
          networkStatus = networkStatus,
          onHostSelected = { host ->
            pendingConnectMode = "auto"
            pendingDeviceName = host.name.takeIf { it.isNotBlank() } ?: host.address
            controller.connectToDiscoveredHost(host)
          },
          onConnectByCode = { code ->
            pendingConnectMode = "code"
            pendingDeviceName = "Host ($code)"
            controller.connectToHost(code)
          },
          onDisconnect = {
            pendingConnectMode = null
            pendingDeviceName = null
            controller.disconnect()
          },
          onRefreshDiscovery = controller::refreshDiscovery,
          onNetworkStatusClick = {
            scope.launch {
              analyticsTracker.trackEvent(
                "SHAREX_NETWORK_STATUS_CLICK",
                deviceName = senderDeviceName,
              )
            }
          },
        )
      }

      composable<DesktopConnectedRoute> {
        DesktopConnectedDeviceScreen(
          deviceName = state.connectedRoomName,
          networkStatus = networkStatus,
          isSharing = isSharing,
          isReceiving = isReceiving,
          hostVideoTrack = state.hostVideoTrack,
          captureErrorMessage = captureErrorMessage,
          blockedToastMessage =
            state.blockedToastMessage.takeIf { isDesktop && isReceiving },
          fileTransferState = fileTransferState.value,
          remoteControlActive = state.remoteControlActive,
          remoteControlRequested = state.remoteControlRequested,
          byomCameraTrack = state.byomCameraTrack,
          onSendFileClicked = { filePickerLauncher() },
          onStartMirroringClicked = {
            scope.launch {
              analyticsTracker.trackEvent(
                "SHAREX_START_MIRRORING",
                deviceName = senderDeviceName,
              )
            }
            controller.startMirroring()
          },
          onStartReverseMirroringClicked = {
            scope.launch {
              analyticsTracker.trackEvent(
                "SHAREX_START_REVERSE_MIRRORING",
                deviceName = senderDeviceName,
              )
            }
            controller.startReverseMirroring()
          },
          onStopMirroringClicked = {
            if (isReceiving) {
              scope.launch {
                analyticsTracker.trackEvent(
                  "SHAREX_STOP_REVERSE_MIRRORING",
                  deviceName = senderDeviceName,
                )
              }
            }
            controller.stopMirroring()
          },
          onDisconnectClicked = { controller.disconnect() },
          onToggleRemoteControl = controller::requestRemoteControl,
          onRequestRemoteControl = controller::requestRemoteControl,
          onReleaseRemoteControl = controller::stopRemoteControl,
          onRemoteInput = controller::sendRemoteInput,
        )
      }
    }

    // The inverse of the condition used for blockedToastMessage on the connected screen.
    if (!(isDesktop && isReceiving)) {
      state.blockedToastMessage?.let { message ->
        DesktopOverlayToast(message)
      }
    }

    fileTransferToastMessage.value?.let { message ->
      LaunchedEffect(message) {
        delay(3_000)
        fileTransferToastMessage.value = null
      }
      DesktopOverlayToast(message)
    }
  }

  // These sit outside the Box, so they are drawn independently of the navigation content.
  ScreenCapturePermissionHandler(
    isPermissionRequired = state.screenCaptureState is ScreenCaptureState.PermissionRequired,
    onPermissionGranted = controller::onScreenCapturePermissionGranted,
    onPermissionDenied = controller::onScreenCapturePermissionDenied,
  )

  HostScreenControlPrompt(
    state = state.hostScreenControl,
    panelName = state.connectedRoomName.ifBlank { "The panel" },
    onAllow = { controller.allowHostScreenControl() },
    onDeny = { controller.denyHostScreenControl() },
    onStop = { controller.stopHostScreenControl() },
  )
}

/**
 * Shows a toast in the bottom-right corner. On JVM desktop it is placed in a popup so it
 * stays above native video surfaces.
 */
@Composable
private fun DesktopOverlayToast(
  message: String,
  endPadding: Dp = AppDimens.dp24,
  bottomPadding: Dp = AppDimens.dp24,
) {
  val isDesktop = platformName.startsWith("Desktop")
  // Off desktop the toast is laid out inside a full-size padded Box, with no popup.
  if (!isDesktop) {
    Box(
      modifier = Modifier.fillMaxSize().padding(
        end = endPadding,
        bottom = bottomPadding,
      ),
      contentAlignment = AbsoluteAlignment.BottomRight,
    ) {
      BlockedScreenCastingToast(message)
    }
    return
  }

  // The Popup offset is in pixels, so the padding is converted; at density 2, 24dp becomes 48px,
  // giving IntOffset(-48, -48), which moves the toast up and left from the bottom-right corner.
  val density = LocalDensity.current
  val xOffset = with(density) { endPadding.roundToPx() }
  val yOffset = with(density) { bottomPadding.roundToPx() }
  Popup(
    alignment = AbsoluteAlignment.BottomRight,
    offset = IntOffset(-xOffset, -yOffset),
    properties = PopupProperties(focusable = false),
  ) {
    BlockedScreenCastingToast(message)
  }
}

/**
 * Switches the root screen between discovery and connected only when the current destination
 * differs from the target.
 */
private fun navigateReplacingRootIfNeeded(
  navController: NavHostController,
  targetRootRoute: Any,
) {
  // With nothing on the back stack, discovery needs no navigation because it is the NavHost's
  // start destination.
  if (
    targetRootRoute == DesktopDiscoveryRoute &&
    navController.currentBackStackEntry == null
  ) {
    return
  }

  val destination = navController.currentBackStackEntry?.destination
  val alreadyInTarget =
    when (targetRootRoute) {
      // A null destination counts as not in the target, so navigation goes ahead.
      DesktopDiscoveryRoute -> destination?.hasRoute<DesktopDiscoveryRoute>() ?: false
      DesktopConnectedRoute -> destination?.hasRoute<DesktopConnectedRoute>() ?: false
      else -> false
    }
  if (alreadyInTarget) return

  navController.navigate(targetRootRoute) {
    // Popping the whole graph leaves only targetRootRoute on the stack, also once the start
    // destination itself has been popped.
    popUpTo(navController.graph.id) {
      inclusive = true
    }
    // Together with the full pop above, this leaves a single copy of the target root on the stack.
    launchSingleTop = true
  }
}
