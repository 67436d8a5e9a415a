package com.jalvetor.sharex.share.client.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.backhandler.LocalCompatNavigationEventDispatcherOwner
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.navigationevent.DirectNavigationEventInput
import androidx.navigationevent.NavigationEventDispatcher
import androidx.navigationevent.NavigationEventDispatcherOwner
import com.jalvetor.sharex.share.navigation.DesktopClientNavigation
import com.jalvetor.sharex.share.shared.AppLanguageState
import com.jalvetor.sharex.share.shared.ClientConnectionState
import com.jalvetor.sharex.share.shared.ClientUiState
import com.jalvetor.sharex.share.shared.DiscoveredHost
import com.jalvetor.sharex.share.shared.FileTransferState
import com.jalvetor.sharex.share.shared.LocalAppLanguageState
import com.jalvetor.sharex.share.shared.LocalAppLocale
import com.jalvetor.sharex.share.shared.NetworkKind
import com.jalvetor.sharex.share.shared.NetworkStatus
import com.jalvetor.sharex.share.shared.getSavedAppLanguage
import com.jalvetor.sharex.share.shared.saveAppLanguage
import com.jalvetor.sharex.ui.theme.AppTheme
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.Timeout

/**
 * The desktop screens as the navigation joins them, against a fake controller. Clicks that would
 * send analytics events (start/stop mirroring through the navigation) are tested on the connected
 * screen itself.
 */
@OptIn(ExperimentalTestApi::class, InternalComposeUiApi::class)
@Timeout(120)
class DesktopScreensTest {
    /**
     * A wired network status, passed to every screen that shows one.
     */
    private val lan = NetworkStatus(NetworkKind.ETHERNET)

    @Test
    fun discoveryConnectsToAListedHostOrBySixDigitCodeAndCancels() = runComposeUiTest {
        // The address is what the recorded call carries, and the name is what the list shows.
        val host = DiscoveredHost("127.0.0.1", deviceName = "Room TV")
        val controller = FakeClientController(ClientUiState(discoveredHosts = listOf(host)))
        setContent { AppTheme { DesktopClientNavigation(controller) } }

        onNodeWithText("Room TV").performClick()
        // Only connect calls are compared, since the screen may record other calls as well.
        assertEquals(listOf("connectToDiscoveredHost:127.0.0.1"), controller.calls.filter { it.startsWith("connect") })

        onNodeWithText("Enter PIN").performClick()
        // The letter is dropped and the field holds 12345. With five digits, Connect stays
        // disabled and the IME action sends nothing.
        onNode(hasSetTextAction()).performTextInput("12a345")
        onNodeWithText("Connect").assertIsNotEnabled()
        onNode(hasSetTextAction()).performImeAction()
        assertEquals(emptyList(), controller.calls.filter { it.startsWith("connectToHost") })

        // The sixth digit makes 123456, which enables Connect.
        onNode(hasSetTextAction()).performTextInput("6")
        onNodeWithText("Connect").performClick()
        assertEquals(listOf("connectToHost:123456"), controller.calls.filter { it.startsWith("connectToHost") })

        // Cancel in the connecting dialog disconnects (an offline machine may disconnect on its own
        // first, so the click's own call is counted).
        controller.state.value = ClientUiState(connectionState = ClientConnectionState.Connecting)
        waitForIdle()
        val disconnectsBefore = controller.calls.count { it == "disconnect" }
        onNodeWithText("Cancel").performClick()
        assertEquals(disconnectsBefore + 1, controller.calls.count { it == "disconnect" })
    }

