package com.jalvetor.sharex

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.jalvetor.sharex.share.client.ClientHomeScreen
import com.jalvetor.sharex.share.shared.AppLanguageState
import com.jalvetor.sharex.share.shared.AppRole
import com.jalvetor.sharex.share.shared.ClientController
import com.jalvetor.sharex.share.shared.LocalAppLanguageState
import com.jalvetor.sharex.share.shared.LocalAppLocale
import com.jalvetor.sharex.share.shared.getSavedAppLanguage
import com.jalvetor.sharex.share.shared.rememberAppControllers
import com.jalvetor.sharex.share.shared.saveAppLanguage
import com.jalvetor.sharex.ui.theme.AppTheme

@Composable
@Preview
fun App(
    clientScreen: (@Composable (ClientController) -> Unit)? = null,
) {
    // Read from saved storage only on first composition; later changes come through the language
    // callback below.
    var appLanguage by remember { mutableStateOf(getSavedAppLanguage()) }
    // Keyed on appLanguage so a switch yields a new state object whose currentCode matches.
    val languageState = remember(appLanguage) {
        AppLanguageState(currentCode = appLanguage) { selected ->
            saveAppLanguage(selected)
            appLanguage = selected
        }
    }

    CompositionLocalProvider(
        LocalAppLocale provides appLanguage,
        LocalAppLanguageState provides languageState,
    ) {
        // Key on the language so the whole UI tree is rebuilt whenever
        // the user switches app language.
        key(appLanguage) {
        AppTheme {
            // Inset the content for the safe drawing area at the top and sides.
            Box(
                Modifier
                    .windowInsetsPadding(
                        WindowInsets.safeDrawing.only(
                            WindowInsetsSides.Top + WindowInsetsSides.Horizontal
                        )
                    )
                    .fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                // Created inside key(appLanguage), so the controllers are discarded and recreated
                // on every language switch.
                val controllers = rememberAppControllers()
                when (controllers.role) {
                    // Throws if role is Client but clientController is null. A supplied
                    // clientScreen replaces ClientHomeScreen entirely.
                    AppRole.Client -> clientScreen?.invoke(controllers.clientController!!)
                        ?: ClientHomeScreen(controllers.clientController!!)
                }
            }
        }
        } // key(appLanguage)
    }
}