    @Test
    fun navigationFollowsTheConnectionState() = runComposeUiTest {
        val controller = FakeClientController()
        // Back, as the window's Escape key gives it.
        val back = DirectNavigationEventInput()
        // An owner with its own dispatcher, so Back sent through this input reaches the
        // navigation's handlers.
        val backOwner = object : NavigationEventDispatcherOwner {
            override val navigationEventDispatcher = NavigationEventDispatcher().apply { addInput(back) }
        }
        setContent {
            // Replaces the window's dispatcher owner so the test can drive Back.
            CompositionLocalProvider(LocalCompatNavigationEventDispatcherOwner provides backOwner) {
                AppTheme { DesktopClientNavigation(controller) }
            }
        }
        onNodeWithText("Auto Find").assertExists()

        // Only the state changes here, with no click: the navigation alone moves to the connected
        // screen.
        controller.state.value = ClientUiState(connectionState = ClientConnectionState.Connected, connectedRoomName = "Room TV")
        waitForIdle()
        onNodeWithText("Room TV").assertExists()
        onNodeWithText("Auto Find").assertDoesNotExist()

        // A default, unconnected state returns to discovery.
        controller.state.value = ClientUiState()
        waitForIdle()
        onNodeWithText("Auto Find").assertExists()
        onNodeWithText("Room TV").assertDoesNotExist()
        // Discovery is the only screen left: Back does not return to the connected one.
        runOnIdle { back.backCompleted() }
        waitForIdle()
        // The connected screen's text stays absent after Back.
        onNodeWithText("Connected to").assertDoesNotExist()
    }

    @Test
    fun connectedScreenButtonsReachTheMirroringAndDisconnectCalls() = runComposeUiTest {
        val controller = FakeClientController()
        // Held in state so that setting it recomposes the screen and the stop button can be found.
        var sharing by mutableStateOf(false)
        setContent {
            AppTheme {
                DesktopConnectedDeviceScreen(
                    deviceName = "Room TV", networkStatus = lan, isSharing = sharing, isReceiving = false,
                    hostVideoTrack = null, captureErrorMessage = null, blockedToastMessage = null,
                    fileTransferState = FileTransferState.Idle, remoteControlActive = false, remoteControlRequested = false,
                    byomCameraTrack = null, onSendFileClicked = {},
                    onStartMirroringClicked = controller::startMirroring,
                    onStartReverseMirroringClicked = controller::startReverseMirroring,
                    onStopMirroringClicked = controller::stopMirroring,
                    onDisconnectClicked = controller::disconnect,
                    onToggleRemoteControl = controller::requestRemoteControl,
                    onRequestRemoteControl = controller::requestRemoteControl,
                    onReleaseRemoteControl = controller::stopRemoteControl,
                    onRemoteInput = controller::sendRemoteInput,
                )
            }
        }
        onNodeWithText("Entire screen").performClick()
        onNodeWithText("Reverse screen").performClick()
        sharing = true
        onNodeWithText("Stop screen mirroring").performClick()
        onNodeWithText("Disconnect").performClick()
        // Calls come in click order, and none of the remote control callbacks fire.
        assertEquals(listOf("startMirroring", "startReverseMirroring", "stopMirroring", "disconnect"), controller.calls)
    }

    @Test
    fun choosingHindiSavesItAndShowsHindiStrings() {
        // The saved language and the default Locale outlive the test. They are restored in finally
        // so later tests start from the same values.
        val savedBefore = getSavedAppLanguage()
        val localeBefore = Locale.getDefault()
        try {
            runComposeUiTest {
                // App.kt's language wiring, around the discovery screen.
                setContent {
                    // Starts at "en" whatever is saved, so the English text is found first.
                    var code by remember { mutableStateOf<String?>("en") }
                    CompositionLocalProvider(
                        LocalAppLocale provides code,
                        LocalAppLanguageState provides AppLanguageState(code) { saveAppLanguage(it); code = it },
                    ) {
                        // key(code) rebuilds the subtree when the code changes, so strings are
                        // read again in the new language.
                        key(code) {
                            AppTheme { DesktopClientDiscoveryScreen(ClientUiState(), lan, {}, {}, {}, {}, {}) }
                        }
                    }
                }
                onNodeWithText("Auto Find").assertExists()
                onNodeWithContentDescription("Settings").performClick()
                onNodeWithText("Set language").performClick()
                onNodeWithText("हिन्दी").performClick()
                waitForIdle()
                onNodeWithText("स्वतः खोजें").assertExists()
                onNodeWithText("Auto Find").assertDoesNotExist()
                // The choice is persisted, not only held in composition state.
                assertEquals("hi", getSavedAppLanguage())
            }
        } finally {
            saveAppLanguage(savedBefore)
            // Restored as well, since choosing a language may change the JVM default Locale.
            Locale.setDefault(localeBefore)
        }
    }
}
